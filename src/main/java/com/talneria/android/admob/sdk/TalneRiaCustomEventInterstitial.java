/*
 * Adapts the TalneRia interstitial view to AdMob's custom-event interstitial contract.
 * requestInterstitialAd reads the account, zone and close timer from the JSON server parameter. It
 * sizes the view to the full display in dp, attaches a forwarder that relays TalneRia callbacks to
 * AdMob's listener, then builds a request from the mediation data and extras and starts the fetch.
 * showInterstitial and onDestroy act on the view created there, so requestInterstitialAd must run
 * before them.
 */
package com.talneria.android.admob.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.cyvevo.talneria.TalneRia;
import com.cyvevo.talneria.TalneRiaAdRequest;
import com.cyvevo.talneria.TalneRiaAdSize;
import com.cyvevo.talneria.TalneRiaInterstitialView;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TalneRiaCustomEventInterstitial implements CustomEventInterstitial {
    protected static final String TAG = TalneRiaCustomEventInterstitial.class.getSimpleName();

    private TalneRiaInterstitialView mTalneRiaInterstitialView;

    @Override
    public void onDestroy() {
        if (mTalneRiaInterstitialView != null) {
            mTalneRiaInterstitialView.destroy();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void showInterstitial() {
        // Depends on requestInterstitialAd having already created the view; before that the field
        // is still null.
        mTalneRiaInterstitialView.show();
    }

    @Override
    public void requestInterstitialAd(Context context, CustomEventInterstitialListener listener, String serverParameter, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
        Log.d("Ads/TalneRia", "received serverParameter=" + serverParameter);
        // These zeros remain for any key not read. getInt throws at the first missing or
        // non-integer key, so if "zone" is absent, account keeps its parsed value while zone and
        // closeTimer both stay 0.
        Integer accountId = 0;
        Integer zoneId = 0;
        Integer closeTimer = 0;

        // "npa" set to "1" requests non-personalized ads
        if (customEventExtras != null && customEventExtras.get("npa") != null && customEventExtras.get("npa").equals("1")) {
            TalneRia.setPersonalAdsAllowed(false);
        }

        // Server parameter is a JSON object with account, zone and closeTimer
        try {
            JSONObject serverParametersJsonObject = new JSONObject(serverParameter);
            accountId = serverParametersJsonObject.getInt("account");
            zoneId = serverParametersJsonObject.getInt("zone");
            closeTimer = serverParametersJsonObject.getInt("closeTimer");
        } catch (JSONException e) {
            Log.w("Ads/TalneRia", e.getMessage());
        }

        this.mTalneRiaInterstitialView = new TalneRiaInterstitialView(context);
        this.mTalneRiaInterstitialView.setAccount(accountId);
        this.mTalneRiaInterstitialView.setZone(zoneId);
        this.mTalneRiaInterstitialView.setCloseTimer(closeTimer);

        // Resources.getSystem() gives whole-display metrics, not the context's. Pixels are divided
        // by density and rounded, so 1080x1920 at density 3.0 becomes a 360x640 dp ad size.
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int widthInPixels = displayMetrics.widthPixels;
        int heightInPixels = displayMetrics.heightPixels;
        int widthInDp = Math.round(widthInPixels / displayMetrics.density);
        int heightInDp = Math.round(heightInPixels / displayMetrics.density);
        mTalneRiaInterstitialView.setSize(new TalneRiaAdSize(widthInDp, heightInDp));

        // The forwarder must be attached before fetchAd so that load success or failure reaches
        // AdMob's listener.
        this.mTalneRiaInterstitialView.setAdListener(new TalneRiaCustomInterstitialEventForwarder(listener, this.mTalneRiaInterstitialView));

        TalneRiaAdRequest request = new TalneRiaAdRequest();
        request.setTestMode(mediationAdRequest.isTesting());
        request.setKeywords(mediationAdRequest.getKeywords());

        // Location, birthday and gender are sent only when personal ads are allowed, which an
        // "npa" extra of "1" turns off above.
        if (TalneRia.isPersonalAdsAllowed()) {
            request.setLocation(mediationAdRequest.getLocation());
            request.setBirthday(mediationAdRequest.getBirthday());
            request.setGender(mediationAdRequest.getGender());
        }

        if (customEventExtras != null) {
            if (TalneRia.isPersonalAdsAllowed()) {
                // A value stored under this key as another type makes the cast throw
                // ClassCastException. Each consumed key is removed so that setCustomExtras below
                // receives only the remaining entries.
                Integer age = (Integer) customEventExtras.get("age");
                if (age != null) {
                    request.setAge(age);
                    customEventExtras.remove("age");
                }
                Integer yearOfBirth = (Integer) customEventExtras.get("yearOfBirth");
                if (yearOfBirth != null) {
                    request.setYearOfBirth(yearOfBirth);
                    customEventExtras.remove("yearOfBirth");
                }
            }

            // Unlike age and year of birth, coppa is applied whatever the personal-ads setting.
            Integer coppa = (Integer) customEventExtras.get("coppa");
            if (coppa != null) {
                request.setCoppa(coppa);
                customEventExtras.remove("coppa");
            }

            // The bundle passed on is the caller's own object, already stripped of the keys
            // consumed above.
            request.setCustomExtras(customEventExtras);
        }

        this.mTalneRiaInterstitialView.fetchAd(request);
    }
}
