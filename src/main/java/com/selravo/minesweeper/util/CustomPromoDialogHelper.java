/*
 * Decides, once Remote Config values arrive, whether to show each of two promo dialogs. init()
 * keeps the activity in a static field, sets up Firebase with XML defaults, and starts a fetch.
 * When the fetch completes, successfully or not, it activates any fetched values and runs both
 * checks. Each check bumps its own counter in the default shared preferences and shows its dialog
 * when the counter equals an entry in a comma-separated frequency value. Turning a promo off
 * deletes its counter, so counting starts again at 1 when it is turned back on. The checks rely on
 * init having set the activity.
 */
package com.selravo.minesweeper.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.selravo.minesweeper.R;
import com.selravo.minesweeper.fragment.DialogMemoryGamesFragment;
import com.selravo.minesweeper.fragment.DialogPromoGameFragment;

public class CustomPromoDialogHelper {
    private static final String TAG = "CustomPromoDialogHelper";
    /**
     * Assigned in initRemoteConfig; fetch relies on it, so initRemoteConfig must run first.
     */
    private static FirebaseRemoteConfig mFirebaseRemoteConfig;
    private static final String SNOW_ASPEN_FREQUENCY = "snow_aspen_frequency";
    private static final String SNOW_ASPEN_ACTIVE = "snow_aspen_active";
    private static final String MEMORY_GAMES_FREQUENCY = "memory_games_frequency";
    private static final String MEMORY_GAMES_ACTIVE = "memory_games_active";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String UPDATE_SNOW_LAUNCH_COUNT = "update_snow_launch_count";
    private static final String UPDATE_MEMORY_LAUNCH_COUNT = "update_memory_launch_count";
    /**
     * Static context for the checks and the fetch callback; until init runs it is null.
     */
    private static Activity activity;

    public static void init(Activity activity) {
        CustomPromoDialogHelper.activity = activity;
        initRemoteConfig();
        fetch();
    }

    /**
     * Example: a stored count of 2 becomes 3; with a frequency of "1,3,10", 3 matches and the
     * result is true, with 3 saved.
     */
    public static boolean isNeedShowSnowboardGameCustomDialog() {
        boolean isShowOn = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        int updateLaunchCount = prefs.getInt(UPDATE_SNOW_LAUNCH_COUNT, 0);
        updateLaunchCount++;
        boolean dialogIsOn = mFirebaseRemoteConfig.getBoolean(SNOW_ASPEN_ACTIVE);
        if (dialogIsOn) {
            // The count is saved only while the promo is active, before the frequency list is
            // checked.
            prefs.edit().putInt(UPDATE_SNOW_LAUNCH_COUNT, updateLaunchCount).apply();
            String launchFDialogShow = mFirebaseRemoteConfig.getString(SNOW_ASPEN_FREQUENCY);
            try {
                // Entries are not trimmed, so "1, 3" fails at " 3" with a NumberFormatException.
                final String[] launchCounts = launchFDialogShow.split(",");
                // a malformed entry before a match ends the check without showing
                for (String launchShowCount : launchCounts) {
                    if (updateLaunchCount == Integer.parseInt(launchShowCount)) {
                        isShowOn = true;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            // Deleting the counter makes the next active check count from 1 again.
            prefs.edit().remove(UPDATE_SNOW_LAUNCH_COUNT).apply();
        }
        return isShowOn;
    }

    /**
     * Same logic as the snowboard check, with its own active flag, frequency key and counter.
     */
    public static boolean isNeedShowMemmoryGamesCustomDialog() {
        boolean isShowOn = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        int updateLaunchCount = prefs.getInt(UPDATE_MEMORY_LAUNCH_COUNT, 0);
        updateLaunchCount++;
        boolean dialogIsOn = mFirebaseRemoteConfig.getBoolean(MEMORY_GAMES_ACTIVE);
        if (dialogIsOn) {
            prefs.edit().putInt(UPDATE_MEMORY_LAUNCH_COUNT, updateLaunchCount).apply();
            String launchFDialogShow = mFirebaseRemoteConfig.getString(MEMORY_GAMES_FREQUENCY);
            try {
                final String[] launchCounts = launchFDialogShow.split(",");
                // a malformed entry before a match ends the check without showing
                for (String launchShowCount : launchCounts) {
                    if (updateLaunchCount == Integer.parseInt(launchShowCount)) {
                        isShowOn = true;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        } else {
            prefs.edit().remove(UPDATE_MEMORY_LAUNCH_COUNT).apply();
        }
        return isShowOn;
    }

    /**
     * Keeps a total launch count under its own key; the two promo checks use separate counters
     * instead of this one.
     */
    public static void appLaunched(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        int launchCount = prefs.getInt(LAUNCH_COUNT, 0);
        prefs.edit().putInt(LAUNCH_COUNT, launchCount + 1).apply();
        log("App Launched Increased. Now is " + prefs.getInt(LAUNCH_COUNT, 0));
    }

    /**
     * Linear scan that returns true on the first equal element, and false for an empty array.
     */
    private static boolean contains(int[] intArray, int i) {
        boolean result = false;

        for (int value : intArray) {
            if (value == i) {
                result = true;
                break;
            }
        }

        return result;
    }

    private static void log(String msg) {
    }

    private static void initRemoteConfig() {
        FirebaseApp.initializeApp(activity);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // Developer mode is off, so the check in fetch keeps the one-hour cache.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setDeveloperModeEnabled(false).build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // These defaults answer every getter until fetched values are activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.defaults);
    }

    private static void fetch() {
        // In seconds: a fetch within an hour of the last successful one is answered from the
        // cache.
        long cacheExpiration = 3600;
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }

        // Binding the listener to the activity unregisters it when the activity stops, so a late
        // completion does not reach a stopped screen.
        mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    // On failure nothing is activated, and the checks below read the earlier
                    // activated or default values.
                    mFirebaseRemoteConfig.activateFetched();
                }
                // Both checks always run, so both counters advance and both dialogs can appear on
                // the same launch.
                if(CustomPromoDialogHelper.isNeedShowSnowboardGameCustomDialog()) {
                    DialogPromoGameFragment.show(activity);
                }
                if(CustomPromoDialogHelper.isNeedShowMemmoryGamesCustomDialog()) {
                    DialogMemoryGamesFragment.show(activity);
                }
            }
        });
    }

}
