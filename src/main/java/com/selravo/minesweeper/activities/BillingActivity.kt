/*
 * Abstract base activity that holds one billing helper, created in onCreate with this activity as
 * both context and callback receiver, and forwards onResume and onDestroy to it. Subclasses
 * override only the callback hooks they need, since all four default to doing nothing.
 */
package com.selravo.minesweeper.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selravo.minesweeper.billing.BillingHelper

abstract class BillingActivity : AppCompatActivity(), BillingHelper.BillingCallbacks {

    private var billingHelper: BillingHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingHelper = BillingHelper(this, this)
    }

    override fun onResume() {
        super.onResume()
        billingHelper?.onResume()
    }

    override fun onDestroy() {
        billingHelper?.onDestroy()
        super.onDestroy()
    }

    fun purchaseRemoveAds() {
        billingHelper?.purchaseRemoveAds(this)
    }

    /**
     * Returns null while the helper is unset, that is, before onCreate has run.
     */
    fun getPurchasedProductIds(): List<String?>? {
        return billingHelper?.purchasedProducts
    }

    override fun purchaseSuccessful() {
        // nothing
    }

    override fun purchaseError() {
        // nothing
    }

    override fun premiumRestored() {
        // nothing
    }

    override fun premiumLost() {
        // nothing
    }
}
