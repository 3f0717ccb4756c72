/*
 * Keeps a locally stored premium flag in step with the one-time remove-ads product and reports
 * each change through the four callbacks. Every store call goes through whenReady, which runs it
 * at once on a ready client or after a successful connection. onResume queries the owned purchases
 * and corrects the flag in either direction. purchaseRemoveAds looks up the product and launches
 * the purchase flow, whose outcome later arrives in onPurchasesUpdated. purchasedProducts is
 * replaced by each query but merged on each successful purchase.
 */
package com.selravo.minesweeper.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.selravo.minesweeper.util.Util

/**
 * Buys the remove-ads item and keeps the premium flag in line with what the store says is owned.
 */
class BillingHelper(private val activity: Activity, private val callbacks: BillingCallbacks) : PurchasesUpdatedListener {

    interface BillingCallbacks {
        fun purchaseSuccessful()
        fun purchaseError()
        fun premiumRestored()
        fun premiumLost()
    }

    /**
     * This helper is the purchase listener, so every flow launched through this client reports
     * back to onPurchasesUpdated.
     */
    private val client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()

    /** Ids of the owned products; null until the store answered. */
    var purchasedProducts: List<String?>? = null
        private set

    /**
     * A failed connection or query is ignored here, leaving the flag and purchasedProducts as they
     * were.
     */
    fun onResume() = whenReady({}) {
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP) { result, purchases ->
            if (result.responseCode == BillingResponseCode.OK) updateOwned(purchases)
        }
    }

    fun onDestroy() = client.endConnection()

    /**
     * Every failure, from connecting to launching the flow, ends in purchaseError; a launched flow
     * reports its result later through onPurchasesUpdated.
     */
    fun purchaseRemoveAds(activity: Activity) = whenReady(callbacks::purchaseError) {
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(REMOVE_ADS)).setType(BillingClient.SkuType.INAPP).build()
        client.querySkuDetailsAsync(params) { result, details ->
            val sku = details?.firstOrNull()
            // Short-circuiting means the flow is launched only when the query succeeded and
            // returned the product.
            if (result.responseCode != BillingResponseCode.OK || sku == null ||
                client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(sku).build()).responseCode != BillingResponseCode.OK) {
                callbacks.purchaseError()
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        val ids = owned(purchases.orEmpty())
        when {
            result.responseCode == BillingResponseCode.OK && REMOVE_ADS in ids -> {
                // Merged rather than replaced, so ids from an earlier query are kept; distinct
                // keeps one copy, so [remove_ads] plus [remove_ads] gives [remove_ads].
                purchasedProducts = (purchasedProducts.orEmpty() + ids).distinct()
                Util.setIsPremium(activity, true)
                callbacks.purchaseSuccessful()
            }
            // Bought before: the owned purchases restore it
            result.responseCode == BillingResponseCode.ITEM_ALREADY_OWNED -> onResume()
            else -> callbacks.purchaseError()
        }
    }

    /**
     * Pending purchases are left out, so a payment still in progress never counts as owned; a
     * purchase with several SKUs adds all of them.
     */
    private fun owned(purchases: List<Purchase>) =
        purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }.flatMap { it.skus }

    private fun updateOwned(purchases: List<Purchase>) {
        val ids = owned(purchases)
        // Replaced outright, because a query returns the full list of owned items.
        purchasedProducts = ids
        val premium = Util.isPremium(activity)
        // Callbacks fire only on a change: owned and already premium, or not owned and not
        // premium, does nothing, so repeated resumes stay silent.
        if (REMOVE_ADS in ids && !premium) {
            Util.setIsPremium(activity, true)
            callbacks.premiumRestored()
        } else if (REMOVE_ADS !in ids && premium) {
            Util.setIsPremium(activity, false)
            callbacks.premiumLost()
        }
    }

    private fun whenReady(onError: () -> Unit, action: () -> Unit) {
        // A ready client runs the action synchronously and skips the connection.
        if (client.isReady) return action()
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingResponseCode.OK) action() else onError()
            }

            // A disconnect is not retried here; a later whenReady call connects again once isReady
            // is false.
            override fun onBillingServiceDisconnected() {}
        })
    }

    companion object {
        const val REMOVE_ADS = "remove_ads"
    }
}
