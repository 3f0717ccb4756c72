/*
 * Launches the home activity under Robolectric with native graphics rendering, after
 * AppHost.prepare has run. It lets queued main-looper work finish, draws the window's decor view
 * into a bitmap and saves that bitmap as a PNG. The path of the saved file is then printed.
 */
package com.selravo.minesweeper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.selravo.minesweeper.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app in its host: mvn -B test -Dtest=StartApp. Robolectric builds DemineurApplication
 * and launches HomeActivity from the manifest; the window is written to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.prepare();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup, so the drawing reflects them
        // rather than a half-built screen.
        shadowOf(getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 is only a hint that this format
            // ignores.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png);
    }
}
