/*
 * Shows ads only after consent is settled. setup first checks a pro flag, then a stored consent
 * flag. If that flag is not set, it asks the consent SDK for the user's status. An unknown status
 * loads a consent form whose load callback shows a non-cancelable dialog. A known status, a form
 * error or a tap on the dialog button stores the flag, initializes the ads SDK, builds banners
 * when an AdsListener was given, and calls the ConsentListener. The host activity forwards resume
 * and pause to the ad view and destroy to the banner helper.
 */
package com.selravo.minesweeper.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.selravo.minesweeper.R;

import java.net.MalformedURLException;
import java.net.URL;

public class UtilAds {
    /**
     * App-level identifier handed to MobileAds.initialize on every path that starts ads.
     */
    public static final String PUBLISHER = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
    public static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Sole entry of the publisher list sent with the consent status request.
     */
    public static final String PUBLISHER_ID = "pub-XXXXXXXXXXXXXXXX";
    /**
     * Preference key; once true, later calls to setup skip the consent request and start ads
     * directly.
     */
    private static final String CONSENT_ACCEPT = "consent_accept";
    public static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/YYYYYYYYYY";

    // Consent handling
    private ConsentForm form = null;
    /**
     * Kept so gdprChecking can skip a second request while this dialog is on screen.
     */
    private AlertDialog consentDialog = null;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    private Activity activity;
    private AdsListener adsListener;
    private BannerAdsHelper.RemoveAdsListener removeAdsListener;
    private ConsentListener consentListener;

    /**
     * Left null for pro users, so onResume and onPause then do nothing.
     */
    private AdView adView;
    private BannerAdsHelper mBannerAdsHelper;
    /**
     * Static, so every instance shares it. Each constructor reassigns it from the default
     * preferences of the activity it receives.
     */
    public static SharedPreferences spref;

    public UtilAds(Activity activity, AdsListener adsListener, BannerAdsHelper.RemoveAdsListener removeAdsListener, ConsentListener consentListener) {
        this.activity = activity;
        this.adsListener = adsListener;
        this.removeAdsListener = removeAdsListener;
        this.consentListener = consentListener;
        spref = PreferenceManager.getDefaultSharedPreferences(activity);

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
    }

    /**
     * Call after construction, once the AdView is inflated. Ads start synchronously here only when
     * consent was stored earlier; otherwise they start later from a consent callback.
     */
    public void setup(AdView adView){
        this.adView = adView;
        
        // Pro users get no ads and no consentAccess call. Clearing adView makes the lifecycle
        // methods do nothing.
        if(InfosWrapper.isGooglePro()){
            this.adView = null;
        }
        else{
            // Consent popup:
            if(!spref.getBoolean(CONSENT_ACCEPT, false)){
                gdprChecking();
            } else {
                initAds();
                
                if(consentListener != null){
                    consentListener.consentAccess();
                }
            }
        }
    }

    private void gdprChecking() {
        // Prevents a second request, and so a second dialog, while the consent dialog is already
        // showing.
        if (consentDialog == null || !consentDialog.isShowing()) {
            // Determine the consent-related action to take based on the ConsentStatus.
            ConsentInformation consentInformation = ConsentInformation.getInstance(activity);
            String[] publisherIds = {PUBLISHER_ID};

            // The request is asynchronous, so setup returns before either callback runs and ads
            // may start later.
            consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {

                    // Only UNKNOWN needs a prompt. Any other status returned by the SDK counts as
                    // consent and starts ads at once.
                    if(consentStatus == ConsentStatus.UNKNOWN){
                        // URL of the default privacy policy
                        URL privacyUrl = null;
                        // If the URL cannot be parsed, privacyUrl stays null and is still handed
                        // to the builder.
                        try {
                            privacyUrl = new URL("http://www.example-studio.example/privacy");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        form = new ConsentForm.Builder(activity, privacyUrl)
                                .withListener(new ConsentFormListener() {
                                    @Override
                                    public void onConsentFormLoaded() {
                                        // The loaded SDK form is never shown. Its load only
                                        // triggers the app's own dialog, so the three options set
                                        // on the builder are not offered to the user here.
                                        showConsentDialog(activity);
                                    }

                                    @Override
                                    public void onConsentFormOpened() {

                                    }

                                    @Override
                                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {

                                    }

                                    @Override
                                    public void onConsentFormError(String errorDescription) {
                                        // A form error is handled like acceptance. The flag is
                                        // stored and ads start, so the prompt is not retried on
                                        // later launches.
                                        spref.edit().putBoolean(CONSENT_ACCEPT, true).apply();
                                        // Initialisation  Google Ads
                                        MobileAds.initialize(activity, PUBLISHER);
                                        initAds();
                                        
                                        if(consentListener != null){
                                            consentListener.consentAccess();
                                        }
                                    }
                                })
                                .withAdFreeOption()
                                .withNonPersonalizedAdsOption()
                                .withPersonalizedAdsOption()
                                .build();
                        if (form != null)
                            form.load();
                    }else{
                        spref.edit().putBoolean(CONSENT_ACCEPT, true).apply();
                        initAds();
                        
                        if(consentListener != null){
                            consentListener.consentAccess();
                        }
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    // User's consent status failed to update.
                    Log.d("consent", "onFailedToUpdateConsentInfo");
                }
            });
        }
    }

