/*
 * Singleton wrapper around the Ivory SDK that decides whether ads may run, drives the one named
 * banner and emits game events by name. loadBanner either hands back a banner view that already
 * exists or waits for the SDK's banner-loaded event, so callers such as the container view may
 * receive the view later.
 */
package com.selravo.minesweeper.ads

import android.content.Context
import android.view.View
import com.torverel.ivorysdk.core.Ivory_Java
import com.selravo.minesweeper.util.InfosWrapper
import com.selravo.minesweeper.util.Util

object AdsEngine {

    private const val BANNER_NAME = "banner_1"

    @JvmStatic
    fun canShowAds(context: Context): Boolean {
        // Ads are allowed only when neither the pro flag nor the premium flag is set.
        return !(InfosWrapper.isGooglePro() || Util.isPremium(context))
    }

    @JvmStatic
    fun disableAds() {
        Ivory_Java.Instance.Ads.Disable()
    }

    fun loadBanner(bannerCallback: (bannerView: View) -> Unit) {
        val bannerView = getBannerView(BANNER_NAME)
        if (bannerView != null) {
            bannerCallback(bannerView)
        } else {
            // If the banner is not ready yet, wait for the SDK's banner-loaded event. Data that
            // does not name this banner is ignored. The view is fetched again so that the callback
            // only ever gets a non-null view.
            Ivory_Java.Instance.Events.AddOneTimeListener(Ivory_Java.SystemEvents.ADS_BANNER_Loaded) { _: String, data: String ->
                if (data.contains(BANNER_NAME)) {
                    getBannerView(BANNER_NAME)?.let(bannerCallback)
                }
            }
        }
    }

    fun showBanner(): Boolean {
        return Ivory_Java.Instance.Ads.ShowBanner(BANNER_NAME)
    }

    fun hideBanner(): Boolean {
        return Ivory_Java.Instance.Ads.HideBanner(BANNER_NAME)
    }

    @JvmStatic
    fun sideMenuOpened() {
        emitEvent("side_menu_opened")
    }

    @JvmStatic
    fun gameWon() {
        emitEvent("game_won")
    }

    @JvmStatic
    fun gameLost() {
        emitEvent("game_lost")
    }

    @JvmStatic
    fun startNewGame() {
        emitEvent("start_new_game")
    }

    @JvmStatic
    fun difficultyChanged() {
        emitEvent("difficulty_changed")
    }

    private fun emitEvent(eventName: String) {
        Ivory_Java.Instance.Events.Emit(eventName)
    }

    private fun getBannerView(bannerName: String): View? {
        return Ivory_Java.Instance.Ads.GetBannerView(bannerName)
    }
}
