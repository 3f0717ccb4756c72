// Stands in for the Play Billing library: nothing is paid or owned unless a test's own call says so.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

class BillingResult(val responseCode: Int)

class Purchase(skus: List<String>) {
    object PurchaseState {
        const val PURCHASED = 1
    }

    val purchaseState = PurchaseState.PURCHASED
    val skus = ArrayList(skus)
}

class SkuDetails(val sku: String)

class SkuDetailsParams(val skusList: List<String>, val skuType: String) {
    class Builder {
        private var skus = listOf<String>()
        private var type = BillingClient.SkuType.INAPP
        fun setSkusList(skus: List<String>) = apply { this.skus = skus }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val skuDetails: SkuDetails) {
    class Builder {
        private var details: SkuDetails? = null
        fun setSkuDetails(details: SkuDetails) = apply { this.details = details }
        fun build() = BillingFlowParams(details!!)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>)
}

fun interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(result: BillingResult, details: MutableList<SkuDetails>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object SkuType {
        const val INAPP = "inapp"
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases() = this
        fun build() = BillingClient(listener!!)
    }

    var isReady = false
        private set

    /**
     * Play Billing finishes setup asynchronously; this stub calls onBillingSetupFinished at once,
     * inside startConnection, and always with OK.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = true
        stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    fun endConnection() {
        isReady = false
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, detailsListener: SkuDetailsResponseListener) {
        detailsListener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK), params.skusList.map(::SkuDetails).toMutableList())
    }

    fun queryPurchasesAsync(skuType: String, purchasesListener: PurchasesResponseListener) {
        // Unlike Play Billing, which returns the account's purchases from Google Play, this
        // ignores skuType and answers from one set shared by every client, one purchased Purchase
        // per owned sku.
        purchasesListener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned.map { Purchase(listOf(it)) }.toMutableList())
    }

    /** The flow's outcome reaches the PurchasesUpdatedListener: cancelled unless a test allowed it. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails.sku
        val code = when {
            sku in owned -> BillingResponseCode.ITEM_ALREADY_OWNED
            nextPurchaseSucceeds -> BillingResponseCode.OK
            else -> BillingResponseCode.USER_CANCELED
        }
        nextPurchaseSucceeds = false
        if (code == BillingResponseCode.OK) owned += sku
        // The listener runs before launchBillingFlow returns, whereas the real library shows the
        // purchase screen and reports the outcome later.
        listener.onPurchasesUpdated(BillingResult(code), if (code == BillingResponseCode.OK) mutableListOf(Purchase(listOf(sku))) else null)
        return BillingResult(BillingResponseCode.OK)
    }

    companion object {
        private val owned = mutableSetOf<String>()
        private var nextPurchaseSucceeds = false

        @JvmStatic fun newBuilder(context: Context) = Builder(context)

        /** Test-only switch: the next purchase flow ends paid. */
        @JvmStatic fun succeedNextPurchaseForTest() {
            nextPurchaseSucceeds = true
        }

        /** Test-only switch: marks sku as owned or not. */
        @JvmStatic fun setOwnedForTest(sku: String, isOwned: Boolean) {
            if (isOwned) owned += sku else owned -= sku
        }
    }
}
