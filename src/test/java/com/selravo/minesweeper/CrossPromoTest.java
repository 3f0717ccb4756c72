/*
 * Walks from the home drawer to the promotion screen and opens each promo dialog. The tests check
 * the dialog's title, the alarm its action schedules, the click event in the Answers log, the link
 * it opens and that it closes. The receivers are then fed the intents stored in their
 * PendingIntents, before and after the promoted packages are installed in the shadow package
 * manager.
 */
package com.selravo.minesweeper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.selravo.minesweeper.activities.CrossPromoActivity;
import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.util.InstalledEventReceiver;
import com.selravo.minesweeper.util.SnowAspenEventReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrossPromoTest {

    private static final String SNOW_LINK = "https://play.google.com/store/apps/details?id=com.torverel.snowboardpartyaspen";
    private static final String MEMORY_LINK = "https://play.google.com/store/apps/details?id=com.memory.brain.training.games";

    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        // a browser, so the promo links resolve
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private CrossPromoActivity openFromDrawer() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView drawer = home.findViewById(R.id.left_drawer);
        // The drawer row at position 2 opens the promotion screen; Robolectric only records the
        // started intent, so the activity is built from it here.
        drawer.performItemClick(drawer.getChildAt(2), 2, 2);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CrossPromoActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(CrossPromoActivity.class, started).setup().get();
    }

    /**
     * row is the view id to click, title the expected heading, link the expected URI, and clickLog
     * a substring of the first Answers log line.
     */
    private void promoJob(int row, String title, String link, String clickLog) {
        CrossPromoActivity activity = openFromDrawer();
        activity.findViewById(row).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertTrue(((TextView) dialog.findViewById(R.id.tv_title)).getTypeface() != null);

        dialog.findViewById(R.id.tv_action).performClick();
        shadowOf(getMainLooper()).idle();

        // peekNextScheduledAlarm reads the scheduled alarm without removing it.
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // Measured against the wall clock after scheduling, so a 600 000 ms alarm reads slightly
        // less; the check allows up to 10 s to have elapsed.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 590_000 && delay <= 600_000);
        // Index 0 works because the close test below shows that dismissing alone writes nothing to
        // this log.
        assertTrue(ShadowLog.getLogsForTag("Answers").get(0).msg.contains(clickLog));
        // The link is started from the activity, so its next started intent carries the https
        // store URI.
        assertEquals(Uri.parse(link), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void snowAspenPromoSchedulesTheInstallCheckAndOpensTheLink() {
        promoJob(R.id.promo_snow_aspen, "Snowboard Party: Aspen", SNOW_LINK, "snow_aspen");
    }

    @Test
    public void memoryGamesPromoSchedulesTheInstallCheckAndOpensTheLink() {
        promoJob(R.id.promo_memory_games, "Memory Games", MEMORY_LINK, "clicks_on_game_dialog");
    }

    @Test
    public void closeDismissesThePromoDialog() {
        openFromDrawer().findViewById(R.id.promo_memory_games).performClick();
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_close).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogsForTag("Answers").isEmpty());
    }

    /**
     * Substring match, whereas AdsAndBillingTest compares whole trimmed lines.
     */
    private boolean logged(String event) {
        return ShadowLog.getLogsForTag("Ivory").stream().anyMatch(l -> l.msg.contains(event));
    }

    /**
     * Delivers the intent saved in the PendingIntent straight to onReceive, as if the alarm had
     * fired.
     */
    private void receive(android.content.BroadcastReceiver receiver, android.app.PendingIntent pending) {
        receiver.onReceive(app, shadowOf(pending).getSavedIntent());
    }

    @Test
    public void receiversLogTheInstallOnlyWhenThePackageIsInstalled() {
        // Neither package is installed yet, and the two bare intents have no extras, so none of
        // these four deliveries logs.
        receive(new SnowAspenEventReceiver(), SnowAspenEventReceiver.pendingIntent(app));
        receive(new InstalledEventReceiver(), InstalledEventReceiver.pendingIntent(app, "Memory Games", "com.memory.brain.training.games"));
        new SnowAspenEventReceiver().onReceive(app, new Intent());
        new InstalledEventReceiver().onReceive(app, new Intent());
        assertFalse(logged("snow_aspen"));
        assertFalse(logged("installations_from_cross_promo"));

        android.content.pm.PackageInfo snow = new android.content.pm.PackageInfo();
        snow.packageName = "com.torverel.snowboardpartyaspen";
        // Once installed, getPackageInfo finds each package, so the same deliveries now log.
        shadowOf(app.getPackageManager()).installPackage(snow);
        android.content.pm.PackageInfo memory = new android.content.pm.PackageInfo();
        memory.packageName = "com.memory.brain.training.games";
        shadowOf(app.getPackageManager()).installPackage(memory);

        receive(new SnowAspenEventReceiver(), SnowAspenEventReceiver.pendingIntent(app));
        assertTrue(logged("snow_aspen"));
        receive(new InstalledEventReceiver(), InstalledEventReceiver.pendingIntent(app, "Memory Games", "com.memory.brain.training.games"));
        assertTrue(logged("installations_from_cross_promo"));
    }
}
