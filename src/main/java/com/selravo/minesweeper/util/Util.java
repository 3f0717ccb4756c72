/*
 * Keeps the game's preference keys and defaults and reads and writes them through one cached
 * default SharedPreferences: the mode, best times per difficulty, boolean settings and the premium
 * flag. Best times start at 999 and are only replaced by strictly lower ones in manageBestTimes.
 * Small helpers cover media playback, random numbers, connectivity and hiding dialog views.
 */
package com.selravo.minesweeper.util;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.view.View;

import com.selravo.minesweeper.R;
import com.selravo.minesweeper.model.Mode;

import java.util.Random;

public class Util {
	public static final String NEW_LINE = "\n";
	/**
	 * formatContent puts this in front of any content so the HTML declares UTF-8.
	 */
	private static final String HEADER="<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />";
	
	// preferences
	public static final String SOUND = "sound";
	public static final Mode DEFAULT_MODE = Mode.NOOB;
	public static final int DEFAULT_ID_MODE = R.string.noob;
	public static final String MODE = "mode";
	public final static String LEVEL_PATTERN = "#level#";
	public static final boolean DEFAULT_SOUND = true;
	public static final String NOOB_BEST = "noob_best_time";
	public static final String BEGINNER_BEST = "beginner_best_time";
	public static final String INTERMEDIATE_BEST = "intermediate_best_time";
	public static final String EXPERT_BEST = "expert_best_time";
  public static final String PREVENT_SLEEPING = "prevent_sleeping";
  public static final boolean DEFAULT_PREVENT_SLEEPING = true;

  public static final String ENABLE_PLAY_GAMES = "enable_play_games";
  public static final boolean DEFAULT_ENABLE_PLAY_GAMES = true;

  // enable / disable zoom
  public static final String ENABLE_ZOOM = "enable_zoom";
  public static final boolean DEFAULT_ENABLE_ZOOM = true;

	// marks ?
	public static final String MARKS = "marks";
	public static final boolean DEFAULT_MARKS = true;

	// default best time
	public static final int BEST_DEFAULT = 999;
	
	/**
	 * Custom board values: up to 30 by 30 cells, with a default of 10 by 10 and 8 mines.
	 */
	public static final int MAX_WIDTH = 30;
	public static final int CUSTOM_WIDTH_DEFAULT = 10;
	public static final String CUSTOM_WIDTH = "custom_width";
	public static final int MAX_HEIGHT = 30;
	public static final int CUSTOM_HEIGHT_DEFAULT = 10;
	public static final String CUSTOM_HEIGHT = "custom_height";
	public static final String CUSTOM_MINES = "custom_mines";
	public static final int CUSTOM_MINES_DEFAULT = 8;
	
	/**
	 * Long-touch delay values: default 300, with bounds 100 and 450.
	 */
	public static final int DEFAULT_LONG_TOUCH = 300;
	public static final String LONG_TOUCH_DELAY = "longTouchDelay";
	public static final int MIN_LONG_TOUCH = 100;
	public static final int MAX_LONG_TOUCH = 450;
	public static final int MAX_TIME = 10000;

	
	public static final String ADS_CAT = "ads_cat";
		
	private static final String PREF_IS_PREMIUM = "PREF_IS_PREMIUM";
	
	/**
	 * Shared generator that randomBetween draws from.
	 */
	public static final Random RANDOM = new Random();
	
	/**
	 * Set from whichever context reaches getPreferences first, and reused by every helper below
	 * after that.
	 */
	private static SharedPreferences sPreferences;
	
	private static SharedPreferences getPreferences(Context context)
	{
		if (sPreferences == null)
		{
			sPreferences =  PreferenceManager.getDefaultSharedPreferences(context);
		}
		return sPreferences;
	}
	
	public static void play(final MediaPlayer player) {
		if (player!=null) {
			// Any failure from start is swallowed, so the sound is lost instead of the game
			// crashing.
			try {player.start();} catch (Exception e) {}
		}
	}
	
	public static void stop(final MediaPlayer player) {
		if (player!=null) {
			// release runs before stop, and exceptions from either call are swallowed.
			try {
				player.release();
				player.stop();
			} catch (Exception e) {}
		}
	}
	
	public static Mode defaultMode(final Context context) {
		SharedPreferences preferences = getPreferences(context);
		String mode = preferences.getString(Util.MODE, null);
		// default mode
		if (mode==null) {
			mode = context.getString(Util.DEFAULT_ID_MODE);
			preferences.edit().putString(Util.MODE, mode).commit();
		}
		return Mode.from(context, mode);
	}
	
