// Stands in for the Play Games sign-in helper (BaseGameUtils): signs in the device's Google account.
package com.google.example.games.basegameutils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.concurrent.TimeUnit;

/**
 * Signs in locally instead of through Play services. The device's Google accounts from
 * AccountManager stand in for Play Games sign-in, and the chosen name is kept in private
 * preferences for the next onStart. Client only flips a connected flag.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    /** Why the last sign-in failed: a ConnectionResult code. */
    public static class SignInFailureReason {
        public final int serviceErrorCode;

        public SignInFailureReason(int serviceErrorCode) {
            this.serviceErrorCode = serviceErrorCode;
        }
    }

    private static final String KEY_ACCOUNT = "signed_in_account";

    private final Context context;
    private final Client client = new Client();
    private GameHelperListener listener;
    private SignInFailureReason signInError;
    private boolean debugLog;
    private String tag = "GameHelper";

    // Only the games client exists here, so the requested clients change nothing
    public GameHelper(Activity activity, int clients) {
        context = activity.getApplicationContext();
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void enableDebugLog(boolean enabled, String tag) {
        debugLog = enabled;
        this.tag = tag;
    }

    public void setup(GameHelperListener listener) {
        this.listener = listener;
    }

    // Signs the remembered player in again, once the activity is up as the service's answer
    // would; without one, reports not signed in
    public void onStart(Activity activity) {
        String remembered = prefs().getString(KEY_ACCOUNT, null);
        if (remembered == null) {
            listener.onSignInFailed();
        } else {
            new Handler(Looper.getMainLooper()).post(() -> signIn(remembered));
        }
    }

    public void onStop() {
        client.disconnect();
    }

    // Sign-in needs no resolution screen here, so no result is awaited
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        log("onActivityResult " + requestCode + " " + responseCode);
    }

    public GoogleApiClient getApiClient() {
        return client;
    }

    public boolean isSignedIn() {
        return client.isConnected();
    }

    public void beginUserInitiatedSignIn() {
        signIn(null);
    }

    /** Signs in the account named, or the device's first Google account when name is null. */
    private void signIn(String name) {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (name == null || name.equals(account.name)) {
                prefs().edit().putString(KEY_ACCOUNT, account.name).apply();
                client.account = account.name;
                client.connect();
                signInError = null;
                log("signed in as " + account.name);
                listener.onSignInSucceeded();
                return;
            }
        }
        signInError = new SignInFailureReason(ConnectionResult.SIGN_IN_FAILED);
        log("no Google account to sign in");
        listener.onSignInFailed();
    }

    public void signOut() {
        prefs().edit().remove(KEY_ACCOUNT).apply();
        client.account = null;
        client.disconnect();
    }

    // This service delivers no invitations
    public String getInvitationId() {
        return null;
    }

    public void reconnectClient() {
        client.reconnect();
    }

    public boolean hasSignInError() {
        return signInError != null;
    }

    public SignInFailureReason getSignInError() {
        return signInError;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("game_helper_stub", Context.MODE_PRIVATE);
    }

    private void log(String message) {
        if (debugLog) Log.d(tag, message);
    }

    /** Connection of the signed-in player: connected while an account is signed in. */
    public static class Client extends GoogleApiClient {
        private String account;
        private boolean connected;

        public String getAccountName() {
            return connected ? account : null;
        }

        @Override public void connect() { connected = account != null; }

        @Override public void disconnect() { connected = false; }

        @Override public void reconnect() { disconnect(); connect(); }

        @Override public boolean isConnected() { return connected; }

        /**
         * Always false here, unlike GoogleApiClient, which reports true while a connection is
         * under way.
         */
        @Override public boolean isConnecting() { return false; }

        @Override public boolean hasConnectedApi(Api<?> api) { return connected; }

        @Override public ConnectionResult getConnectionResult(Api<?> api) {
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED);
        }

        @Override public ConnectionResult blockingConnect() { connect(); return getConnectionResult(null); }

        /**
         * The timeout is ignored because connect here returns at once.
         */
        @Override public ConnectionResult blockingConnect(long timeout, TimeUnit unit) { return blockingConnect(); }

        @Override public PendingResult<Status> clearDefaultAccountAndReconnect() {
            account = null;
            reconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override public void stopAutoManage(FragmentActivity activity) { disconnect(); }

        /**
         * Empty body in this stub: callbacks are dropped, so unlike GoogleApiClient nothing is
         * told of a connect or suspension.
         */
        @Override public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { }

        @Override public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) { return false; }

        @Override public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) { }

        /**
         * Failure listeners are likewise dropped and never called.
         */
        @Override public void registerConnectionFailedListener(OnConnectionFailedListener listener) { }

        @Override public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) { return false; }

        @Override public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) { }

        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "connected=" + connected);
        }
    }
}
