// Stands in for the Play Games services API: achievements and leaderboards kept in memory.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.example.games.basegameutils.GameHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class Games {
    private static final Set<String> UNLOCKED = new HashSet<>();
    private static final Map<String, Integer> STEPS = new HashMap<>();
    private static final Map<String, Long> BEST_SCORES = new HashMap<>();

    /** Returns the signed-in player's account; the service refuses calls without one. */
    private static String player(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return ((GameHelper.Client) client).getAccountName();
    }

    private static Intent screen(String action, GoogleApiClient client) {
        return new Intent(action).putExtra("account", player(client));
    }

    /** For tests: forgets everything the service kept. */
    public static void reset() {
        UNLOCKED.clear();
        STEPS.clear();
        BEST_SCORES.clear();
    }

    public static final class Achievements {
        public static void unlock(GoogleApiClient client, String id) {
            player(client);
            UNLOCKED.add(id);
        }

        public static void increment(GoogleApiClient client, String id, int numSteps) {
            player(client);
            STEPS.merge(id, numSteps, Integer::sum);
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return screen("com.google.android.gms.games.VIEW_ACHIEVEMENTS", client);
        }

        /** For tests. */
        public static boolean isUnlocked(String id) {
            return UNLOCKED.contains(id);
        }

        /** For tests: total of the increments sent for this achievement. */
        public static int getSteps(String id) {
            return STEPS.getOrDefault(id, 0);
        }
    }

    public static final class Leaderboards {
        // Times: the lowest score is the best
        public static void submitScore(GoogleApiClient client, String id, long score) {
            player(client);
            BEST_SCORES.merge(id, score, Math::min);
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return screen("com.google.android.gms.games.VIEW_LEADERBOARDS", client);
        }

        /** For tests: the best score submitted, or null. */
        public static Long getBestScore(String id) {
            return BEST_SCORES.get(id);
        }
    }

    public static final class Players {
        public static Player getCurrentPlayer(GoogleApiClient client) {
            String account = ((GameHelper.Client) client).getAccountName();
            return account == null ? null : new Player(account);
        }
    }
}
