package com.selravo.minesweeper.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.minesweeper.R;

import java.util.Date;

/**
 * Tracks launches in its own preference file and decides when to ask for a rating; the static
 * fields hold the state loaded by onStart.
 */
public class AppRater {

  private final static String PREF_NAME = "AppRaterDemineur";

  private final static String KEY_LAUNCH_TIMES = "Demineur_launch_times";

  private final static String KEY_INSTALL_DATE = "Demineur_install_date";

  private final static String KEY_OPT_OUT = "Demineur_opt_out";
  /**
   * Initial value.
   */
  private static Date mInstallDate = new Date();
  /**
   * Initial value.
   */
  private static int mLaunchTimes = 0;
 /**
  * Initial value.
  */
  private static boolean mOptOut = false;
 /**
  * Config instance.
  */

  private static Config sConfig = new Config(3, 5);

  public static void init(Config config) {
    // Replaces the thresholds for later checks; call before showRateDialogIfNeeded for it to take
    // effect.
    sConfig = config;
  }

  /**
   * Call this method on each launch to record it and load the rater state.
   *
   */
  public static void onStart(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    // If it is the first launch, save the date in shared preference.
    if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0L) {
      // Written only while the stored value is missing (0), so later launches keep the first date.
      editor.putLong(KEY_INSTALL_DATE, new Date().getTime());
    }
    // Increment launch times
    int launchTimes = prefs.getInt(KEY_LAUNCH_TIMES, 0);
    ++launchTimes;
    editor.putInt(KEY_LAUNCH_TIMES, launchTimes);
    // Apply changes
    editor.commit();

    // Read back after the commit so the static copies match storage; e.g. the first launch leaves
    // mLaunchTimes at 1.
    mInstallDate = new Date(prefs.getLong(KEY_INSTALL_DATE, 0));
    mLaunchTimes = prefs.getInt(KEY_LAUNCH_TIMES, 0);
    mOptOut = prefs.getBoolean(KEY_OPT_OUT, false);
  }

  /**
   * Show the rate dialog if the criteria is satisfied
   *
   */
  public static boolean showRateDialogIfNeeded(final Context context) {
    if (shouldShowRateDialog()) {
      showRateDialog(context);
      return true;
    }

    return false;
  }

  /**
   * Check if the rate dialog should be shown or not
   */
  private static boolean shouldShowRateDialog() {
    // setOptOut writes only the preference, so mOptOut changes at the next onStart. With Config(3,
    // 5) the dialog shows from the fifth launch on, once three days have passed since the install.
    return !mOptOut
            && mLaunchTimes >= sConfig.mCriteriaLaunchTimes
            && new Date().getTime() - mInstallDate.getTime() >= sConfig.mCriteriaInstallDays * 24L * 60 * 60 * 1000;
  }

  /**
   * Show rate dialog
   *
   */
  public static void showRateDialog(final Context context) {

    new MaterialDialog.Builder(context)
            .title(R.string.rate_title)
            .content(R.string.rate_msg)
            .positiveText(R.string.rate_yes)
            .neutralText(R.string.rate_later)
            .negativeText(R.string.rate_no)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {
                UtilInfos.launchMarketLink(context, context.getPackageName());
                setOptOut(context, true);
              }
            })
            .onNegative(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {
                setOptOut(context, true);
              }
            })
            .onNeutral(new MaterialDialog.SingleButtonCallback() {
              @Override
              public void onClick(MaterialDialog dialog, DialogAction which) {
                // "Later" removes the launch count and install date but keeps the opt-out flag, so
                // counting restarts and the dialog returns after the threshold is reached again.
                clearSharedPreferences(context);
              }
            }).show();
  }

  private static void clearSharedPreferences(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.remove(KEY_INSTALL_DATE);
    editor.remove(KEY_LAUNCH_TIMES);
    editor.commit();
  }

  private static void setOptOut(final Context context, boolean optOut) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean(KEY_OPT_OUT, optOut);
    editor.commit();
  }

  /**
   * Rating thresholds: first value is days since install, second is launch count.
   */
  public static class Config {

    private int mCriteriaInstallDays;

    private int mCriteriaLaunchTimes;

    public Config(int mCriteriaInstallDays, int mCriteriaLaunchTimes) {
      this.mCriteriaInstallDays = mCriteriaInstallDays;
      this.mCriteriaLaunchTimes = mCriteriaLaunchTimes;
    }

    public Config() {
      // 7 days, 10 launches.
      this(7, 10);
    }
  }

}
