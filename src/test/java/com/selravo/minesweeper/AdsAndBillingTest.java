/*
 * Robolectric tests for banners, the remove-ads purchase and the events sent to the ads SDK. Each
 * test starts from AppHost.prepare and drives either the real screens or a BillingHelper directly.
 * The billing outcome is steered through the BillingClient hooks setOwnedForTest and
 * succeedNextPurchaseForTest. The tests then check the premium flag, the banner and its container,
 * and log lines under the Ivory tag. Callbacks from a directly built helper are recorded in order,
 * so assertions compare whole sequences.
 */
package com.selravo.minesweeper;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.activities.PreferencesActivity;
import com.selravo.minesweeper.ads.AdsEngine;
import com.selravo.minesweeper.billing.BillingHelper;
import com.selravo.minesweeper.model.Board;
import com.selravo.minesweeper.util.IvoryHelper;
import com.selravo.minesweeper.util.Util;
import com.selravo.minesweeper.view.MineView;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static android.os.Looper.getMainLooper;
import static com.selravo.minesweeper.PreferencesTest.click;
import static com.selravo.minesweeper.PreferencesTest.idle;
import static com.selravo.minesweeper.PreferencesTest.openPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class AdsAndBillingTest {

    private Application app;

    /**
     * Clears static state that outlives a single test in one process; without this, a premium flag
     * or banner from an earlier test would carry over.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * setup runs create, start and resume; idle then drains the main looper so posted work has run
     * before any assertion.
     */
    private static HomeActivity home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    /**
     * A null result is how the tests see that no banner exists.
     */
    private static View banner() {
        return Ivory_Java.Instance.Ads.GetBannerView("banner_1");
    }

    /**
     * Messages are trimmed so that surrounding whitespace doesn't break the exact comparison.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ivory")) {
            if (item.msg.trim().equals(message)) return true;
        }
        return false;
    }

    @Test
    public void bannersShowWithoutPremiumAndAreGoneWithIt() {
        View board = home().findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, board.getVisibility());
        // The same banner view is the child of the ad container on both screens, so one banner
        // instance is moved between them.
        assertSame(board.findViewById(R.id.ad_container), banner().getParent());
        assertEquals(View.VISIBLE, board.findViewById(R.id.remove_ad_button).getVisibility());
        View screen = openPrefs().findViewById(R.id.banner_container);
        assertEquals(View.VISIBLE, screen.getVisibility());
        assertSame(screen.findViewById(R.id.ad_container), banner().getParent());

        // Once remove_ads is owned, freshly launched screens query it on resume, become premium
        // and hide the container.
        BillingClient.setOwnedForTest("remove_ads", true);
        assertEquals(View.GONE, home().findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.GONE, openPrefs().findViewById(R.id.banner_container).getVisibility());
    }

    @Test
    public void bannerButtonRemovesAdsOnlyOncePaid() {
        View container = home().findViewById(R.id.banner_container);
        container.findViewById(R.id.remove_ad_button).performClick();
        idle();
        assertFalse(Util.isPremium(app));
        assertEquals(View.VISIBLE, container.getVisibility());
        assertNotNull(banner());

        // The first click had nothing primed, so it failed and changed nothing; this primes the
        // next flow to succeed, after which the flag is set, the container hidden and the banner
        // gone.
        BillingClient.succeedNextPurchaseForTest();
        container.findViewById(R.id.remove_ad_button).performClick();
        idle();
        assertTrue(Util.isPremium(app));
        assertEquals(View.GONE, container.getVisibility());
        assertNull(banner());
    }

    @Test
    public void removeAdsPreferenceBuysAndRemovesTheAds() {
        PreferencesActivity prefs = openPrefs();
        BillingClient.succeedNextPurchaseForTest();
        click(prefs, "remove_ads");
        assertTrue(Util.isPremium(app));
        assertEquals(View.GONE, prefs.findViewById(R.id.banner_container).getVisibility());
        assertNull(PreferencesTest.fragment(prefs).findPreference("ads_cat"));
        assertNull(banner());
    }

    @Test
    public void ownedItemRestoresPremiumOnResumeAndALostOneClearsIt() {
        // Ownership set before launch is picked up by the first resume; pause and resume query
        // again, find nothing owned and clear the flag.
        BillingClient.setOwnedForTest("remove_ads", true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(Util.isPremium(app));
        BillingClient.setOwnedForTest("remove_ads", false);
        home.pause().resume();
        assertFalse(Util.isPremium(app));
    }

    /**
     * JUnit creates a new instance for each test method, so every test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    private BillingHelper helper(Activity activity) {
        return new BillingHelper(activity, new BillingHelper.BillingCallbacks() {
            public void purchaseSuccessful() { calls.add("success"); }
            public void purchaseError() { calls.add("error"); }
            public void premiumRestored() { calls.add("restored"); }
            public void premiumLost() { calls.add("lost"); }
        });
    }

    @Test
    public void purchaseFailsUnlessPaidAndAnOwnedItemIsRestored() {
        // A bare Activity hosts the helper, so only this helper's callbacks land in calls.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingHelper helper = helper(activity);
        // With nothing primed the flow fails: only purchaseError is recorded and ads stay allowed.
        helper.purchaseRemoveAds(activity);
        assertEquals(List.of("error"), calls);
        assertTrue(AdsEngine.canShowAds(activity));

        BillingClient.succeedNextPurchaseForTest();
        helper.purchaseRemoveAds(activity);
        assertEquals(List.of("error", "success"), calls);
        assertFalse(AdsEngine.canShowAds(activity));
        // purchasedProducts was null before, so the merge yields just the bought id.
        assertEquals(List.of("remove_ads"), helper.getPurchasedProducts());

        // Premium forgotten: buying again finds it owned and restores it
        Util.setIsPremium(activity, false);
        // The flag is cleared but the item is still owned, so the flow answers ITEM_ALREADY_OWNED;
        // onPurchasesUpdated then runs onResume, whose query restores the flag and fires
        // premiumRestored.
        helper.purchaseRemoveAds(activity);
        assertEquals(List.of("error", "success", "restored"), calls);
        assertTrue(Util.isPremium(activity));
    }

    @Test
    public void resumeRestoresOrLosesPremiumOnlyWhenItChanged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingHelper helper = helper(activity);
        // Nothing owned and not premium gives no callback; after ownership is set, the first
        // resume restores and the second sees no change, so calls holds one entry; losing it works
        // the same way below.
        helper.onResume();
        BillingClient.setOwnedForTest("remove_ads", true);
        helper.onResume();
        helper.onResume();
        assertEquals(List.of("restored"), calls);
        assertFalse(AdsEngine.canShowAds(activity));

        BillingClient.setOwnedForTest("remove_ads", false);
        helper.onResume();
        helper.onResume();
        assertEquals(List.of("restored", "lost"), calls);
        assertTrue(AdsEngine.canShowAds(activity));
    }

    @Test
    public void gameAndMenuEventsReachIvory() throws Exception {
        HomeActivity home = home();
        MineView mineView = home.findViewById(R.id.mineView);
        // The first tap starts the game, and tapAll reads the mines only after it.
        tap(mineView, 0, 0);
        tapAll(mineView, true);
        assertTrue(logged("event game_lost"));
        home.findViewById(R.id.faceButton).performClick();
        assertTrue(logged("event start_new_game"));
        assertTrue(logged("analytics new_game"));
        tap(mineView, 0, 0);
        tapAll(mineView, false);
        assertTrue(logged("event game_won"));

        shadowOf(home).clickMenuItem(R.id.best);
        assertTrue(logged("analytics tap_best_times"));
        shadowOf(home).clickMenuItem(R.id.prefs);
        assertTrue(logged("analytics tap_preferences"));
        shadowOf(home).clickMenuItem(android.R.id.home);
        // The drawer slides a step each frame it is drawn; Robolectric draws none
        View drawer = home.findViewById(R.id.drawer_layout);
        // Allows up to 100 frames of 16 ms, each advancing the clock and calling computeScroll to
        // move the drawer one step, until it reports open.
        for (int frame = 0; frame < 100 && !home.isDrawerOpened(); frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(logged("event side_menu_opened"));
        shadowOf(home).clickMenuItem(R.id.expert);
        assertTrue(logged("analytics expert_game"));
        // One click on Expert writes both a plain analytics event and main_menu_click with the
        // clicked item as JSON.
        assertTrue(logged("analytics main_menu_click {\"clicked\":\"Expert\"}"));
        assertTrue(logged("event difficulty_changed"));
        shadowOf(home).clickMenuItem(R.id.intermediate);
        assertTrue(logged("analytics main_menu_click {\"clicked\":\"Intermediate\"}"));
    }

    /** Taps the mines, or all other hidden cells, until the game ends. */
    private static void tapAll(MineView mineView, boolean mines) throws Exception {
        // Reads the private mines array, indexed [x][y], by reflection.
        Board board = mineView.getBoard();
        Field field = Board.class.getDeclaredField("mines");
        field.setAccessible(true);
        boolean[][] mine = (boolean[][]) field.get(board);
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                // isDone is checked for each cell because a mine hit or the last safe cell ends
                // the game, and later taps must not reach the finished board.
                if (mine[x][y] == mines && board.content(x, y) == Board.UNKNOWN && !mineView.isDone()) {
                    tap(mineView, x, y);
                }
            }
        }
        assertTrue(mineView.isDone());
    }

    private static void tap(MineView mineView, int x, int y) {
        // The cell width is the view width minus padding and border on both sides, divided by the
        // columns; for example, a 400 px view with padding plus border of 20 and 10 columns gives
        // (400 - 40) / 10 = 36 px.
        float cell = (mineView.getWidth() - 2 * (MineView.PADDING_GRID + MineView.BORDER_THICK)) / (float) mineView.getBoard().getWidth();
        // x is offset by the left padding and border; y has no offset and uses the cell size cut
        // to whole pixels, as GameTest.touch does.
        float px = MineView.PADDING_GRID + MineView.BORDER_THICK + (x + 0.5f) * cell, py = (y + 0.5f) * (int) cell;
        long now = SystemClock.uptimeMillis();
        // DOWN and UP are sent without advancing the clock, so this counts as a tap rather than a
        // long press.
        mineView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        mineView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px, py, 0));
        idle();
    }

    @Test
    public void startAsksForConsentAndStartsTheAdsAndAnalyticsModules() {
        // Launching home alone requests consent, which records consent_requested_at, initializes
        // analytics and creates the banner.
        home();
        assertTrue(app.getSharedPreferences("ivory_stub", 0).contains("consent_requested_at"));
        assertTrue(logged("analytics initialized"));
        assertNotNull(banner());
    }

    @Test
    public void consentCallbackComesAfterTheModules() {
        // The one-element array lets the lambda set a flag; the final check shows the callback ran
        // before the call returned.
        boolean[] called = {false};
        assertNull(banner());
        IvoryHelper.requestConsentAndInitializeModules(app, () -> {
            assertNotNull(banner());
            assertTrue(logged("analytics initialized"));
            called[0] = true;
            return Unit.INSTANCE;
        });
        assertTrue(called[0]);
    }
}