    /**
     * Without an AdsListener only the SDK is initialized, because the banner id and close-icon
     * layout come from that listener.
     */
    private void initAds() {
        MobileAds.initialize(activity, PUBLISHER);
        
        if(adsListener != null){
            initBanners();
        }
    }

    private void initBanners() {
        mBannerAdsHelper = new BannerAdsHelper(activity, removeAdsListener);
        // Passes the adView captured in setup, which is non-null on this path because pro users
        // never reach initAds.
        mBannerAdsHelper.initAds(adsListener.getXIconLayout(), adView, adsListener.getAdUnitBannerId());
    }

    public void onResume(){
        if(adView != null)
            adView.resume();
    }

    public void onPause() {
        if(adView != null)
            adView.pause();
    }

    /**
     * Only banners created through initBanners are destroyed. Before consent, or for pro users,
     * the helper is null and nothing happens.
     */
    public void onDestroy() {
        if(mBannerAdsHelper != null)
            mBannerAdsHelper.destroyAd();
    }

    /**
     * Only drops the reference. A later onDestroy then finds null and calls no destroyAd.
     */
    public void reset() {
        if(mBannerAdsHelper != null)
            mBannerAdsHelper = null;
    }
    
    /**
     * The message resource is filled with the app name, the terms URI and the privacy URI, then
     * parsed as HTML so that it can hold links.
     */
    private void showConsentDialog(Context context) {
        String termsOfUseUri = context.getString(R.string.terms_of_use_uri);
        String privacyPolicyUri = context.getString(R.string.privacy_policy_uri);
        Spanned message = Html.fromHtml(context.getString(R.string.consent_dialog_message,
                getApplicationName(context), termsOfUseUri, privacyPolicyUri));

        // Not cancelable, so the positive button is the only way to close it.
        consentDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.consent_dialog_title)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_dialog_positive, new DialogInterface.OnClickListener() { //Bouton Donner son consentement
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping the button is the only way to dismiss the dialog, so it always
                        // leads to stored consent and started ads.
                        spref.edit().putBoolean(CONSENT_ACCEPT, true).apply();
                        initAds();

                        if(consentListener != null){
                            consentListener.consentAccess();
                        }
                    }
                }).setMessage(message).create();

        // The message TextView exists only after show, so the movement method that makes the links
        // clickable must be set afterwards.
        consentDialog.show();

        // Make the links in the message clickable
        ((TextView) consentDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * A labelRes of 0 means the manifest label is literal text, so nonLocalizedLabel is used.
     * Otherwise the resource id is resolved. For example, a label given as a resource reference
     * yields a non-zero id and its localized string.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Supplied by the host. Of its methods, only the banner unit id and the close-icon layout are
     * read here, when banners are built.
     */
    public interface AdsListener{
        String getAdUnitBannerId();
        String getAdUnitIntLandId();
        String getAdUnitIntPortId();
        FrameLayout getXIconLayout();
    }

    /**
     * Notified at most once per setup call, right after ads are initialized, on each path that
     * grants consent.
     */
    public interface ConsentListener{
        void consentAccess();
    }
}
