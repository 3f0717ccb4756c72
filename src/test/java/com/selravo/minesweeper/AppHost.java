package com.selravo.minesweeper;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * What the host gives the app before it starts: media for the raw sounds, and a fresh start for
 * the caches the app keeps in static fields between two runs in one process.
 */
public final class AppHost {

    public static final int[] SOUNDS = {R.raw.start, R.raw.time, R.raw.win, R.raw.lose};

    public static void prepare() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (int sound : SOUNDS) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        Field preferences = com.selravo.minesweeper.util.Util.class.getDeclaredField("sPreferences");
        preferences.setAccessible(true);
        preferences.set(null, null);
    }
}
