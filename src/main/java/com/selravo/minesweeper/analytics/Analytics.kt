/*
 * Singleton that maps app actions to fixed analytics event names and sends them through the Ivory
 * SDK, optionally with a parameter map serialized to a JSON string.
 */
package com.selravo.minesweeper.analytics

import com.torverel.ivorysdk.core.Ivory_Java
import org.json.JSONObject

object Analytics {

    @JvmStatic
    fun mainMenuItemClicked(menuItem: String) {
        val params = mapOf("clicked" to menuItem)
        logEvent("main_menu_click", params)
    }

    @JvmStatic
    fun appInstalledFromCrossPromo(appName: String, appPackageName: String) {
        val params = mapOf("installed" to "$appName ($appPackageName)")
        logEvent("installations_from_cross_promo", params)
    }

    @JvmStatic
    fun snowAspenInstalled(appName: String, appPackageName: String) {
        // Unlike the cross-promo event, the app label is the key here and "installed" is the
        // value.
        val params = mapOf("$appName ($appPackageName)" to "installed")
        logEvent("snow_aspen", params)
    }

    @JvmStatic
    fun startNewGame() {
        logEvent("new_game")
    }

    @JvmStatic
    fun selectDifficultyNoob() {
        logEvent("noob_game")
    }

    @JvmStatic
    fun selectDifficultyBeginner() {
        logEvent("beginner_game")
    }

    @JvmStatic
    fun selectDifficultyIntermediate() {
        logEvent("intermediate_game")
    }

    @JvmStatic
    fun selectDifficultyExpert() {
        logEvent("expert_game")
    }

    @JvmStatic
    fun selectDifficultyCustom() {
        logEvent("custom_game")
    }

    @JvmStatic
    fun menuOpenBestTimes() {
        logEvent("tap_best_times")
    }

    @JvmStatic
    fun menuOpenPreferences() {
        logEvent("tap_preferences")
    }

    private fun logEvent(event: String) {
        Ivory_Java.Instance.Analytics.LogEvent(event)
    }

    private fun logEvent(event: String, params: Map<String, Any>) {
        // Any serialization failure yields null, so the event is still logged, just without
        // parameters. For example, mapOf("clicked" to "settings") becomes {"clicked":"settings"}.
        val paramsJson: String? = try {
            JSONObject(params).toString()
        } catch (ignored: Exception) {
            null
        }
        // An empty map serializes to {} and is still sent as parameters; only a null result drops
        // them.
        if (paramsJson.isNullOrEmpty()) {
            Ivory_Java.Instance.Analytics.LogEvent(event)
        } else {
            Ivory_Java.Instance.Analytics.LogEvent(event, paramsJson)
        }
    }
}
