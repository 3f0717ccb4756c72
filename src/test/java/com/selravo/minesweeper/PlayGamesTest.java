/*
 * Robolectric tests that drive the home screen's sign-in bar, side drawer, mine grid and score
 * callbacks, then check what the Games achievement and leaderboard API holds afterwards. Each test
 * launches HomeActivity after AppHost.prepare() and idles the main looper after every action, so
 * work posted by clicks finishes before the asserts run. Sign-in only succeeds once an account is
 * in the shadow AccountManager. Progress made while signed out goes into an AccomplishmentsOutbox
 * file under the app's files dir. A later sign-in pushes that progress and then rewrites the file
 * in its cleared form.
 */
package com.selravo.minesweeper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.games.Games;
import com.selravo.minesweeper.activities.CrossPromoActivity;
import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.model.Board;
import com.selravo.minesweeper.model.Mode;
import com.selravo.minesweeper.scores.AccomplishmentsOutbox;
import com.selravo.minesweeper.view.CounterView;
import com.selravo.minesweeper.view.MineView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {

    /**
     * Application used for strings, the shadow AccountManager and the files dir that the outbox
     * lives in.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of any activity launch.
        AppHost.prepare();
    }

    private HomeActivity launch() {
        // setup() takes the activity through create, start and resume. The idle that follows runs
        // whatever those steps posted.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private void addAccount() {
        // Uses the "com.google" account type. Until this is added, a tap on sign-in leaves the bar
        // signed out.
        shadowOf(AccountManager.get(app)).addAccount(new Account("p@gmail.com", "com.google"));
    }

    private void click(HomeActivity activity, int id) {
        View view = activity.findViewById(id);
        // the sign-in button is a frame around the button the user taps
        if (view instanceof ViewGroup) view = ((ViewGroup) view).getChildAt(0);
        // Idling after the click lets any sign-in or sign-out work posted by the handler finish
        // before the caller asserts.
        view.performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Signed out: the why message and the sign-in button; signed in: the message and the sign-out button. */
    private void assertBar(HomeActivity activity, String message, boolean signedIn) {
        assertEquals(message, ((TextView) activity.findViewById(R.id.sign_msg)).getText().toString());
        // The sign-in button is only required to be not VISIBLE, so GONE and INVISIBLE both pass
        // as signed in.
        assertEquals(signedIn, activity.findViewById(R.id.sign_out_button).getVisibility() == View.VISIBLE);
        assertEquals(signedIn, activity.findViewById(R.id.sign_in_button).getVisibility() != View.VISIBLE);
    }

    private String s(int id) {
        return app.getString(id);
    }

    private void tap(MineView view, int x, int y, int rows) {
        // Cell size is the view width minus padding and border on both sides, divided by the
        // column count. For example, with width 500, padding 10 and border 5 over 10 columns, each
        // block is 47.
        float block = (view.getWidth() - 2 * MineView.PADDING_GRID - 2 * MineView.BORDER_THICK) / (float) rows;
        // Horizontally the tap lands mid-cell after the left offset (x=0 gives 15 + 23.5 = 38.5).
        // Vertically it uses the block truncated to whole pixels with no top offset.
        float px = MineView.PADDING_GRID + MineView.BORDER_THICK + (x + 0.5f) * block, py = (y + 0.5f) * (int) block;
        // A down/up pair at one point, both with event time zero, is read by the view as a single
        // tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
    }

    @Test
    public void signInBarSignsInTheDeviceAccountAndOut() {
        HomeActivity activity = launch();
        String why = s(R.string.sign_in_why);
        assertBar(activity, why, false);

        // With no account on the device, the tap leaves the bar unchanged.
        click(activity, R.id.sign_in_button);
        assertBar(activity, why, false);

        addAccount();
        click(activity, R.id.sign_in_button);
        String name = s(R.string.user_as) + " p@gmail.com";
        // The signed-in text is the template with its #username# placeholder swapped for the "user
        // as" label plus the account name.
        assertBar(activity, s(R.string.you_are_signed_in).replace("#username#", name), true);
        // A plain sign-in with nothing queued must not show the upload toast.
        assertFalse(ShadowToast.showedToast(s(R.string.your_progress_will_be_uploaded)));

        click(activity, R.id.sign_out_button);
        assertBar(activity, why, false);
    }

    @Test
    public void aPlayerNameIsShownAsItIsWrittenEvenWithDollarsOrBackslashes() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("Jo $1 \\o/", "com.google"));
        HomeActivity activity = launch();
        click(activity, R.id.sign_in_button);
        String name = s(R.string.user_as) + " Jo $1 \\o/";
        // String.replace inserts the name literally. With replaceAll, "$1" and the backslash would
        // be read as group and escape syntax.
        assertBar(activity, s(R.string.you_are_signed_in).replace("#username#", name), true);
    }

    @Test
    public void signedInPlayerIsSignedInOnNextStartUnlessPlayGamesIsOff() {
        addAccount();
        // The first launch signs in, so the next launch starts signed in.
        click(launch(), R.id.sign_in_button);
        // progress saved while away is pushed by the sign-in on start
        AccomplishmentsOutbox saved = new AccomplishmentsOutbox(s(R.string.app_code));
        // The flag written here is pushed by the automatic sign-in, and the assert below expects
        // it as the question achievement.
        saved.aboutAchievement = true;
        saved.saveLocal(app);
        assertEquals(View.VISIBLE, launch().findViewById(R.id.sign_out_button).getVisibility());
        assertTrue(Games.Achievements.isUnlocked(s(R.string.achievement_question)));

        // commit() writes synchronously, so the next launch already sees Play Games switched off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_play_games", false).commit();
        assertEquals(View.VISIBLE, launch().findViewById(R.id.sign_in_button).getVisibility());
    }

    @Test
    public void signedOutWinIsQueuedSavedAndPushedOnSignIn() throws Exception {
        // The controller is kept so this activity can be torn down before a fresh launch reads the
        // saved outbox.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        MineView mineView = controller.get().findViewById(R.id.mineView);
        Board board = mineView.getBoard();
        // The first tap opens the top-left cell. The mine layout is only read after this tap.
        tap(mineView, 0, 0, board.getWidth());
        // Twelve seconds of looper time pass so the timer counter moves before the win.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(12));
        // Reads the private mines array, indexed [x][y], so that only safe cells get tapped.
        Field minesField = Board.class.getDeclaredField("mines");
        minesField.setAccessible(true);
        boolean[][] mines = (boolean[][]) minesField.get(board);
        for (int x = 0; x < board.getWidth(); x++) {
            for (int y = 0; y < board.getHeight(); y++) {
                // Cells already opened by an earlier cascade are no longer UNKNOWN and are
                // skipped.
                if (!mines[x][y] && board.content(x, y) == Board.UNKNOWN) tap(mineView, x, y, board.getWidth());
            }
        }
        shadowOf(getMainLooper()).idle();
        assertTrue(mineView.isDone());
        // The counter at the win is the value the NOOB leaderboard must later receive, rather than
        // the 15 entered below.
        long time = ((CounterView) controller.get().findViewById(R.id.timer)).getCounter();
        assertTrue(ShadowToast.showedToast(s(R.string.achievement) + ": " + s(R.string.achievement_noob_toast_text)));
        int toasts = ShadowToast.shownToastCount();
        controller.get().onEnteredScore(Mode.NOOB, 15);
        // Entering a score while signed out must not add a toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
        controller.pause().stop().destroy();

        addAccount();
        HomeActivity next = launch();
        click(next, R.id.sign_in_button);
        // Signing in pushes the queued win: the noob unlock, the step counts, the timer score, and
        // then the upload toast.
        assertTrue(Games.Achievements.isUnlocked(s(R.string.achievement_noob)));
        assertEquals(2, Games.Achievements.getSteps(s(R.string.achievement_studious)));
        assertEquals(1, Games.Achievements.getSteps(s(R.string.achievement_student)));
        assertEquals(Long.valueOf(time), Games.Leaderboards.getBestScore(s(R.string.leaderboard_noob)));
        assertEquals(s(R.string.your_progress_will_be_uploaded), ShadowToast.getTextOfLatestToast());

        // Once signed in, a score goes straight through: it unlocks warrior, posts 100 and raises
        // studious from 2 to 3.
        next.onEnteredScore(Mode.EXPERT, 100);
        assertTrue(Games.Achievements.isUnlocked(s(R.string.achievement_warrior)));
        assertEquals(Long.valueOf(100), Games.Leaderboards.getBestScore(s(R.string.leaderboard_expert)));
        assertEquals(3, Games.Achievements.getSteps(s(R.string.achievement_studious)));
    }

    @Test
    public void drawerRowsSignedOutThenSignedIn() {
        HomeActivity activity = launch();
        ListView list = activity.findViewById(R.id.left_drawer);
        // While signed out, the leaderboard and achievement rows open a dialog explaining they are
        // unavailable.
        assertEquals(s(R.string.leaderboards_not_available), dialogAfterRow(list, 0).getContentView().getText().toString());
        assertEquals(s(R.string.achievements_not_available), dialogAfterRow(list, 1).getContentView().getText().toString());
        row(list, 2);
        assertEquals(CrossPromoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(s(R.string.about), dialogAfterRow(list, 3).getTitleView().getText().toString());
        // Opening the about dialog while signed out earns the question achievement, shown as a
        // toast.
        assertEquals(s(R.string.achievement) + ": " + s(R.string.achievement_question_toast_text), ShadowToast.getTextOfLatestToast());

        addAccount();
        click(activity, R.id.sign_in_button);
        // The question achievement earned before sign-in is pushed by the sign-in.
        assertTrue(Games.Achievements.isUnlocked(s(R.string.achievement_question)));
        row(list, 0);
        // Once signed in, the same rows start the Play Games viewer intents.
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", shadowOf(activity).getNextStartedActivity().getAction());
        row(list, 1);
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    private void row(ListView list, int position) {
        // Builds a fresh row view and clicks it, passing the position as the item id as well.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    private MaterialDialog dialogAfterRow(ListView list, int position) {
        row(list, position);
        // Expects the row to have opened a MaterialDialog; any other dialog type fails the cast.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void onlyNonCustomGamesCountAsPlayedAndLossesCountInEveryMode() {
        addAccount();
        HomeActivity activity = launch();
        click(activity, R.id.sign_in_button);
        activity.onPlayed(Mode.CUSTOM);
        activity.onEnteredScore(Mode.CUSTOM, 5);
        activity.onLose(Mode.CUSTOM);
        // CUSTOM games step neither played-count achievement, but the loss still steps knockout.
        assertEquals(0, Games.Achievements.getSteps(s(R.string.achievement_student)));
        assertEquals(0, Games.Achievements.getSteps(s(R.string.achievement_studious)));
        assertEquals(1, Games.Achievements.getSteps(s(R.string.achievement_knockout)));

        activity.onPlayed(Mode.EXPERT);
        activity.onLose(Mode.EXPERT);
        // An EXPERT game steps student once and rocker once, and its loss takes knockout to 2.
        assertEquals(1, Games.Achievements.getSteps(s(R.string.achievement_student)));
        assertEquals(1, Games.Achievements.getSteps(s(R.string.achievement_rocker)));
        assertEquals(2, Games.Achievements.getSteps(s(R.string.achievement_knockout)));
    }

    @Test
    public void pushSendsEachQueuedItemOnceAndSkipsTimesOf10000() throws Exception {
        File file = new File(new File(app.getFilesDir(), AccomplishmentsOutbox.DIR), AccomplishmentsOutbox.FILENAME);
        file.getParentFile().mkdirs();
        // Hand-written outbox: the app code, fourteen true flags, four times (10000, 20, 50, 120)
        // ending in "_", then a student step entry keyed by its resource id.
        Files.write(file.toPath(), ("minesweeper" + ";true".repeat(14) + ";10000;20;50;120_"
                + R.string.achievement_student + "=3;").getBytes());
        addAccount();
        HomeActivity activity = launch();
        click(activity, R.id.sign_in_button);

        int[] unlocks = {R.string.achievement_noob, R.string.achievement_beginner, R.string.achievement_intermediate,
                R.string.achievement_expert, R.string.achievement_slow, R.string.achievement_warrior,
                R.string.achievement_fast, R.string.achievement_cowboy, R.string.achievement_zorro,
                R.string.achievement_gold_man, R.string.achievement_question, R.string.achievement_robin,
                R.string.achievement_crazy, R.string.achievement_gladiator};
        for (int id : unlocks) assertTrue(s(id), Games.Achievements.isUnlocked(s(id)));
        assertEquals(3, Games.Achievements.getSteps(s(R.string.achievement_student)));
        // The 10000 time is not posted, while 20, 50 and 120 reach the beginner, intermediate and
        // expert boards.
        assertNull(Games.Leaderboards.getBestScore(s(R.string.leaderboard_noob)));
        assertEquals(Long.valueOf(20), Games.Leaderboards.getBestScore(s(R.string.leaderboard_beginner)));
        assertEquals(Long.valueOf(50), Games.Leaderboards.getBestScore(s(R.string.leaderboard_intermediate)));
        assertEquals(Long.valueOf(120), Games.Leaderboards.getBestScore(s(R.string.leaderboard_expert)));
        assertEquals(s(R.string.your_progress_will_be_uploaded), ShadowToast.getTextOfLatestToast());

        activity.onLose(Mode.NOOB);
        // The step entry was sent once, so a later loss leaves student at 3 and only steps
        // knockout.
        assertEquals(3, Games.Achievements.getSteps(s(R.string.achievement_student)));
        assertEquals(1, Games.Achievements.getSteps(s(R.string.achievement_knockout)));
        // After the push the file is rewritten with all flags false, every time 10000 and no step
        // entries.
        assertEquals("minesweeper" + ";false".repeat(14) + ";10000".repeat(4) + "_",
                new String(Files.readAllBytes(file.toPath())));
    }
}
