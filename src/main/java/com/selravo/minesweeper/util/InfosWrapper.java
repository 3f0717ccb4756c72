/*
 * Rating opens the store page for one fixed package name, while the two store checks return fixed
 * answers.
 */
package com.selravo.minesweeper.util;

import android.content.Context;

public class InfosWrapper {

  public static void rate(Context context) {
    UtilInfos.launchMarketLink(context, "com.selravo.minesweeper");
  }

  public static void otherApps(Context context) {
    UtilInfos.searchMarketLink(context);
  }

  public static boolean isGoogle() {
    return true;
  }

  public static boolean isGooglePro() {
    return false;
  }
}
