package com.selravo.minesweeper.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;

import com.selravo.minesweeper.R;
import com.selravo.minesweeper.ads.AdsEngine;
import com.selravo.minesweeper.ads.BannerAdContainerView;
import com.selravo.minesweeper.fragment.PreferencesFragment;
import com.selravo.minesweeper.scores.AccomplishmentsOutbox;
import com.selravo.minesweeper.util.Util;

public class PreferencesActivity extends BillingActivity {

    private BannerAdContainerView bannerAdContainerView;

    private AccomplishmentsOutbox outbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The banner is only assigned when ads could be shown at init, so it is null otherwise.
        if (bannerAdContainerView != null)
            bannerAdContainerView.onResume();

        // The outbox is read from the launching intent on every resume, so getOutbox returns null
        // before the first onResume or when the extra is absent.
        outbox = (AccomplishmentsOutbox) getIntent().getSerializableExtra("outbox");
    }

    private void init() {
        setContentView(R.layout.prefs);

        final Context context = getApplicationContext();
        if (AdsEngine.canShowAds(context)) {
            bannerAdContainerView = findViewById(R.id.banner_container);
            bannerAdContainerView.setVisibility(View.VISIBLE);

            // The banner's remove-ads action starts the remove-ads purchase.
            bannerAdContainerView.setup(view -> removeAdsClicked());
        } else {
            // Without ads, the banner is hidden and the fragment's remove-ads button is hidden
            // too.
            findViewById(R.id.banner_container).setVisibility(View.GONE);
            final PreferencesFragment fragment = getPreferencesFragment();
            if (fragment != null)
                fragment.hideRemoveAdsButton();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu. This adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.prefs_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. In the case of this
                // activity, the Up button is shown. Use NavUtils to allow users
                // to navigate up one level in the application structure.
                Intent i = new Intent(this, HomeActivity.class);
                if (NavUtils.shouldUpRecreateTask(this, i)) {
                    // This activity is NOT part of this app's task, so create a new task
                    // when navigating up, with a synthesized back stack.
                    TaskStackBuilder.from(this)
                            // Add all of this activity's parents to the back stack
                            .addNextIntent(i)
                                    // Navigate up to the closest parent
                            .startActivities();
                    // Finish so this screen does not stay in the old task once the new task has
                    // started.
                    finish();
                } else {
                    // This activity is part of this app's task, so simply
                    // navigate up to the logical parent activity.
                    NavUtils.navigateUpTo(this, i);
                }
                return true;
            case R.id.reset:
                resetDefaultPrefs();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public AccomplishmentsOutbox getOutbox() {
        return outbox;
    }

    private void resetDefaultPrefs() {
        Context context = getApplicationContext();
        // Only these three keys are reset; any other stored preferences keep their values.
        Util.saveInPreferences(context, "longTouchDelay", Util.DEFAULT_LONG_TOUCH);
        Util.saveInPreferences(context, "enable_zoom", true);
        Util.saveInPreferences(context, "enable_play_games", true);

        final PreferencesFragment fragment = getPreferencesFragment();
        if (fragment != null)
            fragment.reloadPreferences();

        Toast.makeText(this, R.string.default_resetted, Toast.LENGTH_SHORT).show();
    }

    private void removeAdsClicked() {
        purchaseRemoveAds();
    }

    @Override
    public void purchaseSuccessful() {
        super.purchaseSuccessful();
        purchasesUpdated();
    }

    @Override
    public void premiumRestored() {
        super.premiumRestored();
        purchasesUpdated();
    }

    private void purchasesUpdated() {
        final Context context = getApplicationContext();
        // This only ever hides ad UI; nothing here shows it again if ads become allowed.
        if (!AdsEngine.canShowAds(context)) {
            AdsEngine.disableAds();
            if (bannerAdContainerView != null)
                bannerAdContainerView.setVisibility(View.GONE);

            final PreferencesFragment fragment = getPreferencesFragment();
            if (fragment != null)
                fragment.hideRemoveAdsButton();
        }
    }

    /**
     * Returns null when the container is empty or holds another kind of fragment.
     */
    private PreferencesFragment getPreferencesFragment() {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof PreferencesFragment) {
            return (PreferencesFragment) fragment;
        }
        return null;
    }

}
