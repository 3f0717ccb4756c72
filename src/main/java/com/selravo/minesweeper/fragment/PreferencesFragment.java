/*
 * Builds the settings screen from the prefs XML and wires up its items. Most items share one click
 * listener that dispatches on the key to the about dialog, web links, consent screens, rating,
 * support contact or the remove-ads purchase. The long-touch delay item instead opens the custom
 * slider dialog. Its title is rewritten to include the value in ms, both on resume from the stored
 * value and whenever the dialog commits a new value through the change listener. reloadPreferences
 * and hideRemoveAdsButton let the host rebuild the screen or drop the ads category.
 */
package com.selravo.minesweeper.fragment;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.torverel.ivorysdk.core.Ivory_Java;
import com.selravo.minesweeper.R;
import com.selravo.minesweeper.activities.BillingActivity;
import com.selravo.minesweeper.activities.PreferencesActivity;
import com.selravo.minesweeper.components.SeekBarDialogPreference;
import com.selravo.minesweeper.components.SeekBarPreferenceDialogFragment;
import com.selravo.minesweeper.util.InfosWrapper;
import com.selravo.minesweeper.util.Util;
import com.selravo.minesweeper.util.UtilInfos;

import io.torverel.commons.android.MM_SupportHelper;

import java.util.List;

