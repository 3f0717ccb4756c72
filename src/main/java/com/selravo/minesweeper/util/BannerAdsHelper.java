/*
 * Loads a smart banner into a caller-supplied AdView and shows or hides it and a companion close
 * icon according to the load result. initAds() stores the views and unit id, wires the icon to the
 * RemoveAdsListener, and requests an ad with extras for the TalneRia custom-event banner. The
 * shared AdListener shows both views on success and hides both on failure. The icon appears only
 * on screens at least 360 dp wide, and destroyAd() does nothing until initAds has stored an
 * AdView.
 */
package com.selravo.minesweeper.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.talneria.android.admob.sdk.TalneRiaCustomEventBanner;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerAdsHelper {

    private static final String LOGTAG = "BannerAdsHelper";

    private Activity mHostActivity;
    private FrameLayout xIcon;
    private AdView adView;
    private RemoveAdsListener removeAdsListener;
    private String adUnitId;

    public interface RemoveAdsListener {
        void onRemoveAds();
    }

    public BannerAdsHelper(Activity hostActivity, RemoveAdsListener removeAdsListener) {
        mHostActivity = hostActivity;
        this.removeAdsListener = removeAdsListener;
    }

    /**
     * xIcon must be non-null whenever a listener was given, because the click listener is set on
     * it without a check.
     */
    public void initAds(FrameLayout xIcon, AdView adView, String adUnitID) {
        Log.d(LOGTAG,"Init AS");
        this.xIcon = xIcon;
        this.adView = adView;
        this.adUnitId = adUnitID;
        if (removeAdsListener != null) {
            xIcon.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    removeAdsListener.onRemoveAds();
                }
            });
        }

        loadBanner(this.adView);
    }

    private void loadBanner(AdView adView) {
        if (adView != null) {
            adView.setAdListener(listener);
            // AdView accepts its unit id and its size only once, so initAds should run once per
            // AdView.
            adView.setAdUnitId(adUnitId);
            adView.setAdSize(AdSize.SMART_BANNER);
            AdRequest adRequest =
                    new AdRequest.Builder().addCustomEventExtrasBundle(TalneRiaCustomEventBanner.class, null).build();
            adView.loadAd(adRequest);
        }
    }

    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
            visibleXIcon(View.GONE);
        }
    }

    /**
     * Created as the object is built; the callbacks use the adView field, which initAds sets
     * before any load starts.
     */
    private AdListener listener = new AdListener() {
        @Override public void onAdLoaded() {
            super.onAdLoaded();
            adView.setVisibility(View.VISIBLE);
            visibleXIcon(View.VISIBLE);
        }

        @Override public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            adView.setVisibility(View.GONE);
            visibleXIcon(View.GONE);
        }
    };

    /**
     * The requested visibility applies only on wide screens; on narrow ones the icon is forced to
     * GONE even after a successful load.
     */
    private void visibleXIcon(int visiblity) {
        if (xIcon != null) {
            if (xCanShow()) {
                xIcon.setVisibility(visiblity);
            } else {
                xIcon.setVisibility(View.GONE);
            }
        }
    }

    private boolean xCanShow() {
        DisplayMetrics displayMetrics = mHostActivity.getResources().getDisplayMetrics();

        // Converts pixels to dp, e.g. 1080 px / 3.0 = 360 dp shows the icon, while 480 px / 1.5 =
        // 320 dp hides it.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        return dpWidth >= 360;
    }
}
