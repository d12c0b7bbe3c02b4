/*
 * Wraps one Play Billing client for an activity. It connects on construction and records the
 * latest setup or disconnect response code. After setup it refreshes the listener and, on success,
 * pushes the current purchases. Later purchase updates reach the listener only with an OK result.
 * Queries and purchase flows need a live connection, and destroy ends it.
 */
package com.daltano.watercat.billing

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener

class BillingManager(private val activity: Activity, private val listener: PurchaseListener) : PurchasesUpdatedListener {

    interface PurchaseListener {
        fun onPurchasesUpdated(purchases: List<Purchase>)
        fun refreshFragments()
    }

    interface BillingUpdatesListener : PurchaseListener {
        fun onBillingClientSetupFinished()
        /**
         * Lets a setup listener be notified through the same hook that connect's callbacks call.
         */
        override fun refreshFragments() = onBillingClientSetupFinished()
    }

    private val billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build()
    /**
     * Stays SERVICE_DISCONNECTED until setup reports and goes back to it when the service drops.
     * The three getters below all return this value.
     */
    private var code = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED

    val responseCodeAsBillingResult get() = code

    init {
        // Both outcomes refresh the listener, but only success queries purchases.
        connect(Runnable { listener.refreshFragments(); queryPurchases() }, Runnable { listener.refreshFragments() })
    }

    fun isReady() = billingClient.isReady

    fun connect(onSuccess: Runnable, onFailure: Runnable) {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                code = result.responseCode
                if (code == BillingClient.BillingResponseCode.OK) onSuccess.run() else onFailure.run()
            }

            override fun onBillingServiceDisconnected() {
                code = BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
            }
        })
    }

    fun responseCode() = code

    fun getBillingClientResponseCode() = code

    /**
     * Queries owned in-app purchases synchronously; the list can be null.
     */
    fun getPurchases(): List<Purchase>? = billingClient.queryPurchases(BillingClient.SkuType.INAPP).purchasesList

    /**
     * Returns the first purchase with a matching sku, or null when there is none or the list is
     * null.
     */
    fun findPurchase(sku: String) = getPurchases()?.firstOrNull { it.sku == sku }

    fun queryPurchases() {
        getPurchases()?.let { listener.onPurchasesUpdated(it) }
    }

    fun querySkuDetailsAsync(skuType: String, skuList: List<String>, responseListener: SkuDetailsResponseListener) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType).build(), responseListener)
    }

    fun initiatePurchaseFlow(sku: String, skuType: String) {
        querySkuDetailsAsync(skuType, listOf(sku), SkuDetailsResponseListener { _, details ->
            details?.firstOrNull()?.let { billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(it).build()) }
        })
    }

    fun consumeAsync(purchaseToken: String, consumeListener: ConsumeResponseListener) {
        billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(), consumeListener)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Non-OK results and null lists are dropped without telling the listener.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) listener.onPurchasesUpdated(purchases)
    }

    fun destroy() = billingClient.endConnection()
}