public class PreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Tag under which the slider dialog is shown, used to detect one already open.
     */
    private static final String TAG_DIALOG_LONG_TOUCH_DELAY = "TAG_DIALOG_LONG_TOUCH_DELAY";

    private Preference aboutPref;
    private Preference ratePref;
    private Preference contactPref;
    private Preference othersPref;
    private Preference websitePref;
    private Preference privacyPolicy;
    private Preference privacyCenter;
    private Preference removeAdsPref;
    private Preference helpAndFaq;

    private SeekBarDialogPreference longTouchDelayPref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the delay title from storage each time the screen comes back.
        displayValues();
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // While a slider dialog is open, every further dialog request is ignored, so repeated taps
        // cannot stack duplicates.
        if (getParentFragmentManager().findFragmentByTag(TAG_DIALOG_LONG_TOUCH_DELAY) != null) {
            return;
        }

        if (preference instanceof SeekBarDialogPreference) {
            DialogFragment f = SeekBarPreferenceDialogFragment.newInstance(preference.getKey());
            // The dialog finds its preference through this target fragment, using the key passed
            // to newInstance.
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), TAG_DIALOG_LONG_TOUCH_DELAY);
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    public void reloadPreferences() {
        // Clearing the screen first makes init build a new screen instead of adding the XML items
        // to the current one.
        setPreferenceScreen(null);
        init();
        displayValues();
    }

    public void hideRemoveAdsButton() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        Preference adsCat = findPreference("ads_cat");
        // The null check makes repeated calls harmless once the category is gone.
        if (adsCat != null) {
            preferenceScreen.removePreference(adsCat);
        }
    }

    private void init() {
        // Must run before any lookup, since installPrefsListener finds every item added here.
        addPreferencesFromResource(R.xml.prefs);

        installPrefsListener();
    }

    private void installPrefsListener() {
        // About
        aboutPref = findPreference("about");
        // Only rate and others are checked for null, since the XML may leave them out; every other
        // key is used directly, so the XML must define it.
        aboutPref.setOnPreferenceClickListener(prefClickListener);

        // Rate
        if (null != (ratePref = findPreference("rate"))) {
            ratePref.setOnPreferenceClickListener(prefClickListener);
        }

        // Other app
        if (null != (othersPref = findPreference("others"))) {
            othersPref.setOnPreferenceClickListener(prefClickListener);
        }

        // Website link
        websitePref = findPreference("website");
        websitePref.setOnPreferenceClickListener(prefClickListener);

        // Contact
        contactPref = findPreference("contact");
        contactPref.setOnPreferenceClickListener(prefClickListener);

        // Remove ads button
        removeAdsPref = findPreference("remove_ads");
        removeAdsPref.setOnPreferenceClickListener(prefClickListener);

        // Privacy policy button
        privacyPolicy = findPreference("privacy_policy");
        privacyPolicy.setOnPreferenceClickListener(prefClickListener);

        // Privacy center button
        privacyCenter = findPreference("privacy_center");
        // The privacy center title comes from the consent helper rather than from the XML.
        privacyCenter.setTitle(Ivory_Java.ConsentHelper.GetPrivacyCenterText());
        privacyCenter.setOnPreferenceClickListener(prefClickListener);

        // Help and FAQ button
        helpAndFaq = findPreference("help_and_faq");
        helpAndFaq.setOnPreferenceClickListener(prefClickListener);

        // Terms of service button
        Preference termsOfService = findPreference("terms_of_service");
        termsOfService.setOnPreferenceClickListener(prefClickListener);

        // Copyright
        Preference copyright = findPreference("copyright");
        copyright.setOnPreferenceClickListener(prefClickListener);

        // longTouchDelay
        longTouchDelayPref = findPreference("longTouchDelay");
        // Only the delay item gets the change listener, which rewrites its title.
        longTouchDelayPref.setOnPreferenceChangeListener(prefChangeListener);
    }

    // Action when click on a preference
    private Preference.OnPreferenceClickListener prefClickListener = preference -> {
        String key = preference.getKey();

        // Every click first calls getOutbox on the host when it is a PreferencesActivity, whatever
        // the key.
        if (getActivity() instanceof PreferencesActivity) {
            ((PreferencesActivity) getActivity()).getOutbox();
        }

        if ("about".equals(key)) {
            // UI dialog - Information (about)
            UtilInfos.showAbout(getActivity());
        } else if ("others".equals(key)) {
            // others apps
            InfosWrapper.otherApps(getContext());
        } else if ("website".equals(key)) {
            // website
            UtilInfos.launchUrl(getContext(), "https://publisher.example/");
        } else if ("terms_of_service".equals(key)) {
            // Terms of service
            UtilInfos.launchUrl(getContext(), "https://publisher.example/terms-of-service/");
        } else if ("privacy_policy".equals(key)) {
            // Privacy policy
            Ivory_Java.ConsentHelper.ShowPrivacyPolicyWebView();
        } else if ("privacy_center".equals(key)) {
            // Privacy center
            Ivory_Java.ConsentHelper.ShowPrivacyCenter();
        } else if ("rate".equals(key)) {
            // rate
            InfosWrapper.rate(getContext());
        } else if ("contact".equals(key)) {
            // contact
            contactSupport();
        } else if ("remove_ads".equals(key)) {
            // remove ads
            if (getActivity() instanceof BillingActivity) {
                ((BillingActivity) getActivity()).purchaseRemoveAds();
            }
        } else if ("copyright".equals(key)) {
            // copyright
            UtilInfos.launchUrl(getContext(), "https://publisher.example/");
        } else if ("help_and_faq".equals(key)) {
            // help and FAQ
            UtilInfos.launchUrl(getContext(), "https://help.publisher.example/hc/en-us");
        }

        // The click counts as handled for every key, including keys not listed above.
        return true;
    };

    // Action when a preference value changes
    private Preference.OnPreferenceChangeListener prefChangeListener = (preference, newValue) -> {
        String key = preference.getKey();

        if ("longTouchDelay".equals(key)) {
            // Reached from the slider dialog's callChangeListener before the value is stored; e.g.
            // 400 gives a title ending in " : 400 ms".
            updateEntry(preference, R.string.long_touch_delay, String.valueOf(newValue) + " ms");
        }

        // Returning true lets the dialog persist the new value.
        return true;
    };

    private void contactSupport() {
        // Stays null when the host is not a BillingActivity, so no purchased ids are sent.
        List<String> purchasedIds = null;
        if (getActivity() instanceof BillingActivity) {
            purchasedIds = ((BillingActivity) getActivity()).getPurchasedProductIds();
        }
        // Passes the app name, the purchased ids and the SDK user id to the support helper.
        MM_SupportHelper.contactSupport(getContext(), "support@publisher.example",
                new MM_SupportHelper.MM_SupportMetadata("Minesweeper",
                        purchasedIds,
                        null,
                        Ivory_Java.Instance.UserProfile.GetUserId())
        );
    }

    /**
     * Based on preference value
     * Update preference entry value
     * Show in string message the user choice
     *
     * @param preference preference item
     * @param resId      Resource id
     * @param value      preference value
     */
    private void updateEntry(Preference preference, int resId, String value) {
        // The title becomes the resource text, then " : ", then the value; a null or empty value
        // leaves the current title unchanged.
        final String strHead = getString(resId);
        if (value == null || "".equals(value)) {
            return;
        }

        preference.setTitle(strHead + " : " + value);
    }

    private void displayValues() {
        // Falls back to the default delay when none is stored.
        final int longTouchDelay = Util.getPreferenceValue("longTouchDelay", Util.DEFAULT_LONG_TOUCH, getContext());
        updateEntry(longTouchDelayPref, R.string.long_touch_delay, longTouchDelay + " ms");
    }

}
