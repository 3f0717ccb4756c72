// Stands in for the Ivory SDK (ads, events, analytics, user profile, consent), working locally.
package com.torverel.ivorysdk.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Everything works on the device alone. Banners are grey placeholder TextViews kept by name and
 * announced through a one-time event, and Emit calls the listeners waiting on an event, then drops
 * them. Analytics only write to the log, the user id is a random UUID kept in private preferences,
 * and consent records its time, then runs the callback at once. Initialize must run before
 * banners, the user id or the privacy pages, since they use its context.
 */
public class Ivory_Java {
    private static final String TAG = "Ivory";
    public static final Ivory_Java Instance = new Ivory_Java();

    public final AdsModule Ads = new AdsModule();
    public final EventsModule Events = new EventsModule();
    public final AnalyticsModule Analytics = new AnalyticsModule();
    public final UserProfileModule UserProfile = new UserProfileModule();
    private Context context;

    public void Initialize(Application application) {
        context = application;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("ivory_stub", Context.MODE_PRIVATE);
    }

    public static final class SystemEvents {
        public static final String ADS_BANNER_Loaded = "sys_ads_banner_loaded";
    }

    public interface OneTimeListener {
        void invoke(String event, String data);
    }

    public final class EventsModule {
        private final Map<String, List<OneTimeListener>> listeners = new HashMap<>();

        public void AddOneTimeListener(String event, OneTimeListener listener) {
            listeners.computeIfAbsent(event, k -> new ArrayList<>()).add(listener);
        }

        public void Emit(String event) {
            Emit(event, "");
        }

        // Each listener waiting for this event is called once, then dropped
        public void Emit(String event, String data) {
            Log.d(TAG, "event " + event + " " + data);
            List<OneTimeListener> waiting = listeners.remove(event);
            if (waiting != null) {
                for (OneTimeListener listener : waiting) listener.invoke(event, data);
            }
        }
    }

    public final class AdsModule {
        private final Map<String, View> banners = new HashMap<>();
        private boolean initialized;
        private boolean disabled;

        public void Initialize() {
            if (initialized || disabled) return;
            initialized = true;
            loadBanner("banner_1");
        }

        // The placeholder "ad": a 320x50 dp grey box
        private void loadBanner(String name) {
            TextView view = new TextView(context);
            view.setText("Ad");
            view.setGravity(Gravity.CENTER);
            view.setBackgroundColor(0xFFD0D0D0);
            float density = context.getResources().getDisplayMetrics().density;
            view.setLayoutParams(new ViewGroup.LayoutParams((int) (320 * density), (int) (50 * density)));
            banners.put(name, view);
            Events.Emit(SystemEvents.ADS_BANNER_Loaded, "{\"name\":\"" + name + "\"}");
        }

        public void Disable() {
            disabled = true;
            for (View view : banners.values()) view.setVisibility(View.GONE);
            banners.clear();
        }

        public boolean ShowBanner(String name) {
            return setVisibility(name, View.VISIBLE);
        }

        public boolean HideBanner(String name) {
            return setVisibility(name, View.GONE);
        }

        private boolean setVisibility(String name, int visibility) {
            View view = banners.get(name);
            if (view == null) return false;
            view.setVisibility(visibility);
            return true;
        }

        public View GetBannerView(String name) {
            return banners.get(name);
        }
    }

    public final class AnalyticsModule {
        public void Initialize() {
            Log.d(TAG, "analytics initialized");
        }

        public void LogEvent(String name) {
            Log.i(TAG, "analytics " + name);
        }

        public void LogEvent(String name, String jsonParams) {
            Log.i(TAG, "analytics " + name + " " + jsonParams);
        }
    }

    public final class UserProfileModule {
        // Made once, then kept in the stand-in's preferences
        public String GetUserId() {
            SharedPreferences prefs = prefs(context);
            String id = prefs.getString("user_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("user_id", id).apply();
            }
            return id;
        }
    }

    public static final class ConsentHelper {
        // No consent form here: the request is recorded and the flow goes on
        public static void RequestConsent(Context context, Runnable onDone) {
            prefs(context).edit().putLong("consent_requested_at", System.currentTimeMillis()).apply();
            onDone.run();
        }

        public static String GetPrivacyCenterText() {
            return "Privacy Center";
        }

        public static void ShowPrivacyPolicyWebView() {
            open("https://publisher.example/privacy-policy/");
        }

        public static void ShowPrivacyCenter() {
            open("https://publisher.example/privacy-center/");
        }

        private static void open(String url) {
            Instance.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
