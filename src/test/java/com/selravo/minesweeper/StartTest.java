/*
 * Checks that starting the home activity, after AppHost.prepare, gives an action bar, a 10 by 10
 * board in the mine view and a mine counter reading 8.
 */
package com.selravo.minesweeper;

import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.view.CounterView;
import com.selravo.minesweeper.view.MineView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
    }

    @Test
    public void startShowsTheBoardOfTheStoredMode() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets work posted during setup finish before the views are read.
        shadowOf(getMainLooper()).idle();

        // getSupportActionBar gives null when no action bar was set up, so this checks that the
        // activity installed one.
        assertNotNull(activity.getSupportActionBar());
        MineView mineView = activity.findViewById(R.id.mineView);
        assertEquals(10, mineView.getBoard().getWidth());
        assertEquals(10, mineView.getBoard().getHeight());
        assertEquals(8, ((CounterView) activity.findViewById(R.id.mines)).getCounter());
    }
}
