/*
 * Turns Play Billing's purchase callback into one that receives only the list, with null replaced
 * by an empty list and the result code ignored.
 */
package com.daltano.watercat.billing.listener

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

interface PurchaseListener : PurchasesUpdatedListener {
    fun onPurchasesUpdated(purchases: List<Purchase>)
    fun onDisconnected()
    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) = onPurchasesUpdated(purchases.orEmpty())
}
