/*
 * Robolectric tests for the preferences screen, reached through the home menu. They check that
 * switches are stored in default SharedPreferences and honoured by a new HomeActivity. They also
 * cover the long-touch delay dialog and the reset item, and check the rows that open store pages,
 * web pages, the about dialog and a support mail. The static helpers open the screen the way a
 * user would and tap rows by preference key, idling the main looper after each step. UpShadow
 * stands in for Activity.navigateUpTo so the Up target can be checked.
 */
package com.selravo.minesweeper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.activities.PreferencesActivity;
import com.selravo.minesweeper.fragment.PreferencesFragment;
import com.selravo.minesweeper.model.Board;
import com.selravo.minesweeper.view.MineView;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// A tall screen lays out every row of the preference list
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class PreferencesTest {

    /**
     * Set in setUp, after AppHost.prepare().
     */
    private Application app;
    /**
     * Default shared preferences, where the preference rows store their values.
     */
    private SharedPreferences stored;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
        stored = PreferenceManager.getDefaultSharedPreferences(app);
    }

    static void idle() {
        // Runs all work currently posted to the main looper.
        shadowOf(getMainLooper()).idle();
    }

    /** Home, its Prefs menu item, then the screen that item starts. */
    static PreferencesActivity openPrefs() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // The Prefs menu item is expected to start PreferencesActivity. That started intent is
        // then used to build the real screen, so it gets the same extras.
        shadowOf(home).clickMenuItem(R.id.prefs);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        PreferencesActivity prefs = Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
        idle();
        return prefs;
    }

    static PreferencesFragment fragment(PreferencesActivity prefs) {
        // The preferences fragment that sits in fragment_container.
        return (PreferencesFragment) prefs.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the row of this preference. */
    static void click(PreferencesActivity prefs, String key) {
        RecyclerView list = fragment(prefs).getListView();
        // Finds the adapter row for the key. findViewHolderForAdapterPosition returns null for
        // rows that are not laid out, which is why the class needs the tall screen.
        int row = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
    }

    private String title(PreferencesActivity prefs, String key) {
        return fragment(prefs).findPreference(key).getTitle().toString();
    }

    /** Robolectric answers navigateUpTo with false and does nothing; Android's part keeps the request here. */
    @Implements(Activity.class)
    public static class UpShadow extends ShadowActivity {
        /**
         * Static, so the test reads it after the call; the test clears it first.
         */
        static Intent up;

        @Implementation
        protected boolean navigateUpTo(Intent intent) {
            // Records the target and reports success instead of doing nothing.
            up = intent;
            return true;
        }
    }

    @Test
    @Config(shadows = UpShadow.class)
    public void prefsMenuOpensTheScreenWithTheOutboxAndUpGoesHome() {
        PreferencesActivity prefs = openPrefs();
        assertNotNull(prefs.getOutbox());
        UpShadow.up = null;
        // android.R.id.home is the action-bar Up item.
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertEquals(HomeActivity.class.getName(), UpShadow.up.getComponent().getClassName());
    }

    @Test
    public void switchesAreStoredAndTheGameReadsThem() {
        PreferencesActivity prefs = openPrefs();
        for (String key : new String[]{"sound", "prevent_sleeping", "enable_zoom", "marks", "enable_play_games"}) {
            click(prefs, key);
            // Every switch starts on, so a single tap must store false.
            assertFalse(key, stored.getBoolean(key, true));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // With prevent_sleeping off, the new home window lacks FLAG_KEEP_SCREEN_ON.
        assertEquals(0, home.getWindow().getAttributes().flags & FLAG_KEEP_SCREEN_ON);
        // Without marks a flag goes back to blank, not to a question mark
        MineView mineView = home.findViewById(R.id.mineView);
        // The first long press flags the top-left cell.
        longPress(mineView);
        assertEquals(Board.MARKED, mineView.getBoard().content(0, 0));
        longPress(mineView);
        assertEquals(Board.UNKNOWN, mineView.getBoard().content(0, 0));
    }

    private static void longPress(MineView mineView) {
        // The touch point sits two pixels inside the grid border, in the top-left cell.
        float x = MineView.PADDING_GRID + MineView.BORDER_THICK + 2;
        long now = SystemClock.uptimeMillis();
        mineView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 2, 0));
        // 500 ms of looper time passes the default 300 ms long-touch delay.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        // Robolectric's wall clock stands still, so an UP would also count as a tap: slide off instead
        mineView.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_CANCEL, x, 2, 0));
    }

    private static AlertDialog delayDialog(PreferencesActivity prefs) {
        click(prefs, "longTouchDelay");
        // Expects the delay row to open an AlertDialog holding the seek bar.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void delayDialogStoresOnOkKeepsOnCancelAndResetRestoresDefaults() {
        PreferencesActivity prefs = openPrefs();
        AlertDialog dialog = delayDialog(prefs);
        SeekBar bar = dialog.findViewById(R.id.seek_bar);
        TextView text = dialog.findViewById(R.id.text_progress);
        // The bar runs 0..350 for 100..450 ms
        assertEquals(350, bar.getMax());
        // Progress 200 plus the 100 ms offset shows the 300 ms default.
        assertEquals(200, bar.getProgress());
        assertEquals("300 ms", text.getText().toString());
        bar.setProgress(0);
        assertEquals("100 ms", text.getText().toString());
        // OK stores the shown value and retitles the row as "label : 100 ms".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(100, stored.getInt("longTouchDelay", 0));
        String label = app.getString(R.string.long_touch_delay);
        assertEquals(label + " : 100 ms", title(prefs, "longTouchDelay"));

        dialog = delayDialog(prefs);
        ((SeekBar) dialog.findViewById(R.id.seek_bar)).setProgress(350);
        // Cancel drops the unsaved 350, which would be 450 ms, so 100 stays stored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(100, stored.getInt("longTouchDelay", 0));

        click(prefs, "enable_zoom");
        click(prefs, "enable_play_games");
        // Reset brings back the 300 ms delay and both switches, shows a toast and refreshes the
        // row title.
        shadowOf(prefs).clickMenuItem(R.id.reset);
        assertEquals(300, stored.getInt("longTouchDelay", 0));
        assertTrue(stored.getBoolean("enable_zoom", false));
        assertTrue(stored.getBoolean("enable_play_games", false));
        assertEquals(app.getString(R.string.default_resetted), ShadowToast.getTextOfLatestToast());
        assertEquals(label + " : 300 ms", title(prefs, "longTouchDelay"));
    }

    @Test
    public void entriesOpenTheirPagesTheAboutDialogAndTheSupportMail() {
        // Marks the remove_ads product owned so the support mail body lists it.
        BillingClient.setOwnedForTest("remove_ads", true);
        PreferencesActivity prefs = openPrefs();
        click(prefs, "about");
        MaterialDialog about = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Minesweeper " + BuildConfig.VERSION_NAME, about.getContentView().getText().toString());

        // Pairs of preference key and expected view URI, walked two at a time.
        String[] pages = {
                "rate", "market://details?id=com.selravo.minesweeper",
                "others", "market://search?q=pub:Selravo",
                "website", "https://publisher.example/",
                "terms_of_service", "https://publisher.example/terms-of-service/",
                "copyright", "https://publisher.example/",
                "help_and_faq", "https://help.publisher.example/hc/en-us",
                "privacy_policy", "https://publisher.example/privacy-policy/",
                "privacy_center", "https://publisher.example/privacy-center/"};
        for (int i = 0; i < pages.length; i += 2) {
            click(prefs, pages[i]);
            // These pages are started from the application context, so the shadow application
            // records them.
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(pages[i], Intent.ACTION_VIEW, intent.getAction());
            assertEquals(pages[i], pages[i + 1], intent.getDataString());
        }
        assertEquals(Ivory_Java.ConsentHelper.GetPrivacyCenterText(), title(prefs, "privacy_center"));

        click(prefs, "contact");
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals("mailto:support@publisher.example", mail.getDataString());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body must carry the owned product and the SDK's user id.
        assertTrue(body, body.contains("remove_ads") && body.contains(Ivory_Java.Instance.UserProfile.GetUserId()));
    }

    @Test
    public void rateOpensTheWebPageWhenNoStoreAppIsInstalled() {
        PreferencesActivity prefs = openPrefs();
        String web = "https://play.google.com/store/apps/details?id=com.selravo.minesweeper";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // With activity checking on, only the web intent resolves. The market intent has no
        // handler, so the rate row falls back to the web page.
        shadowOf(app).checkActivities(true);
        click(prefs, "rate");
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
        // Only the web page was started; nothing else was queued.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
