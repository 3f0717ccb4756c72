/*
 * Hosts the minesweeper board and a navigation drawer, connects to Google Play Games services
 * through GameHelper, and turns game events from BoardFragment into pending accomplishments. Wins,
 * plays and losses reported by the fragment update an AccomplishmentsOutbox: unlock flags,
 * counters and best times. pushAccomplishments then either sends them to Play Games and resets
 * them, or, when not signed in, leaves them queued and shows local toasts. The outbox is loaded in
 * onResume, saved in onStop and after each push, and handed to PreferencesActivity. Menu items
 * pick a difficulty or open the best-times, custom-board and help dialogs.
 */
package com.selravo.minesweeper.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.example.games.basegameutils.GameHelper;
import com.selravo.minesweeper.R;
import com.selravo.minesweeper.ads.AdsEngine;
import com.selravo.minesweeper.analytics.Analytics;
import com.selravo.minesweeper.fragment.BoardFragment;
import com.selravo.minesweeper.model.Mode;
import com.selravo.minesweeper.scores.AccomplishmentsOutbox;
import com.selravo.minesweeper.util.AppRater;
import com.selravo.minesweeper.util.InfosWrapper;
import com.selravo.minesweeper.util.IvoryHelper;
import com.selravo.minesweeper.util.Util;
import com.selravo.minesweeper.util.UtilInfos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Acts as the GameHelper listener for sign-in results and as the BoardFragment listener for game
 * events. Billing callbacks come from BillingActivity.
 */
