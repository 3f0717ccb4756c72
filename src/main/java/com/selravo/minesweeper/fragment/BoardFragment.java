/*
 * Runs one Minesweeper game screen: it builds a Board for the current Mode and hands it to the
 * MineView. It keeps the mine counter, face button and seconds counter in step as MineView calls
 * back into win, lose, startTimer and the counter and face methods. The fragment is retained, so
 * board, mode and accumulated time survive when onCreateView rebuilds and reattaches the views.
 * The timer is a Handler task that adds the time since the last start to the seconds saved by
 * stopTimer, plays a tick and ends the game at 999. Results go to the Listener, and the "sound"
 * preference is tracked live.
 */
package com.selravo.minesweeper.fragment;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.selravo.minesweeper.R;
import com.selravo.minesweeper.activities.HomeActivity;
import com.selravo.minesweeper.ads.AdsEngine;
import com.selravo.minesweeper.ads.BannerAdContainerView;
import com.selravo.minesweeper.analytics.Analytics;
import com.selravo.minesweeper.model.Board;
import com.selravo.minesweeper.model.Mode;
import com.selravo.minesweeper.util.Util;
import com.selravo.minesweeper.view.CounterView;
import com.selravo.minesweeper.view.FacesButton;
import com.selravo.minesweeper.view.MineView;

