/*
 * Builds a broadcast PendingIntent carrying an app name and a package name. When that broadcast
 * arrives, the receiver checks whether the package is installed and reports it to analytics if it
 * is.
 */
package com.selravo.minesweeper.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.selravo.minesweeper.analytics.Analytics;

import io.torverel.commons.android.MM_PendingIntentHelper;

import java.util.List;

public class SnowAspenEventReceiver extends BroadcastReceiver {
  private static final String EXTRA_APP_NAME = "extraAppName";
  private static final String EXTRA_PACKAGE_NAME = "extraPackageName";
  /**
   * 10 * 60 * 1000 = 600000, that is ten minutes in milliseconds.
   */
  public static final long VERIFY_INSTALL_APP_DELAY_IN_MILLIS = 10 * 60 * 1000;

  /**
   * The request code and target component are fixed, so every call resolves to the same
   * PendingIntent slot, and with flags 0 an existing one is returned. The flags start at 0 and go
   * through MM_PendingIntentHelper.appendMutabilityFlag.
   */
  public static PendingIntent pendingIntent(Context context) {
    return PendingIntent.getBroadcast(
        context,
        -2140109102,
        new Intent(context, SnowAspenEventReceiver.class)
            .putExtra(EXTRA_APP_NAME, "Snowboard Party: Aspen")
            .putExtra(EXTRA_PACKAGE_NAME, "com.torverel.snowboardpartyaspen"),
        MM_PendingIntentHelper.appendMutabilityFlag(0)
    );
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle extras = intent.getExtras();
    // An intent with no extras is ignored. If extras exist but the package key is missing,
    // packageName is null, which no installed package name equals.
    if (extras != null) {
      String appName = intent.getStringExtra(EXTRA_APP_NAME);
      String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);

      PackageManager packageManager = context.getPackageManager();
      // Scans the whole installed list and stops at the first match, so analytics is reported at
      // most once per broadcast.
      List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
      for (PackageInfo packageInfo : packageInfoList) {
        if (packageInfo.packageName.equals(packageName)) {
          Analytics.snowAspenInstalled(appName, packageName);
          break;
        }
      }
    }
  }
}
