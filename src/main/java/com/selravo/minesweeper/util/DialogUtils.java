/*
 * Looks up a view in a dialog by its framework id name and hides it; a name that matches no view
 * is skipped.
 */
package com.selravo.minesweeper.util;

import android.app.Dialog;
import android.view.View;

public class DialogUtils {
  public static void hideDialogViewByAndroidId(Dialog dialog, String identifier) {
    View view = dialog.findViewById(dialog.getContext().getResources().getIdentifier(identifier, "id", "android"));
    if (view != null) {
      view.setVisibility(View.GONE);
    }
  }

  public static void hideDialogHeaderOnApiLower21(Dialog dialog) {
  }
}
