/*
 * Helpers for a Firebase user's sign-in providers and for turning a billing Purchase into a field
 * map.
 */
package com.daltano.watercat.util2

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.google.firebase.Timestamp
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseUser
import java.util.Date

fun FirebaseUser?.hasPasswordProvider() = this?.providerData?.any { it.providerId == EmailAuthProvider.PROVIDER_ID } ?: false

/**
 * Purchase time in milliseconds becomes a Firebase Timestamp; type is always in-app.
 */
fun Purchase.toMap() = mapOf(
    "token" to purchaseToken,
    "signature" to signature,
    "sku" to sku,
    "appId" to packageName,
    "time" to Timestamp(Date(purchaseTime)),
    "type" to BillingClient.SkuType.INAPP
)
