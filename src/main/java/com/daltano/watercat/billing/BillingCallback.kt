/*
 * Receives purchase updates, a ready BillingManager, and billing error codes.
 */
package com.daltano.watercat.billing

import com.android.billingclient.api.Purchase

interface BillingCallback {
    fun onPurchasesUpdated(purchases: List<Purchase>)
    fun onBillingManagerReady(billingManager: BillingManager)
    fun onBillingError(errCode: Int)
}
