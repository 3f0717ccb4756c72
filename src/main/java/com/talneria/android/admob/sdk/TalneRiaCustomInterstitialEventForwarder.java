/*
 * Relays TalneRia ad events to AdMob's CustomEventInterstitialListener. Clicks, successful fetches
 * and four known failure codes each map onto the matching AdMob call. Full-screen and close events
 * keep the base class's empty handlers, so they are not passed on.
 */
package com.talneria.android.admob.sdk;

import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.cyvevo.talneria.TalneRiaAdListener;
import com.cyvevo.talneria.TalneRiaErrorCode;
import com.cyvevo.talneria.TalneRiaInterstitialView;

public class TalneRiaCustomInterstitialEventForwarder extends TalneRiaAdListener {
    private CustomEventInterstitialListener mInterstitialListener;
    private TalneRiaInterstitialView mAdView;

    public TalneRiaCustomInterstitialEventForwarder(CustomEventInterstitialListener adMobCustomEventIntersitialListener, TalneRiaInterstitialView adView) {
        this.mInterstitialListener = adMobCustomEventIntersitialListener;
        mAdView = adView;
    }

    @Override
    public void onAdClicked() {
        this.mInterstitialListener.onAdClicked();
    }

    @Override
    public void onAdFetchSucceeded() {
        // A successful TalneRia fetch is reported to AdMob as a loaded ad, after which AdMob may
        // call showInterstitial.
        this.mInterstitialListener.onAdLoaded();
    }

    @Override
    public void onAdFetchFailed(TalneRiaErrorCode errorCode) {
        // Map to AdMob error codes: 0 internal, 1 invalid request, 2 network, 3 no fill
        switch (errorCode) {
            case UNKNOWN:
                this.mInterstitialListener.onAdFailedToLoad(0);
                break;
            case BAD_REQUEST:
                this.mInterstitialListener.onAdFailedToLoad(1);
                break;
            case NETWORK_ERROR:
                this.mInterstitialListener.onAdFailedToLoad(2);
                break;
            case NO_INVENTORY:
                this.mInterstitialListener.onAdFailedToLoad(3);
                break;
            // Any error code outside the four listed lands here and results in no listener call at
            // all.
            default:
                break;
        }
    }
}
