/*
 * Holds shared string constants that other code can reference by name instead of repeating
 * literals; it has no state or methods, so the values only matter where callers compare or pass
 * them.
 */
package com.selravo.minesweeper.util;

public class UtilTracking {

    public static final String ABOUT = "about";
    public static final String CUSTOM_GAME = "custom_game";
    public static final String BEGINNER_GAME = "beginner_game";
    public static final String INTERMEDIATE_GAME = "intermediate_game";
    public static final String EXPERT_GAME = "expert_game";
    public static final String NOOB_GAME = "noob_game";
    public static final String HELP = "help";
    public static final String PREFS = "prefs";
    /**
     * The value is "reset_default", not "reset", so lookups must use the value rather than the
     * field name.
     */
    public static final String RESET = "reset_default";
    public static final String BUTTON_CLICK = "button_click";
    public static final String GPLUS_CLICK = "gplus_click";
    /**
     * Unlike the underscore-separated values around it, this value is camelCase.
     */
    public static final String GA_CLIENT_ID = "gaClientId";
    public static final String SIGN_IN = "sign_in";
    public static final String SIGN_OUT = "sign_out";
    public static final String SHOW_ACHIEVEMENTS = "achievements";
    public static final String SHOW_LEADERBOARDS = "leaderboards";
    public static final String RESET_TIMES = "reset_times";
    /**
     * The field name is plural, but the value ends in singular "game".
     */
    public static final String BEST_TIMES_GAMES = "best_times_game";
    public static final String UI_ACTION = "ui_action";
    public static final String MENU_CLICK = "menu_click";
    public static final String PREFS_CLICK = "prefs_click";
}
