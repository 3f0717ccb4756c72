/*
 * Builds the broadcast that a promo alarm delivers, carrying an app name and a package name, and
 * on delivery logs an install event only when the package manager finds that package.
 */
package com.selravo.minesweeper.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.selravo.minesweeper.analytics.Analytics;

import io.torverel.commons.android.MM_PendingIntentHelper;

/**
 * Checks, when the alarm set by a promo dialog fires, whether the promoted app got installed.
 */
public class InstalledEventReceiver extends BroadcastReceiver {
  private static final String EXTRA_APP_NAME = "extraAppName";
  private static final String EXTRA_PACKAGE_NAME = "extraPackageName";

  /**
   * One pending intent per promoted package.
   */
  public static PendingIntent pendingIntent(Context context, String appName, String packageName) {
    // The request code is the package name's hash, so all calls for one package address the same
    // PendingIntent, and different packages get separate ones unless their hashes collide.
    return PendingIntent.getBroadcast(
        context,
        packageName.hashCode(),
        new Intent(context, InstalledEventReceiver.class)
            .putExtra(EXTRA_APP_NAME, appName)
            .putExtra(EXTRA_PACKAGE_NAME, packageName),
        MM_PendingIntentHelper.appendMutabilityFlag(0)
    );
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String appName = intent.getStringExtra(EXTRA_APP_NAME);
    String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
    // Both extras are required; an intent without them is dropped without logging.
    if (appName == null || packageName == null) {
      return;
    }
    try {
      // Only the lookup's success matters: getPackageInfo throws NameNotFoundException when the
      // package is absent, which skips the event.
      context.getPackageManager().getPackageInfo(packageName, 0);
      Analytics.appInstalledFromCrossPromo(appName, packageName);
    } catch (PackageManager.NameNotFoundException e) {
      // not installed: nothing to log
    }
  }
}
