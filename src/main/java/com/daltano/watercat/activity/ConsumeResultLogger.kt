/*
 * Logs the response code and purchase token of each consume request started while deleting an
 * account in LoginActivity.
 */
package com.daltano.watercat.activity

import android.util.Log
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener

object ConsumeResultLogger : ConsumeResponseListener {

  override fun onConsumeResponse(result: BillingResult, purchaseToken: String) {
    Log.d("LoginActivity", "${result.responseCode}: Token $purchaseToken")
  }
}
