/*
 * Wraps the ads SDK. initializeIvory sets up the core instance, and the consent request's callback
 * starts the ads and analytics modules before running the caller's callback.
 */
package com.selravo.minesweeper.util

import android.app.Application
import android.content.Context
import com.torverel.ivorysdk.core.Ivory_Java

object IvoryHelper {

    @JvmStatic
    fun initializeIvory(application: Application) {
        Ivory_Java.Instance.Initialize(application)
    }

    /**
     * The ads and analytics modules start only once consent was asked.
     */
    @JvmStatic
    fun requestConsentAndInitializeModules(context: Context, callback: () -> Unit) {
        Ivory_Java.ConsentHelper.RequestConsent(context) {
            Ivory_Java.Instance.Ads.Initialize()
            Ivory_Java.Instance.Analytics.Initialize()
            callback()
        }
    }
}
