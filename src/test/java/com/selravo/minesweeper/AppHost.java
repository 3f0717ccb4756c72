/*
 * Before each test, resets the state that survives between tests in one process, and registers the
 * raw sounds so media players can prepare them. Static fields of the app, the billing client and
 * the ads SDK are reached by reflection through get and set, which also make private fields
 * accessible. prepare throws if a named field does not exist.
 */
package com.selravo.minesweeper;

import android.content.Context;
import android.util.SparseBooleanArray;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.games.Games;
import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.model.Mode;
import com.selravo.minesweeper.util.Util;
import com.torverel.ivorysdk.core.Ivory_Java;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * What the host gives the app before it starts: media for the raw sounds, and a fresh start for
 * the state the app and its stand-ins keep in static fields between two runs in one process.
 */
public final class AppHost {

    public static final int[] SOUNDS = {R.raw.start, R.raw.time, R.raw.win, R.raw.lose};

    public static void prepare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int sound : SOUNDS) {
            // Each sound is keyed by its android.resource URI and given a 100 ms duration with no
            // preparation delay.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        set(Util.class, null, "sPreferences", null);
        ((SparseBooleanArray) get(HomeActivity.class, null, "DISPLAYED_LOCAL_ACHVTS")).clear();
        // The custom mode is static and the custom dialog edits it, so it is reset to 10 by 10
        // with 8 mines, the values GameTest expects prefilled.
        Mode.CUSTOM.x = 10;
        Mode.CUSTOM.y = 10;
        Mode.CUSTOM.mines = 8;
        Games.reset();
        // Nothing owned and no purchase primed, so every test starts without premium.
        BillingClient.setOwnedForTest("remove_ads", false);
        set(BillingClient.class, null, "nextPurchaseSucceeds", false);
        // The ads module is set back to uninitialized and enabled with no banners, so no banner
        // exists until consent runs again.
        Ivory_Java.AdsModule ads = Ivory_Java.Instance.Ads;
        set(ads.getClass(), ads, "initialized", false);
        set(ads.getClass(), ads, "disabled", false);
        ((Map<?, ?>) get(ads.getClass(), ads, "banners")).clear();
        // Event listeners registered by earlier tests' activities are removed.
        Ivory_Java.EventsModule events = Ivory_Java.Instance.Events;
        ((Map<?, ?>) get(events.getClass(), events, "listeners")).clear();
    }

    /**
     * A null owner reads a static field.
     */
    private static Object get(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Class<?> type, Object owner, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