public class BoardFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Receives game events; it must be set through setListener before any game event, since calls
     * on it are not null-checked.
     */
    public interface Listener {
        void onPlayed(Mode mode);

        void onEnteredScore(Mode mode, int time);

        void onLose(Mode mode);
    }

    private boolean sound;

    private MediaPlayer mPlayer;

    private FacesButton facesButton;

    private MineView mineView;

    private CounterView timer;

    private CounterView minesCv;

    private Mode mode;

    private Board board;

    private Listener listener;

    private FacesButton.Faces faces;

    /**
     * True once the timer has been started for the current game; onResume uses it to decide
     * whether to restart counting.
     */
    private boolean started = false;

    /**
     * Seconds already counted before the latest startTimer; stopTimer saves the displayed counter
     * here and the timer task adds new elapsed time to it.
     */
    private int initTime = 0;

    private Handler mHandler = new Handler();

    /**
     * Uptime in milliseconds at the latest startTimer.
     */
    private long mStartTime = -1;

    private BannerAdContainerView bannerAdContainerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and with it the board, mode and saved time, across configuration
        // changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.board, container, false);

        bannerAdContainerView = view.findViewById(R.id.banner_container);
        if (bannerAdContainerView != null) {
            if (AdsEngine.canShowAds(getContext())) {
                bannerAdContainerView.setVisibility(View.VISIBLE);
                // The callback passed to the banner asks the host to remove ads, but only when the
                // host is a HomeActivity.
                bannerAdContainerView.setup(bannerContainerView -> {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof HomeActivity) {
                        ((HomeActivity) activity).removeAds();
                    }
                });
            } else {
                bannerAdContainerView.setVisibility(View.GONE);
            }
        }

        // Views must be found before the MineView is given this fragment and before startGame
        // writes to them.
        setupViews(view);

        mineView.setBoardFragment(this);

        setupPrefs();

        // setupPrefs ran first, so mode is not null here on first creation.
        startGame(mode);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in setupPrefs so the listener does not outlive the fragment.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    private void setupPrefs() {
        // Listen for preference changes (e.g. sound)
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.registerOnSharedPreferenceChangeListener(this);

        mode = mode != null ? mode : Util.defaultMode(getActivity()); // kept when the view is recreated

        sound = Util.getPreferenceValue("sound", true, getActivity());
    }

    private void setupViews(View view) {
        minesCv = view.findViewById(R.id.mines);

        timer = view.findViewById(R.id.timer);

        mineView = view.findViewById(R.id.mineView);

        // The face is read from the previous button, if any, before the field is replaced, so a
        // recreated view keeps the same face.
        faces = FacesButton.Faces.SMILE;
        if (facesButton != null) {
            faces = facesButton.getFaces();
        }

        facesButton = view.findViewById(R.id.faceButton);
        facesButton.setOnClickListener(clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (bannerAdContainerView != null) {
            bannerAdContainerView.onResume();
        }

        // Counting resumes only for a game in progress; startTimer resets the start time, so the
        // paused interval is not counted.
        if (started && !mineView.isDone()) {
            startTimer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.stop(mPlayer);
        // stopTimer saves the shown seconds into initTime, so a later startTimer continues from
        // there.
        stopTimer();
    }

    public void onStartGame() {
        listener.onPlayed(mode);
    }

    public void win() {
        if (sound) {
            mPlayer = MediaPlayer.create(getActivity(), R.raw.win);
            mPlayer.setOnCompletionListener(soundListener);
            Util.play(mPlayer);
        }

        minesCv.setCounter(0);
        facesButton.setFacewin();
        // stopTimer runs before the listener call so that initTime holds the final displayed time,
        // which is reported as the score.
        stopTimer();
        listener.onEnteredScore(mode, initTime);
    }

    public void lose() {
        if (sound) {
            mPlayer = MediaPlayer.create(getActivity(), R.raw.lose);
            mPlayer.setOnCompletionListener(soundListener);
            Util.play(mPlayer);
        }

        facesButton.setFacedead();
        stopTimer();
        listener.onLose(mode);
    }

    public void pauseTimer() {
    }

    /**
     * Called by the timer task at 999 seconds; it ends play on both the view and the board, shows
     * the clock face and reports a loss.
     */
    public void timeExceeded() {
        mineView.done();
        board.setDone(true);
        facesButton.setFaceclock();
        mHandler.removeCallbacks(mUpdateTimeTask);
        listener.onLose(mode);
    }

    public void startGame(Mode mode) {
        // A retained board is reused when the view is recreated, so the game in progress
        // continues; a new Board is made only when none exists.
        if (board == null) {
            this.board = new Board(mode);
        }

        // Shows the mines still unmarked; e.g. 10 mines with 3 marked shows 7.
        minesCv.setCounter(board.getMines() - board.getMarked());
        timer.setCounter(initTime);

        mineView.init();
        mineView.setBoard(board);

        facesButton.setFaces(faces);
    }

    /**
     * Starts a fresh game in the given mode: it stops any playing sound, clears the timer state
     * and replaces the board, then the timer waits for the next startTimer.
     */
    public void newGame(Mode mode) {
        this.mode = mode;
        if (sound) {
            Util.stop(mPlayer);
            mPlayer = MediaPlayer.create(getActivity(), R.raw.start);
            mPlayer.setOnCompletionListener(soundListener);
            Util.play(mPlayer);
        }

        stopTimer();
        started = false;
        initTime = 0;
        timer.setCounter(0);
        facesButton.setFacesmile();

        mineView.setBoardFragment(BoardFragment.this);

        this.board = new Board(mode);

        minesCv.setCounter(board.getMines());

        mineView.setBoard(board);
        mineView.init();
        mineView.requestLayout();
        mineView.invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Negative counts, such as more flags than mines, are shown as zero.
     */
    public void setCounter(int count) {
        if (count < 0) {
            count = 0;
        }

        this.minesCv.setCounter(count);
    }

    public void incCounter() {
        minesCv.incCounter();
    }

    public void decCounter() {
        minesCv.decCounter();
    }

    public void setFaceooh() {
        facesButton.setFaceooh();
    }

    public void setFacesmile() {
        facesButton.setFacesmile();
    }

    /**
     * Start counting timer
     */
    public void startTimer() {
        started = true;
        // Elapsed time is measured from here, while initTime carries the seconds already counted.
        mStartTime = SystemClock.uptimeMillis();
        // Removing first keeps a single pending tick even if startTimer is called repeatedly.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Stop counting timer
     */
    public void stopTimer() {
        // Reads the displayed value rather than computing elapsed time, so only whole seconds
        // already shown are saved.
        initTime = timer.getCounter();
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    // Runnable task for timer
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Example: initTime 12 and 3500 ms since the start give 3 + 12 = 15.
            final int time = (int) ((SystemClock.uptimeMillis() - mStartTime) / 1000);
            final int newTime = time + initTime;
            if (sound) {
                // A tick plays only when the shown second changes, because the task runs about
                // twice a second.
                if (newTime != timer.getCounter()) {
                    mPlayer = MediaPlayer.create(getActivity(), R.raw.time);
                    mPlayer.setOnCompletionListener(soundListener);
                    Util.play(mPlayer);
                }
            }

            timer.setCounter(newTime);
            if (newTime >= 999) {
                timeExceeded();
            } else {
                // Reposts itself about every half second so that each new second appears promptly;
                // at 999 it stops reposting.
                mHandler.postAtTime(this,
                        SystemClock.uptimeMillis() + 500);
            }
        }
    };

    private MediaPlayer.OnCompletionListener soundListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Releases each sound player once its clip ends.
            Util.stop(mp);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.startNewGame();
            // Restarts in the current mode, with analytics notified before and the ads engine
            // after.
            newGame(mode);
            AdsEngine.startNewGame();
        }
    };

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("sound".equals(key)) {
            Boolean soundValue = Util.getPreferenceValue("sound", true, getActivity());
            // Boolean.TRUE.equals turns anything other than true into false.
            sound = Boolean.TRUE.equals(soundValue);
        }
    }

    // region Billing and IAP

    /**
     * Hides the banner when ads can no longer be shown.
     */
    public void purchasesUpdated() {
        // Returns early when the fragment is not attached, since there is then no context to check
        // ads against.
        if (!isAdded()) {
            return;
        }

        if (!AdsEngine.canShowAds(getContext())) {
            AdsEngine.disableAds();
            if (bannerAdContainerView != null) {
                bannerAdContainerView.setVisibility(View.GONE);
            }
        }
    }

    // endregion Billing and IAP

}
