/*
 * Drives AppRater's rating prompt through full HomeActivity launches, and through direct
 * AppRater.onStart and showRateDialogIfNeeded calls on a plain activity. Before launching, each
 * test sets the install date in the AppRaterDemineur preferences three days back. Then it counts
 * launches until a MaterialDialog appears and answers it with one of its buttons. Rating opens the
 * market page and stops later prompts, the neutral answer restarts the count, and the negative one
 * ends the prompts.
 */
package com.selravo.minesweeper.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.selravo.minesweeper.AppHost;
import com.selravo.minesweeper.R;
import com.selravo.minesweeper.activities.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    /** The prompt waits three days from the install: the app counts as installed that long ago. */
    private static void installedThreeDaysAgo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AppRaterDemineur", 0);
        // Written only when missing, so an install date already stored is kept rather than moved
        // forward on every launch.
        if (!prefs.contains("Demineur_install_date"))
            prefs.edit().putLong("Demineur_install_date", System.currentTimeMillis() - 3 * 86_400_000L).commit();
    }

    private static HomeActivity launch() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void fifthLaunchAsksForARatingAndRateOpensTheStorePageForGood() {
        installedThreeDaysAgo(RuntimeEnvironment.getApplication());
        for (int launch = 1; launch <= 4; launch++) launch();
        // Four launches are not enough: no dialog of any kind has been shown yet.
        assertNull(ShadowDialog.getLatestDialog());

        HomeActivity home = launch();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.rate_title), dialog.getTitleView().getText().toString());
        // The positive button starts an activity whose data is the market: URI of this package.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("market://details?id=" + home.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());

        launch();
        // The sixth launch shows no new dialog; the latest is still the one already answered.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    /** Launches counted until the prompt shows, 0 when it no longer does. */
    private static int launchesUntilAsked(Activity activity) {
        // Up to 10 rounds, each re-checking the install date and then asking whether the prompt
        // shows, so 0 means it never did.
        for (int launch = 1; launch <= 10; launch++) {
            installedThreeDaysAgo(activity);
            AppRater.onStart(activity);
            if (AppRater.showRateDialogIfNeeded(activity)) return launch;
        }
        return 0;
    }

    private static void answer(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
    }

    @Test
    public void laterRestartsTheCountAndNoOptsOut() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(5, launchesUntilAsked(activity));
        answer(DialogAction.NEUTRAL);
        // After the neutral answer the prompt again needs five launches, not one.
        assertEquals(5, launchesUntilAsked(activity));
        answer(DialogAction.NEGATIVE);
        // After the negative answer ten more launches bring no prompt.
        assertEquals(0, launchesUntilAsked(activity));
    }
}