public class HomeActivity extends BillingActivity
        implements GameHelper.GameHelperListener,
        BoardFragment.Listener {

    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private ArrayList<String> drawerElts;
    private ArrayAdapter arrayAdapter;
    private ActionBarDrawerToggle drawerToggle;
    private View signInBar;
    private SignInButton signInBtn;
    private Button signOutBtn;
    private TextView signMsg;
    private LinearLayout contentLayout;
    private WebView webView;

    /**
     * Controls updateUi: true shows the sign-in button and explanation, false shows the sign-out
     * button and the signed-in message. It is true until a sign-in succeeds, and set back to true
     * on failure or sign-out.
     */
    private boolean showSignIn = true;

    /**
     * Written only by the drawer toggle callbacks in onCreate and exposed through isDrawerOpened.
     */
    private boolean drawerOpened = false;

	/**
	 * Default value of mRequestedClients, passed to GameHelper when it is created.
	 */
	public static final int CLIENT_GAMES = 1;

    /**
     * Both titles are set to the activity title in onCreate and shown in the action bar when the
     * drawer closes or opens.
     */
    private CharSequence title;
    private CharSequence drawerTitle;

	/**
	 * Pending achievements and scores. Created in onCreate, reloaded in onResume, saved in onStop
	 * and after each successful push.
	 */
	private AccomplishmentsOutbox outbox;
	/**
	 * Holds the string ids of local achievement toasts already shown, so each toast appears only
	 * once until a successful push clears it. Being static, it survives recreation of the
	 * activity.
	 */
	private static SparseBooleanArray DISPLAYED_LOCAL_ACHVTS = new SparseBooleanArray();

	// Request code for the achievements and leaderboards screens; the result is not used
	private final int RC_UNUSED = 5001;

	protected final boolean ENABLE_DEBUG = true;
	protected final String TAG = "Demineur";

	public boolean isDrawerOpened() {
		return drawerOpened;
	}
	
	// Client used to interact with Google APIs.
	protected GameHelper mHelper;

	// app requested clients
	protected int mRequestedClients = CLIENT_GAMES;

	// Set to true to get debugging output in logcat
	protected String mDebugTag = "HomeActivity";
	/**
	 * Only read when getGameHelper first creates the helper; later changes must go through
	 * enableDebugLog to reach an existing helper.
	 */
	protected boolean mDebugLog = false;

	/**
	 * Android creates activities through this no-argument constructor.
	 */
	public HomeActivity() {
		super();
	}

	/**
	 * The requested clients only matter if they are set before the first getGameHelper call,
	 * because the helper is created once with the value current at that moment.
	 */
	public HomeActivity(int requestedClients) {
		this();
		setRequestedClients(requestedClients);
	}

	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	/**
	 * Creates the helper lazily on first use with mRequestedClients and mDebugLog, then returns
	 * the same instance. Other methods such as isSignedIn and signOut read mHelper directly and
	 * rely on onCreate having already called this.
	 */
	public GameHelper getGameHelper() {
		if (mHelper == null) {
			mHelper = new GameHelper(this, mRequestedClients);
			mHelper.enableDebugLog(mDebugLog);
		}
		return mHelper;
	}

	/**
	 * The order matters: the theme must be set before super.onCreate and setContentView so the
	 * layout inflates with it. The helper is set up with this activity as its listener before
	 * anything can sign in. The sign-in views are assigned before updateUi reads them. The drawer
	 * toggle created here is needed later by onPostCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Minesweeper);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getGameHelper().setup(this);


		// A chained assignment: both titles start equal, so opening or closing the drawer shows
		// the same text until one of them is changed.
		title = drawerTitle = getTitle();
        // The drawer_elts array order defines the positions that DrawerItemClickListener switches
        // on.
        drawerElts = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.drawer_elts)));
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        
        // set a custom shadow that overlays the main content when the drawer opens
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        arrayAdapter = new ArrayAdapter<>(this, R.layout.drawer_list_item, drawerElts);
        
        // set up the drawer's list view with items and click listener
        drawerList.setAdapter(arrayAdapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());

		// set up the sign in bar
		signInBar = findViewById(R.id.sign_in_bar);

		signInBtn = findViewById(R.id.sign_in_button);
		signInBtn.setOnClickListener(clickListener);

		signOutBtn = findViewById(R.id.sign_out_button);
		signOutBtn.setOnClickListener(clickListener);

		signMsg = findViewById(R.id.sign_msg);

		// showSignIn is still true here, so the bar starts with the sign-in explanation and
		// button.
		updateUi();

		// initialize the outbox
		outbox = new AccomplishmentsOutbox(getString(R.string.app_code));
        
        // Enabling the home button is what lets android.R.id.home reach onOptionsItemSelected,
        // which toggles the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
             
        // set a custom ActionBarDrawerToggle that implements the
        // DrawerLayout.DrawerListener interface
        drawerToggle = new ActionBarDrawerToggle(
                this, 
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close) {

            // Restores the normal title and clears the flag read by isDrawerOpened.
            @Override
            public void onDrawerClosed(View view) {
            	getSupportActionBar().setTitle(title);
                drawerOpened = false;
            }

			// Every drawer opening is also reported to AdsEngine.
			@Override
			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(drawerTitle);
				AdsEngine.sideMenuOpened();
                drawerOpened = true;
			}
        };
        
        // set up ActionBarDrawerToggle as the DrawerListener
        drawerLayout.addDrawerListener(drawerToggle);

		// The rating prompt runs only when InfosWrapper.isGoogle() is true.
		if (InfosWrapper.isGoogle()) {
			AppRater.onStart(this);
			AppRater.showRateDialogIfNeeded(this);
		}

		// Consent and module setup use the application context, not the activity. The callback
		// only returns null.
		IvoryHelper.requestConsentAndInitializeModules(getApplicationContext(), () -> null);
	}

	/**
	 * The keep-screen-on flag follows the prevent_sleeping preference, which defaults to true.
	 * Both branches are needed so that turning it off in preferences takes effect when the user
	 * comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (Util.getPreferenceValue("prevent_sleeping", true, getApplicationContext())) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// Load the locally saved outbox
		if (outbox != null) outbox.loadLocal(this);
	}

	/**
	 * Runs on every resume so displayContent can reattach this activity as listener to the
	 * fragment in content_frame.
	 */
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		displayContent();
	}

	@Override
	protected void onStart() {
		super.onStart();
		tryToStartGameHelper();
	}

	/**
	 * Play Games is only connected when the enable_play_games preference is on (default true).
	 * With it off, the helper never starts, so isSignedIn stays false and achievements only
	 * produce local toasts.
	 */
	private void tryToStartGameHelper() {
		if (Util.getPreferenceValue("enable_play_games", true, this)) {
			getGameHelper().onStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saved before the helper stops, so queued accomplishments persist even if the process is
		// killed afterwards.
		if (outbox != null) outbox.saveLocal(this);
		getGameHelper().onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Every result is forwarded so GameHelper can process results of screens it started
		// itself, such as sign-in resolution.
		getGameHelper().onActivityResult(requestCode, responseCode, intent);
	}

	protected GoogleApiClient getApiClient() {
		return getGameHelper().getApiClient();
	}

	/**
	 * All three checks must hold: the API client is connected, Util.isConnected reports network
	 * access, and the helper considers the user signed in. This result decides between pushing to
	 * the cloud and showing local toasts.
	 */
	protected boolean isSignedIn() {
		return getApiClient().isConnected() && Util.isConnected(getApplicationContext()) && mHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	protected void signOut() {
        mHelper.signOut();
	}

	/**
	 * The guard avoids showing a dialog on an activity that is finishing or already destroyed,
	 * which would fail because its window is gone.
	 */
	protected void showAlert(String message) {
		if (!isDestroyed() && !isFinishing()) {
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
					.content(message).positiveText(R.string.ok);
			builder.show();
		}
	}

	protected void showAlert(String title, String message) {
		if (!isDestroyed() && !isFinishing()) {
			MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
					.title(title).content(message).positiveText(R.string.ok);
			builder.show();
		}
	}

	/**
	 * Stores the values for a helper created later and applies them to the current helper if it
	 * already exists.
	 */
	protected void enableDebugLog(boolean enabled, String tag) {
		mDebugLog = enabled;
		mDebugTag = tag;
		if (mHelper != null) {
			mHelper.enableDebugLog(enabled, tag);
		}
	}

	protected String getInvitationId() {
		return mHelper.getInvitationId();
	}

	protected void reconnectClient() {
		getGameHelper().reconnectClient();
	}

	protected boolean hasSignInError() {
		return mHelper.hasSignInError();
	}

	protected GameHelper.SignInFailureReason getSignInError() {
		return mHelper.getSignInError();
	}

	/**
	 * When signed in, opens the Play Games achievements screen; a missing handler activity is only
	 * printed. When not signed in, an alert explains that achievements are unavailable.
	 */
	public void showAchievementsRequested() {
		if (isSignedIn()) {
			try {
				startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),
						RC_UNUSED);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			showAlert(getString(R.string.achievements_not_available));
		}
	}
	
	/**
	 * Same flow as showAchievementsRequested, for the list of all leaderboards.
	 */
	public void showLeaderboardsRequested() {
		if (isSignedIn()) {
			try {
				startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),
						RC_UNUSED);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			showAlert(getString(R.string.leaderboards_not_available));
		}
	}

	/**
	 * Called by BoardFragment after a win, with the elapsed seconds. Custom boards skip all
	 * scoring. For the standard modes, the order is: check the local best time (which may show a
	 * dialog), queue achievements and the leaderboard time in the outbox, then push.
	 */
	@Override
	public void onEnteredScore(Mode mode, int seconds) {
		AdsEngine.gameWon();

		if (!Mode.CUSTOM.equals(mode)) {
			// Manage local best score
			manageLocalScore(mode, seconds);

			// Check for won achievements
			checkForAchievements(mode, seconds);
			updateLeaderboards(mode, seconds);

			pushAccomplishments();
		}
	}

	/**
	 * Counts each non-custom game played: seven counters are raised for every mode and two or
	 * three more depending on the mode. A push follows, so the counts are sent immediately when
	 * signed in.
	 */
	@Override
	public void onPlayed(Mode mode) {
        if (!Mode.CUSTOM.equals(mode)) {
            // Add played game achievements
            outbox.incAchievement(R.string.achievement_student, 1);
            outbox.incAchievement(R.string.achievement_mister_t, 1);
            outbox.incAchievement(R.string.achievement_angry, 1);
            outbox.incAchievement(R.string.achievement_avatar, 1);
            outbox.incAchievement(R.string.achievement_robocop, 1);
            outbox.incAchievement(R.string.achievement_jack_sparrow, 1);
            outbox.incAchievement(R.string.achievement_ninja, 1);

            switch (mode) {
                case NOOB:
                    outbox.incAchievement(R.string.achievement_sick, 1);
                    outbox.incAchievement(R.string.achievement_spock, 1);

                    break;
                case BEGINNER:
                    outbox.incAchievement(R.string.achievement_punk, 1);
                    outbox.incAchievement(R.string.achievement_engineer, 1);
                    break;
                case INTERMEDIATE:
                    outbox.incAchievement(R.string.achievement_determinated, 1);
                    outbox.incAchievement(R.string.achievement_inspector, 1);
                    break;
                case EXPERT:
                    outbox.incAchievement(R.string.achievement_rocker, 1);
                    outbox.incAchievement(R.string.achievement_iron_man, 1);
                    outbox.incAchievement(R.string.achievement_tenacious, 1);
                    break;
                default:
                    break;
            }

            pushAccomplishments();
        }
    }

    /**
     * Unlike wins and plays, losses are counted for every mode, custom included, because there is
     * no mode check here.
     */
    @Override
    public void onLose(Mode mode) {
	    AdsEngine.gameLost();

        outbox.incAchievement(R.string.achievement_knockout, 1);
        outbox.incAchievement(R.string.achievement_explosion, 1);
        outbox.incAchievement(R.string.achievement_furious, 1);
        outbox.incAchievement(R.string.achievement_psychotic, 1);

        pushAccomplishments();
    }

	/**
	 * Util.manageBestTimes returns true only when the time beats the stored best. The
	 * congratulation text has its #level# placeholder replaced by the mode's display name.
	 */
	private void manageLocalScore(Mode mode, int seconds) {
		boolean newBest = Util.manageBestTimes(getApplicationContext(), mode, seconds);
		if (newBest) {
			String alertMsg = getString(R.string.new_local_best);
			String modeName = getString(mode.id);
			alertMsg = alertMsg.replaceAll("#level#", modeName);
			showAlert(getString(R.string.congratulations), alertMsg);
		}
	}

    /**
     * Only sets outbox flags and counters; nothing is sent until pushAccomplishments runs. One win
     * can meet several conditions: an expert win in 120 seconds sets both expertAchievement and
     * warriorAchievement, and a noob win in 700 seconds sets noobAchievement and slowAchievement.
     */
    private void checkForAchievements(Mode mode, int seconds) {
        // Check if each condition is met; if so, unlock the corresponding
        // achievement.
        if (Mode.NOOB.equals(mode)) {
            outbox.noobAchievement = true;
            achievementToast(R.string.achievement_noob_toast_text);
        }
        if (Mode.BEGINNER.equals(mode)) {
            outbox.beginnerAchievement = true;
            achievementToast(R.string.achievement_beginner_toast_text);
        }
        if (Mode.INTERMEDIATE.equals(mode)) {
            outbox.intermediateAchievement = true;
            achievementToast(R.string.achievement_intermediate_toast_text);
        }
        if (Mode.EXPERT.equals(mode)) {
            outbox.expertAchievement = true;
            achievementToast(R.string.achievement_expert_toast_text);
        }
        // The limits are in whole seconds, as passed to onEnteredScore.
        if (seconds > 600) {
            outbox.slowAchievement = true;
            achievementToast(R.string.achievement_slow_toast_text);
        }
        if (Mode.EXPERT.equals(mode) && seconds < 150) {
            outbox.warriorAchievement = true;
            achievementToast(R.string.achievement_warrior_toast_text);
        }
        if (Mode.NOOB.equals(mode) && seconds < 10) {
            outbox.fastAchievement = true;
            achievementToast(R.string.achievement_fast_toast_text);
        }
        if (Mode.BEGINNER.equals(mode) && seconds < 20) {
            outbox.cowboyAchievement = true;
            achievementToast(R.string.achievement_cowboy_toast_text);
        }
        if (Mode.INTERMEDIATE.equals(mode) && seconds < 60) {
            outbox.zorroAchievement = true;
            achievementToast(R.string.achievement_zorro_toast_text);
        }

        // These two counters go up on every standard-mode win, before the mode-specific ones
        // below.
        outbox.incAchievement(R.string.achievement_studious, 1);
        outbox.incAchievement(R.string.achievement_spiderman, 1);

        switch (mode) {
            case NOOB:
                outbox.incAchievement(R.string.achievement_scared, 1);
                outbox.incAchievement(R.string.achievement_sleepy, 1);
                outbox.incAchievement(R.string.achievement_casper, 1);
                break;
            case BEGINNER:
                outbox.incAchievement(R.string.achievement_dude, 1);
                outbox.incAchievement(R.string.achievement_happy, 1);
                outbox.incAchievement(R.string.achievement_incredible, 1);
                outbox.incAchievement(R.string.achievement_alien, 1);
                break;
            case INTERMEDIATE:
                outbox.incAchievement(R.string.achievement_lover, 1);
                outbox.incAchievement(R.string.achievement_graduate, 1);
                outbox.incAchievement(R.string.achievement_classy, 1);
                outbox.incAchievement(R.string.achievement_commandant, 1);
                break;
            case EXPERT:
                outbox.incAchievement(R.string.achievement_mustache, 1);
                outbox.incAchievement(R.string.achievement_king, 1);
                outbox.incAchievement(R.string.achievement_alien_rock_star, 1);
                outbox.incAchievement(R.string.achievement_batman, 1);
                break;
            default:
                break;
        }
    }

    /**
     * Takes a string resource id. SparseBooleanArray.get returns false for ids never stored, so a
     * toast shows the first time. After that, the id is marked as shown.
     */
    private void achievementToast(Integer achievement) {
    	Boolean isPosted = DISPLAYED_LOCAL_ACHVTS == null ? false : DISPLAYED_LOCAL_ACHVTS.get(achievement);
    	
        // Only show toast if not signed in. If signed in, the standard Google
        // Play
        // toasts will appear, so we don't need to show our own.
        if (!isSignedIn() && !Boolean.TRUE.equals(isPosted)) {
            Toast.makeText(this,
                    getString(R.string.achievement) + ": " + getString(achievement), Toast.LENGTH_LONG).show();
        	
        	if (DISPLAYED_LOCAL_ACHVTS != null) {
        		DISPLAYED_LOCAL_ACHVTS.put(achievement, true);
        	}
        }
    }

    /**
     * When not signed in, only toasts for the flags set outside gameplay and returns, leaving the
     * whole outbox queued for later. When signed in, it unlocks and clears each set flag, sends
     * each positive counter, empties the counter map, submits and resets each pending time, then
     * saves the outbox and forgets the toasts already shown.
     */
    private void pushAccomplishments() {
        if (!isSignedIn()) {
            // can't push to the cloud, so only show the local toasts
        	checkInfosAchievements();
            return;
        }
        if (outbox.noobAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_noob));
            outbox.noobAchievement = false;
        }
        if (outbox.beginnerAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_beginner));
            outbox.beginnerAchievement = false;
        }
        if (outbox.intermediateAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_intermediate));
            outbox.intermediateAchievement = false;
        }
        if (outbox.expertAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_expert));
            outbox.expertAchievement = false;
        }
        if (outbox.slowAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_slow));
            outbox.slowAchievement = false;
        }
        if (outbox.warriorAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_warrior));
            outbox.warriorAchievement = false;
        }
        if (outbox.fastAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_fast));
            outbox.fastAchievement = false;
        }
        if (outbox.cowboyAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_cowboy));
            outbox.cowboyAchievement = false;
        }
        if (outbox.zorroAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_zorro));
            outbox.zorroAchievement = false;
        }
        if (outbox.donateAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_gold_man));
            outbox.donateAchievement = false;
        }
        if (outbox.aboutAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_question));
            outbox.aboutAchievement = false;
        }
        
        if (outbox.rateAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_robin));
            outbox.rateAchievement = false;
        }
        
        if (outbox.websiteAchievement) {
            Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_crazy));
            outbox.websiteAchievement = false;
        }

		if (outbox.otherAppsAchievement) {
			Games.Achievements.unlock(getApiClient(), getString(R.string.achievement_gladiator));
			outbox.otherAppsAchievement = false;
		}


        // Push those accomplishments to the cloud, if signed in
        for (Map.Entry<Integer,Integer> entry : outbox.mapAchievements.entrySet()) {
        	// Counters of zero or less are skipped. A failing increment is only printed and the
        	// loop goes on with the next entry.
        	int val = entry.getValue().intValue();
        	if (val > 0) {
        		try {
        			Games.Achievements.increment(getApiClient(), getString(entry.getKey().intValue()), val);
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
        // The map is emptied after the loop, including the skipped entries.
        outbox.mapAchievements.clear();

        // Util.MAX_TIME marks a mode with no pending time. updateLeaderboards only lowers these
        // values, so anything else is a real time to submit.
        if (outbox.beginnerScore != Util.MAX_TIME) {
            Games.Leaderboards.submitScore(getApiClient(),
                    getString(R.string.leaderboard_beginner), outbox.beginnerScore);
            outbox.beginnerScore = Util.MAX_TIME;
        }
        if (outbox.intermediateScore != Util.MAX_TIME) {
            Games.Leaderboards.submitScore(getApiClient(),
                    getString(R.string.leaderboard_intermediate), outbox.intermediateScore);
            outbox.intermediateScore = Util.MAX_TIME;
        }
        if (outbox.expertScore != Util.MAX_TIME) {
            Games.Leaderboards.submitScore(getApiClient(),
                    getString(R.string.leaderboard_expert), outbox.expertScore);
            outbox.expertScore = Util.MAX_TIME;
        }
        if (outbox.noobScore != Util.MAX_TIME) {
            Games.Leaderboards.submitScore(getApiClient(),
                    getString(R.string.leaderboard_noob), outbox.noobScore);
            outbox.noobScore = Util.MAX_TIME;
        }

        // save the outbox locally
        outbox.saveLocal(this);
        
        // Clearing lets later offline unlocks show their toasts again, since the earlier ones have
        // now been pushed.
        if (DISPLAYED_LOCAL_ACHVTS != null) {
        	DISPLAYED_LOCAL_ACHVTS.clear();
        }
    }
    
    /**
     * Covers only the five flags set outside gameplay: donate, about, rate, website and other
     * apps. The gameplay flags already toast in checkForAchievements when they are set.
     */
    private void checkInfosAchievements() {
    	if (outbox.donateAchievement) {
            achievementToast(R.string.achievement_gold_man_toast_text);
        }
        if (outbox.aboutAchievement) {
        	achievementToast(R.string.achievement_question_toast_text);
        }
        
        if (outbox.rateAchievement) {
        	achievementToast(R.string.achievement_robin_toast_text);
        }
        
        if (outbox.websiteAchievement) {
        	achievementToast(R.string.achievement_crazy_toast_text);
        }

		if (outbox.otherAppsAchievement) {
			achievementToast(R.string.achievement_gladiator_toast_text);
		}
    }

    /**
     * Keeps the lowest pending time per mode until the next push. For example, with expertScore
     * 200, a 180-second expert win stores 180, while a 250-second win leaves 200. Only the branch
     * for the given mode can match.
     */
    private void updateLeaderboards(Mode mode, int seconds) {
        if (Mode.EXPERT.equals(mode) && outbox.expertScore > seconds) {
            outbox.expertScore = seconds;
        } else if (Mode.INTERMEDIATE.equals(mode) && outbox.intermediateScore > seconds) {
            outbox.intermediateScore = seconds;
        } else if (Mode.BEGINNER.equals(mode) && outbox.beginnerScore > seconds) {
            outbox.beginnerScore = seconds;
        } else if (Mode.NOOB.equals(mode) && outbox.noobScore > seconds) {
            outbox.noobScore = seconds;
        }
    }

	/**
	 * Reuses the fragment already in content_frame, as after recreation, or creates one. Setting
	 * the listener each time makes sure the current activity gets its callbacks. Replacing it with
	 * the same instance keeps it attached.
	 */
	private void displayContent() {
		BoardFragment boardFragment = (BoardFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (boardFragment == null) {
			boardFragment = new BoardFragment();
        }
		boardFragment.setListener(this);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.content_frame, boardFragment)
				.commit();
	}

    /**
     * Positions follow the order of the drawer_elts array: 0 leaderboards, 1 achievements, 2 cross
     * promotion, 3 about. Other positions do nothing.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    showLeaderboardsRequested();

                    break;
                case 1:
                    showAchievementsRequested();
                    break;
                case 2:
                	showCrossPromoScreen();
                    break;
                case 3:
                    UtilInfos.showAbout(HomeActivity.this);
    				// Opening About earns an achievement. The push right after either unlocks it
    				// online or, when offline, shows its local toast through
    				// checkInfosAchievements.
    				outbox.aboutAchievement = true;
    				pushAccomplishments();  
                    break;
                default:
                    break;
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);

        return super.onCreateOptionsMenu(menu);
	}
	    
    /**
     * The home button opens or closes the drawer that holds signInBar. Each difficulty item saves
     * the mode with Util.setMode before starting a new game on the fragment in content_frame, then
     * tells AdsEngine. Custom only opens the dialog; the game starts after the user confirms it.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(signInBar)) {
                drawerLayout.closeDrawer(signInBar);
            } else {
                drawerLayout.openDrawer(signInBar);
            }

            return true;
        }
		
    	BoardFragment boardFragment = 
    			(BoardFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
    	
        switch (item.getItemId()) {
	        case R.id.best:
	        	Analytics.menuOpenBestTimes();
				showBest();
				break;
	        case R.id.noob:
				Analytics.selectDifficultyNoob();
				sendMenuEvent("Noob");
				Util.setMode(this, Mode.NOOB);
				boardFragment.newGame(Mode.NOOB);
				AdsEngine.difficultyChanged();
				break;
	        case R.id.beginner:
				Analytics.selectDifficultyBeginner();
				sendMenuEvent("Beginner");
				Util.setMode(this, Mode.BEGINNER);
				boardFragment.newGame(Mode.BEGINNER);
				AdsEngine.difficultyChanged();
				break;
	        case R.id.intermediate:
				Analytics.selectDifficultyIntermediate();
				sendMenuEvent("Intermediate");
				Util.setMode(this, Mode.INTERMEDIATE);
				boardFragment.newGame(Mode.INTERMEDIATE);
				AdsEngine.difficultyChanged();
				break;
	    	case R.id.expert:
				Analytics.selectDifficultyExpert();
				sendMenuEvent("Expert");
				Util.setMode(this, Mode.EXPERT);
				boardFragment.newGame(Mode.EXPERT);
				AdsEngine.difficultyChanged();
				break;
			case R.id.custom:
				Analytics.selectDifficultyCustom();
				sendMenuEvent("Custom");
				showCustom();
				break;
	        case R.id.help:
	        	showHelp();
	        	break;
	        case R.id.prefs:
				Analytics.menuOpenPreferences();
	        	Intent i = new Intent(this, PreferencesActivity.class);
	        	// The outbox travels as an intent extra, so it must be serializable or parcelable.
	        	// REORDER_TO_FRONT brings back an existing PreferencesActivity instead of stacking
	        	// a new one.
	        	i.putExtra("outbox", outbox);
				i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        	startActivity(i);
	        	break;
	        default:
			    return super.onOptionsItemSelected(item);
        }
        
        return true;
	}

	private void sendMenuEvent(String eventLabel) {
		Analytics.mainMenuItemClicked(eventLabel);
	}

	/**
	 * syncState runs after the activity state is restored, so the toggle icon matches whether the
	 * drawer is open. It needs the drawerToggle created in onCreate.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}
	
	/**
	 * Shows the four stored best times, using Util.BEST_DEFAULT for modes with no saved time, each
	 * as the number followed by the seconds label. The Reset button clears the stored times
	 * through Util.resetBestTimes.
	 */
	private void showBest() {


		if (!isDestroyed() && !isFinishing()) {
			final MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.best)
					.customView(R.layout.best_times, true)
					.positiveText(R.string.ok)
					.negativeText(R.string.reset)
					.onNegative(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							Util.resetBestTimes(getApplicationContext());
						}
					})
					.build();

			View inflatedView = dialog.getCustomView();

			Context context = getApplicationContext();

			int noobTime = Util.getPreferenceValue("noob_best_time", Util.BEST_DEFAULT,
					context);
			int beginnerTime = Util.getPreferenceValue(
					"beginner_best_time", Util.BEST_DEFAULT, context);
			int intermediateTime = Util.getPreferenceValue(
					"intermediate_best_time", Util.BEST_DEFAULT, context);
			int expertTime = Util.getPreferenceValue("expert_best_time", Util.BEST_DEFAULT,
					context);

			String sec = context.getString(R.string.seconds);

			TextView noobVal = inflatedView.findViewById(R.id.noobVal);
			noobVal.setText(noobTime + " " + sec);
			TextView beginnerVal = inflatedView
					.findViewById(R.id.beginnerVal);
			beginnerVal.setText(beginnerTime + " " + sec);
			TextView intermediateVal = inflatedView
					.findViewById(R.id.intermediateVal);
			intermediateVal.setText(intermediateTime + " " + sec);
			TextView expertVal = inflatedView.findViewById(R.id.expertVal);
			expertVal.setText(expertTime + " " + sec);

			dialog.show();
		}
	}

	/**
	 * The fields are prefilled from the saved custom values. OK passes the three raw strings to
	 * startCustomGame, which parses and validates them, so non-numeric input is handled there.
	 */
	private void showCustom() {
		if (!isDestroyed() && !isFinishing()) {
			final MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.custom)
					.customView(R.layout.custom, true)
					.negativeText(R.string.cancel)
					.positiveText(R.string.ok)
					.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(MaterialDialog dialog, DialogAction which) {
							View customView = dialog.getCustomView();

							String w = ((EditText) customView.findViewById(R.id.width)).getText().toString();
							String h = ((EditText) customView.findViewById(R.id.height)).getText().toString();
							String mts = ((EditText) customView.findViewById(R.id.mines)).getText().toString();

							startCustomGame(w, h, mts);

							AdsEngine.difficultyChanged();
						}
					}).build();

			View inflatedView = dialog.getCustomView();

			Context context = getApplicationContext();

			// The defaults are used only when no custom values were saved yet. Otherwise the fields are prefilled
			// with the last accepted custom board.
			int w = Util.getPreferenceValue("custom_width", Util.CUSTOM_WIDTH_DEFAULT, context);
			int h = Util.getPreferenceValue("custom_height", Util.CUSTOM_HEIGHT_DEFAULT, context);
			int mts = Util.getPreferenceValue("custom_mines", Util.CUSTOM_MINES_DEFAULT, context);

			((EditText) inflatedView.findViewById(R.id.width)).setText("" + w);
			((EditText) inflatedView.findViewById(R.id.height)).setText("" + h);
			((EditText) inflatedView.findViewById(R.id.mines)).setText("" + mts);

			dialog.show();
		}
	}
	
	/**
	 * A new WebView is created on each call and added to the dialog's content_layout. The
	 * contentLayout and webView fields always point to the last dialog opened. The help text goes
	 * through Util.formatContent and is loaded as UTF-8 HTML with an empty base URL.
	 */
	private void showHelp() {
		if (!isDestroyed() && !isFinishing()) {
			final MaterialDialog dialog = new MaterialDialog.Builder(this)
					.title(R.string.howto)
					.customView(R.layout.howto, true)
					.positiveText(R.string.ok)
					.build();

			View inflatedView = dialog.getCustomView();

			contentLayout = inflatedView.findViewById(R.id.content_layout);
			webView = new WebView(this);
			contentLayout.addView(webView);

			if (webView != null) {
				String html = Util.formatContent(getString(R.string.howto_content));
				String mime = "text/html";
				String encoding = Xml.Encoding.UTF_8.toString();
				webView.loadDataWithBaseURL("", html, mime, encoding, null);
			}

			dialog.show();
		}
	}

    private void showCrossPromoScreen() {
        startActivity(new Intent(this, CrossPromoActivity.class));
    }
	
	@Override
	public void onSignInFailed() {
		// Shows the sign-in button again so the user can retry.
		showSignIn = true;
		updateUi();
	}

	/**
	 * Called by GameHelper once connected. The bar shows the player's display name, or "???" when
	 * none is returned. Accomplishments queued while offline are pushed right away, with a toast
	 * saying progress will be uploaded.
	 */
	@Override
	public void onSignInSucceeded() {
		showSignIn = false;

		Player player = Games.Players.getCurrentPlayer(getApiClient());

		String pName = (player == null) ? "???" : player.getDisplayName();

		updateUi(pName);

		// if we have accomplishments to push, push them
		if (! outbox.isEmpty()) {
			pushAccomplishments();
			Toast.makeText(this, getString(R.string.your_progress_will_be_uploaded), Toast.LENGTH_LONG).show();
		}
	}

	public void onSignInButtonClicked() {
		beginUserInitiatedSignIn();
	}

	/**
	 * The UI changes right away, without waiting for any callback from the helper.
	 */
	public void onSignOutButtonClicked() {
		signOut();
		showSignIn = true;
		updateUi();
	}

	/**
	 * One listener for both buttons, choosing the action by view id. As a field initializer it
	 * exists before onCreate assigns it to the buttons.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.sign_in_button:
					onSignInButtonClicked();
					break;
				case R.id.sign_out_button:
					onSignOutButtonClicked();
					break;
			}
		}
	};
	
	/**
	 * Passing null removes the #username# placeholder instead of showing a name.
	 */
	private void updateUi() {
		updateUi(null);
	}
	
	/**
	 * When signed in, #username# in the template becomes the user_as text, a space and the name,
	 * or nothing if there is no name. Exactly one of the sign-in and sign-out buttons is visible
	 * at a time.
	 */
	private void updateUi(String pName) {
		String what = getString(R.string.sign_in_why);
		if (!showSignIn) {
			String you = getString(R.string.you_are_signed_in);
			what = you.replace("#username#", pName != null ? getString(R.string.user_as) + " " + pName : "");
		}
		signMsg.setText(what);
		signInBtn.setVisibility(showSignIn ? View.VISIBLE : View.GONE);
		signOutBtn.setVisibility(showSignIn ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Any parse failure sets width and height to -1, so the board is rejected below. Width and
	 * height are capped at Util.MAX_WIDTH and Util.MAX_HEIGHT. A minimum mine count based on the
	 * board size is applied before the final check.
	 */
	private void startCustomGame(String w, String h, String mts) {
	    int width = -1;
	    int height = -1;
	    int mines = -1;
	    
	    try {
	    	width = Integer.parseInt(w);
	    	height = Integer.parseInt(h);
	    	mines = Integer.parseInt(mts);
	    } catch (Exception e) {
	    	width = -1;
	    	height = -1;
	    }

	    if (width > Util.MAX_WIDTH) {
	    	width = Util.MAX_WIDTH;
	    }
	    
	    if (height > Util.MAX_HEIGHT) {
	    	height = Util.MAX_HEIGHT;
	    }
	    
	    // Example: 30x20 = 600 cells, more than 576, so at least 60 mines (10%). 20x25 = 500, more
	    // than 400, so at least 40 (8%). 17x16 = 272, more than 256, so at least 10. At 256 cells
	    // or fewer, minPercent stays -1 and adds no minimum.
	    int totalCells = width * height;
	    // minimum number of mines, depending on the board size
	    int minPercent = -1;
	    
	    if (totalCells > 16 * 36) {
	    	minPercent = totalCells * 10 / 100;
	    }
	    else if (totalCells > 16 * 25) {
	    	minPercent = totalCells * 8 / 100;
	    }
	    else if (totalCells > 16 * 16) {
	    	minPercent = 10;
	    }
	    
	    // This raises the mine count even when the user typed fewer. The result must still pass
	    // the upper bound below, or the whole board is rejected.
	    if (mines < minPercent) {
	    	mines = minPercent;
	    }
	    
	    Context context = getApplicationContext();
	    
	    // The mines must fit off the first tapped cell's row and column, where Board.generate puts
	    // none. For example, a 2x2 board accepts 1 mine and a 10x10 board 1 to 81.
	    if (width > 0 && height > 0 && mines > 0 && mines <= (width - 1) * (height - 1)) {
	    	// The accepted values are saved so showCustom prefills them next time.
	    	Util.setParam(context, "custom_width", width);
	    	Util.setParam(context, "custom_height", height);
	    	Util.setParam(context, "custom_mines", mines);
	    	
		    // Mode.CUSTOM is shared state: newGame reads the board size and mine count from these
		    // fields, so they must be set first.
		    Mode.CUSTOM.x = width;
		    Mode.CUSTOM.y = height;
		    Mode.CUSTOM.mines = mines;

		    BoardFragment boardFragment =
					(BoardFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);

			// Without a fragment the values are still saved and applied, but no game starts now.
			if (boardFragment != null) {
				boardFragment.newGame(Mode.CUSTOM);
			}

	    } else {
	    	// Shown for any rejected input: unparseable, zero or negative values, or too many
	    	// mines for the board.
	    	Toast.makeText(context, R.string.custom_error, Toast.LENGTH_SHORT).show();
	    }
	    
	}

	/**
	 * Public entry point that starts the remove-ads purchase in BillingActivity.
	 */
	public void removeAds() {
		purchaseRemoveAds();
	}

	/**
	 * After the base class records the purchase, the board fragment, if there is one, is told to
	 * refresh what depends on it.
	 */
	@Override
	public void purchaseSuccessful() {
		super.purchaseSuccessful();

		BoardFragment boardFragment = getBoardFragment();
		if (boardFragment != null) {
			boardFragment.purchasesUpdated();
		}
	}

	/**
	 * Same follow-up as purchaseSuccessful, for a premium purchase found again.
	 */
	@Override
	public void premiumRestored() {
		super.premiumRestored();

		BoardFragment boardFragment = getBoardFragment();
		if (boardFragment != null) {
			boardFragment.purchasesUpdated();
		}
	}

	/**
	 * Returns null when no fragment is attached to content_frame, so callers check for null.
	 */
	private BoardFragment getBoardFragment() {
		return (BoardFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

}