	public static void setMode(final Context context, final Mode candidate) {
		// Stores the mode's string resource text, which is the same form defaultMode reads back.
		getPreferences(context).edit().putString(Util.MODE, context.getString(candidate.id)).commit();
	}
  /**
   * Returns null, not defaultValue, when key or context is null.
   */
  public static Boolean getPreferenceValue(String key, Boolean defaultValue, Context context) {
    if (key!=null && context!=null)
      return getPreferences(context).getBoolean(key, defaultValue);

    return null;
  }

	/**
	 * Unlike saveInPreferences, this does no null checks on context or key.
	 */
	public static void setParam(Context context, String key, int value) {
		getPreferences(context).edit().putInt(key, value).commit();
	}

	/**
	 * Returns -1 when key or context is null. With a null context, manageBestTimes compares
	 * against -1 and records no non-negative time.
	 */
	public static int getPreferenceValue(String key, int defaultValue, Context context) {
		if (key!=null && context!=null)
			return getPreferences(context).getInt(key, defaultValue);
		
		return -1;
	}
	
	public static void saveInPreferences(Context context, String key, int value) {
		if (context!=null && key!=null) {
			SharedPreferences.Editor editor = getPreferences(context).edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}
	
	public static void saveInPreferences(Context context, String key, boolean value) {
		if (context!=null && key!=null) {
			SharedPreferences.Editor editor = getPreferences(context).edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	/**
	 * A null source gives an empty string. Otherwise HEADER is put in front of it.
	 */
	public static String formatContent(String source) {
		return source!=null ? Util.HEADER+source : "";
	}

	/**
	 * Sets each of the four difficulty keys back to 999.
	 */
	public static void resetBestTimes(Context context) {
		Util.setParam(context, Util.NOOB_BEST, Util.BEST_DEFAULT);
		Util.setParam(context, Util.BEGINNER_BEST, Util.BEST_DEFAULT);
		Util.setParam(context, Util.INTERMEDIATE_BEST, Util.BEST_DEFAULT);
		Util.setParam(context, Util.EXPERT_BEST, Util.BEST_DEFAULT);
	}

	/**
	 * Only the four named modes map to a key, and any other mode returns false. A time is saved
	 * only if it is strictly lower than the stored one: with 120 stored, a timer of 95 saves 95
	 * and returns true, while a tie at 120 returns false.
	 */
	public static boolean manageBestTimes(Context context, Mode mode, int timer) {
		String key = null;
		switch (mode) {
			case NOOB:key = Util.NOOB_BEST;break;
			case BEGINNER:key = Util.BEGINNER_BEST;break;
			case INTERMEDIATE:key = Util.INTERMEDIATE_BEST;break;
			case EXPERT:key = Util.EXPERT_BEST;break;
			default:key = null;
		}
		
		if (key!=null && timer < getPreferenceValue(key, Util.BEST_DEFAULT, context)) {
			setParam(context, key, timer);
			return true;
		}
		
		return false;
	}

	/**
	 * Both ends are included: randomBetween(3, 5) calls nextInt(3), which gives 0 to 2, and adding
	 * 3 gives 3 to 5. If max is below min, the bound is not positive and nextInt throws.
	 */
	public static int randomBetween(int min, int max) {
		return RANDOM.nextInt((max - min) + 1) + min;
	}

	/**
	 * A network that is still connecting counts as connected. No active network gives false.
	 */
	public static boolean isConnected(Context context) {
	  ConnectivityManager cm =
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	  NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	  return activeNetwork != null &&
	                        activeNetwork.isConnectedOrConnecting();
	}

	/**
	 * The body is empty, so calling it changes nothing.
	 */
	public static void hideDialogHeaderOnApiLower21(Dialog dialog) {
	}

	public static void hideDialogViewByAndroidId(Dialog dialog, String identifier) {
		// The name is looked up in the "android" package, so it must be a framework id name. A
		// name that resolves to no view leaves the dialog unchanged.
		View view = dialog.findViewById(dialog.getContext().getResources().getIdentifier(identifier, "id", "android"));
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public static boolean isPremium(final Context context) {
		return getPreferences(context).getBoolean(PREF_IS_PREMIUM, false);
	}

	/**
	 * apply writes to disk asynchronously, unlike the commit calls elsewhere here, but isPremium
	 * reads the same in-memory preferences and sees the new value at once.
	 */
	public static void setIsPremium(final Context context, final boolean value) {
		final SharedPreferences preferences = getPreferences(context);
		preferences.edit().putBoolean(PREF_IS_PREMIUM, value).apply();
	}
}
