/*
 * Robolectric tests of play on HomeActivity. Touches are sent at computed cell centres of
 * MineView, the main looper's clock is advanced for held presses and elapsed time, and the mine
 * layout is read from Board by reflection. The tests check the face, counters, sounds, best times,
 * dialogs and preferences, and that a game survives recreation. Tests that time presses instrument
 * the view package so MineView's clock follows the looper; the NATIVE graphics tests compare
 * rendered bitmaps.
 */
package com.selravo.minesweeper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.games.Games;
import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.model.Board;
import com.selravo.minesweeper.model.Mode;
import com.selravo.minesweeper.view.CounterView;
import com.selravo.minesweeper.view.FacesButton;
import com.selravo.minesweeper.view.MineView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    /** MineView times a press with System.currentTimeMillis: instrumented, it follows the looper's clock. */
    private static final String VIEW = "com.selravo.minesweeper.view";

    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    /**
     * Collects every MediaPlayer shadow created during a test, so played can search them by
     * resource.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * controller is kept so tests can recreate, pause or destroy the same activity.
     */
    private void launch() {
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Advances the looper clock by ms and runs whatever falls due, so a press held across it lasts
     * ms for MineView.
     */
    private static void hold(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private MineView view() {
        return home.findViewById(R.id.mineView);
    }

    private Board board() {
        return view().getBoard();
    }

    /**
     * Read after the first tap, which is when the tests expect mines to exist.
     */
    private boolean[][] mines() throws Exception {
        Field field = Board.class.getDeclaredField("mines");
        field.setAccessible(true);
        return (boolean[][]) field.get(board());
    }

    /** Sends a touch at the centre of cell (col, row), placed as MineView draws it. */
    private void touch(int action, int col, int row) {
        MineView v = view();
        // For example, 10 columns in a 500 px view with padding plus border of 25 give (500 - 50)
        // / 10 = 45 px, and column 2's centre is at 25 + 2.5 * 45 = 137.5.
        float block = (v.getWidth() - 2 * (MineView.PADDING_GRID + MineView.BORDER_THICK)) / (float) board().getWidth();
        float x = MineView.PADDING_GRID + MineView.BORDER_THICK + (col + 0.5f) * block;
        // Rows start at the view's top with no offset and use block cut to an int; block 45.6
        // becomes 45, putting row 3's centre at 157.5.
        touchAt(action, x, (int) block * (row + 0.5f));
    }

    private void touchAt(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Presses the board at (x, y) for ms milliseconds. */
    private void pressAt(float x, float y, long ms) {
        touchAt(MotionEvent.ACTION_DOWN, x, y);
        hold(ms);
        touchAt(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    private void tap(int col, int row) {
        touch(MotionEvent.ACTION_DOWN, col, row);
        touch(MotionEvent.ACTION_UP, col, row);
        idle();
    }

    /**
     * 400 ms is used with the default delay, and 150 ms after the delay is set to 100.
     */
    private void longPress(int col, int row, long ms) {
        touch(MotionEvent.ACTION_DOWN, col, row);
        hold(ms);
        touch(MotionEvent.ACTION_UP, col, row);
        idle();
    }

    private int counter(int id) {
        return ((CounterView) home.findViewById(id)).getCounter();
    }

    private FacesButton.Faces face() {
        return ((FacesButton) home.findViewById(R.id.faceButton)).getFaces();
    }

    private void menu(int id) {
        shadowOf(home).clickMenuItem(id);
        idle();
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Any state other than PREPARED counts, so a player that was only prepared is not played.
     */
    private boolean played(int sound) {
        return players.stream().anyMatch(p -> p.getSourceResId() == sound && p.getState() != ShadowMediaPlayer.State.PREPARED);
    }

    /**
     * On a fresh board the mine counter must equal the board's mine total.
     */
    private void assertSize(int width, int height, int mines) {
        assertEquals(width, board().getWidth());
        assertEquals(height, board().getHeight());
        assertEquals(mines, board().getMines());
        assertEquals(mines, counter(R.id.mines));
    }

    @Test
    @Config(instrumentedPackages = VIEW)
    public void firstTapStartsTheGameAndRevealingEverySafeCellWins() throws Exception {
        // An account is added before launch, and the sign-in button's first child is then clicked,
        // so the first-tap achievement step is counted below.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("p@gmail.com", "com.google"));
        launch();
        ((ViewGroup) home.findViewById(R.id.sign_in_button)).getChildAt(0).performClick();
        menu(R.id.expert);
        // On Expert the first tap lays the mines; the loop checks that none lies in column 3 or
        // row 6 and that there are exactly 99 on 24 by 24.
        tap(3, 6);

        boolean[][] mines = mines();
        int count = 0;
        for (int x = 0; x < 24; x++)
            for (int y = 0; y < 24; y++)
                if (mines[x][y]) {
                    count++;
                    assertTrue(x != 3 && y != 6);
                }
        assertEquals(99, count);
        assertEquals(1, Games.Achievements.getSteps(home.getString(R.string.achievement_student)));
        // After 2.1 s the timer shows 2 and the time sound has played.
        hold(2100);
        assertEquals(2, counter(R.id.timer));
        assertTrue(played(R.raw.time));

        for (int x = 0; x < 24; x++)
            for (int y = 0; y < 24; y++)
                if (!mines[x][y] && board().content(x, y) == Board.UNKNOWN) {
                    // No idle between cells; the UNKNOWN check skips cells already opened by an
                    // earlier reveal.
                    touch(MotionEvent.ACTION_DOWN, x, y);
                    touch(MotionEvent.ACTION_UP, x, y);
                }
        idle();
        // The winning time beats the stored default of 999 and is saved; holding 5 s afterwards
        // leaves the timer unchanged, so it stopped.
        int time = counter(R.id.timer);
        assertEquals(FacesButton.Faces.WIN, face());
        assertEquals(0, counter(R.id.mines));
        assertTrue(played(R.raw.win));
        assertEquals(time, prefs().getInt("expert_best_time", 0));
        assertEquals("New best time for the Expert level!", dialog().getContentView().getText().toString());
        hold(5000);
        assertEquals(time, counter(R.id.timer));
    }

    @Test
    @Config(instrumentedPackages = VIEW)
    public void hittingAMineLosesAndTheFaceStartsANewGameOfTheSameMode() throws Exception {
        launch();
        menu(R.id.intermediate);
        tap(0, 0);
        boolean[][] mines = mines();
        Board lost = board();
        // Scans from (1, 1) and wraps at column 16 to the next row, so the tapped corner (0, 0) is
        // never chosen.
        int mx = 1, my = 1;
        while (!mines[mx][my]) if (++mx == 16) { mx = 1; my++; }
        tap(mx, my);

        assertEquals(FacesButton.Faces.DEAD, face());
        assertTrue(played(R.raw.lose));
        assertEquals(Board.RED_MINE, lost.content(mx, my));
        // After a loss no cell is left UNKNOWN: each is a mine or a number of 0 or more.
        for (int x = 0; x < 16; x++)
            for (int y = 0; y < 16; y++)
                assertTrue(lost.content(x, y) != Board.UNKNOWN && (mines[x][y] || lost.content(x, y) >= 0));

        players.clear();
        home.findViewById(R.id.faceButton).performClick();
        idle();
        // players was cleared first, so only this start counts; the face builds a new Board of the
        // same Intermediate size and resets the timer.
        assertNotSame(lost, board());
        assertEquals(FacesButton.Faces.SMILE, face());
        assertSize(16, 16, 40);
        assertEquals(0, counter(R.id.timer));
        assertTrue(played(R.raw.start));
    }

    @Test
    @Config(instrumentedPackages = VIEW)
    public void longPressCyclesFlagQuestionBlankAndAChordOpensTheRest() throws Exception {
        launch();
        // Each 400 ms press advances the cell: the flag lowers the counter from 8 to 7, the
        // question mark restores 8, and a third press clears it.
        longPress(0, 0, 400);
        assertEquals(Board.MARKED, board().content(0, 0));
        assertEquals(7, counter(R.id.mines));
        longPress(0, 0, 400);
        assertEquals(Board.QUESTION, board().content(0, 0));
        assertEquals(8, counter(R.id.mines));
        longPress(0, 0, 400);
        assertEquals(Board.UNKNOWN, board().content(0, 0));

        // With marks off and the delay lowered to 100 ms, one 150 ms press flags and the next
        // unflags, skipping the question mark.
        prefs().edit().putBoolean("marks", false).putInt("longTouchDelay", 100).commit();
        longPress(0, 0, 150);
        longPress(0, 0, 150);
        assertEquals(Board.UNKNOWN, board().content(0, 0));
        assertEquals(8, counter(R.id.mines));

        // a 0 opens its area
        boolean[][] mines = mines();
        int zx = 1, zy = 1;
        // Finds a safe cell with no mine around it, starting at (1, 1) and wrapping at column 9,
        // so around never leaves a 10-wide board.
        while (mines[zx][zy] || around(mines, zx, zy) > 0) if (++zx == 9) { zx = 1; zy++; }
        tap(zx, zy);
        for (int x = zx - 1; x <= zx + 1; x++)
            for (int y = zy - 1; y <= zy + 1; y++)
                assertTrue(board().content(x, y) >= 0);

        // a number next to a mine: flag its mines, then tap it again
        int cx = 0, cy = 0;
        // Finds a safe cell whose lower-right neighbour is a mine, so it shows at least 1;
        // wrapping at 9 keeps cx + 1 on the board.
        while (mines[cx][cy] || !mines[cx + 1][cy + 1]) if (++cx == 9) { cx = 0; cy++; }
        tap(cx, cy);
        // Clamped only at 0; cx + 1 and cy + 1 are on the board because the search indexed them.
        for (int x = Math.max(cx - 1, 0); x <= cx + 1; x++)
            for (int y = Math.max(cy - 1, 0); y <= cy + 1; y++)
                if (mines[x][y]) longPress(x, y, 150);
        // Tapping an opened number whose mines are all flagged opens the other neighbours, and the
        // flags stay MARKED.
        tap(cx, cy);
        for (int x = Math.max(cx - 1, 0); x <= cx + 1; x++)
            for (int y = Math.max(cy - 1, 0); y <= cy + 1; y++)
                assertTrue(mines[x][y] ? board().content(x, y) == Board.MARKED : board().content(x, y) >= 0);
    }

    /**
     * Counts the 3 by 3 block, centre included, with no bounds checks, so callers keep the cell at
     * least one cell from every edge.
     */
    private static int around(boolean[][] mines, int cx, int cy) {
        int n = 0;
        for (int x = cx - 1; x <= cx + 1; x++)
            for (int y = cy - 1; y <= cy + 1; y++)
                if (mines[x][y]) n++;
        return n;
    }

    @Test
    @Config(instrumentedPackages = VIEW)
    public void theGameSurvivesRecreation() throws Exception {
        launch();
        // 12 by 14 with 20 mines and one flag gives a counter of 19; after 1.1 s and recreation
        // the same Board returns with its flag, and another 1.1 s brings the timer to 2, so time
        // kept running.
        custom("12", "14", "20");
        longPress(0, 0, 400);
        Board game = board();
        hold(1100);
        controller.recreate();
        home = controller.get();
        idle();

        assertSame(game, board());
        assertEquals(19, counter(R.id.mines));
        assertEquals(Board.MARKED, board().content(0, 0));
        hold(1100);
        assertEquals(2, counter(R.id.timer));
        home.findViewById(R.id.faceButton).performClick();
        idle();
        assertSize(12, 14, 20);
    }

    @Test
    @Config(instrumentedPackages = VIEW)
    public void theTimerEndsTheGameAt999Seconds() {
        // With sound off, one press then 1 000 000 ms stops the timer at 999 with the clock face;
        // taps are ignored from then on, even after recreation.
        prefs().edit().putBoolean("sound", false).commit();
        launch();
        longPress(0, 0, 400);
        hold(1_000_000);
        assertEquals(999, counter(R.id.timer));
        assertEquals(FacesButton.Faces.CLOCK, face());
        tap(0, 1);
        assertEquals(Board.UNKNOWN, board().content(0, 1));
        controller.recreate();
        home = controller.get();
        idle();
        tap(0, 1);
        assertEquals(Board.UNKNOWN, board().content(0, 1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void draggingShowsTheZoomWindowWhenEnabled() {
        launch();
        // With zoom on, a drag changes the drawn board; once enable_zoom is off and the view is
        // laid out again, the same drag leaves it unchanged.
        assertTrue(drag());
        prefs().edit().putBoolean("enable_zoom", false).commit();
        view().requestLayout();
        idle();
        assertFalse(drag());
    }

    /** Drags a finger over the board; true when the board's picture changed under it. */
    private boolean drag() {
        // The picture is compared after the moves and before the lift, while the finger is still
        // down.
        Bitmap before = picture();
        touch(MotionEvent.ACTION_DOWN, 2, 2);
        touch(MotionEvent.ACTION_MOVE, 2, 2);
        touch(MotionEvent.ACTION_MOVE, 3, 3);
        idle();
        boolean changed = !before.sameAs(picture());
        touch(MotionEvent.ACTION_UP, 3, 3);
        idle();
        return changed;
    }

    private Bitmap picture() {
        Bitmap bitmap = Bitmap.createBitmap(view().getWidth(), view().getHeight(), Bitmap.Config.ARGB_8888);
        view().draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Drags from one cell to another and lifts: the zoom window drawn there stays for the next touch. */
    private RectF zoomOver(int fromCol, int fromRow, int col, int row) throws Exception {
        touch(MotionEvent.ACTION_DOWN, fromCol, fromRow);
        touch(MotionEvent.ACTION_MOVE, fromCol, fromRow);
        touch(MotionEvent.ACTION_MOVE, col, row);
        // Drawing here lays out the zoom window, whose rectangle is read by reflection after the
        // lift.
        picture();
        touch(MotionEvent.ACTION_UP, col, row);
        idle();
        Field window = MineView.class.getDeclaredField("nestingRect");
        window.setAccessible(true);
        return (RectF) window.get(view());
    }

    @Test
    @Config(instrumentedPackages = VIEW)
    public void touchesOnTheEdgesOfTheZoomWindowReachTheirCellAndTheLeftBorderNone() throws Exception {
        launch();
        // on the window's backing, beside its last cell: (9, 9)
        RectF window = zoomOver(8, 8, 9, 9);
        pressAt(window.right - 3, window.bottom - 3, 400);
        assertEquals(Board.MARKED, board().content(9, 9));

        // inside the right edge of the zoomed (8, 9), fourth of columns 5 to 9
        window = zoomOver(8, 8, 9, 9);
        // The formula takes a 10 px margin on each side and 5 equal columns: width 220 gives left
        // + 10 + 160 = left + 170, the fourth column's right edge, minus 2 px.
        pressAt(window.left + 10 + 4 * (window.width() - 20) / 5 - 2, window.bottom - 12, 0);
        assertTrue(board().content(8, 9) >= 0);

        // a board under 5 cells wide: the window's first cell is column 0
        custom("3", "3", "1");
        window = zoomOver(0, 0, 1, 1);
        pressAt(window.left + 12, window.top + 12, 0);
        assertTrue(board().content(0, 0) >= 0);

        custom("30", "30", "90");
        // (2, 4) lies on the left border of a 30 by 30 board, so the press opens nothing and the
        // game does not start.
        pressAt(2, 4, 0);
        assertFalse(board().isStarted());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void spritesAreScaledFromTheirArtWhenTheBoardChangesSize() {
        launch();
        menu(R.id.expert);
        menu(R.id.noob);
        // MINE_DRAWABLES is static; after two size changes, entry 1 must equal the open1 art
        // scaled without filtering, which shows it was scaled from the art and not from an earlier
        // copy.
        Bitmap one = MineView.MINE_DRAWABLES.get(1);
        Bitmap art = BitmapFactory.decodeResource(home.getResources(), R.drawable.open1);
        assertTrue(Bitmap.createScaledBitmap(art, one.getWidth(), one.getHeight(), false).sameAs(one));
    }

    @Test
    public void difficultyMenuGivesItsBoardAndIsKeptForTheNextStart() {
        launch();
        int[] items = {R.id.noob, R.id.beginner, R.id.intermediate, R.id.expert};
        // Boards are square, so each row gives the side and the mines; after destroy, a new launch
        // comes back on the last choice, Expert.
        int[][] sizes = {{10, 8}, {10, 15}, {16, 40}, {24, 99}};
        for (int i = 0; i < 4; i++) {
            menu(items[i]);
            assertSize(sizes[i][0], sizes[i][0], sizes[i][1]);
        }
        controller.pause().stop().destroy();
        launch();
        assertSize(24, 24, 99);
    }

    private void custom(String w, String h, String m) {
        menu(R.id.custom);
        MaterialDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.width)).setText(w);
        ((EditText) dialog.findViewById(R.id.height)).setText(h);
        ((EditText) dialog.findViewById(R.id.mines)).setText(m);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private String field(int id) {
        return ((EditText) dialog().findViewById(id)).getText().toString();
    }

    @Test
    public void customDialogStartsTheBoardAndIsPrefilledWithTheLastOne() {
        launch();
        menu(R.id.custom);
        assertEquals("10 10 8", field(R.id.width) + " " + field(R.id.height) + " " + field(R.id.mines));
        dialog().dismiss();
        custom("12", "14", "20");
        assertSize(12, 14, 20);
        menu(R.id.custom);
        assertEquals("12 14 20", field(R.id.width) + " " + field(R.id.height) + " " + field(R.id.mines));
    }

    @Test
    public void customBoardIsClampedRaisedToItsFloorOrRejected() {
        launch();
        // Sizes are capped at 30 and mines at 90; 21 by 20 raises 1 mine to 33, 17 by 16 raises it
        // to 10, and 16 by 16 keeps 1. Empty, non-numeric, too-small, zero or excess input shows a
        // toast and leaves the board and the custom mode unchanged.
        custom("40", "35", "5");
        assertSize(30, 30, 90);
        custom("21", "20", "1");
        assertSize(21, 20, 33);
        custom("17", "16", "1");
        assertSize(17, 16, 10);
        custom("16", "16", "1");
        assertSize(16, 16, 1);

        Board kept = board();
        String[][] bad = {{"", "10", "5"}, {"10", "x", "5"}, {"2", "2", "4"}, {"10", "10", "0"}, {"10", "10", "82"}};
        for (String[] input : bad) {
            ShadowToast.reset();
            custom(input[0], input[1], input[2]);
            assertEquals("Invalid custom board", ShadowToast.getTextOfLatestToast());
            assertSame(kept, board());
            assertEquals("16x16/1", Mode.CUSTOM.x + "x" + Mode.CUSTOM.y + "/" + Mode.CUSTOM.mines);
        }
    }

    @Test
    public void bestTimesDialogShowsTheFourTimesAndResetsThem() {
        launch();
        // Unset levels show 999, and the negative button stores 999 for every level.
        prefs().edit().putInt("noob_best_time", 42).putInt("expert_best_time", 300).commit();
        menu(R.id.best);
        MaterialDialog dialog = dialog();
        int[] ids = {R.id.noobVal, R.id.beginnerVal, R.id.intermediateVal, R.id.expertVal};
        String[] shown = {"42 seconds", "999 seconds", "999 seconds", "300 seconds"};
        for (int i = 0; i < 4; i++)
            assertEquals(shown[i], ((TextView) dialog.findViewById(ids[i])).getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        for (String key : new String[] {"noob_best_time", "expert_best_time"})
            assertEquals(999, prefs().getInt(key, 0));
    }

    @Test
    public void helpShowsTheHowToHtmlInAWebView() {
        launch();
        menu(R.id.help);
        LinearLayout content = (LinearLayout) dialog().findViewById(R.id.content_layout);
        // The WebView is the content layout's last child; its HTML comes from the shadow's last
        // loadDataWithBaseURL call.
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<h3>Goal</h3>"));
        assertEquals("text/html", shadowOf(web).getLastLoadDataWithBaseURL().mimeType);
    }

    @Test
    public void screenIsKeptOnPerPreference() {
        launch();
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The screen is kept on by default; turning prevent_sleeping off takes effect at the next
        // resume.
        assertTrue((home.getWindow().getAttributes().flags & keepOn) != 0);
        prefs().edit().putBoolean("prevent_sleeping", false).commit();
        controller.pause().resume();
        assertEquals(0, home.getWindow().getAttributes().flags & keepOn);
    }
}
