/*
 * Stores one purchase keyed by its order id, filled either from a billing-library Purchase or from
 * a Firestore document, with an optional link to the PurchaseItem it covers. clear wipes all
 * history and resets every item's purchased flag together.
 */
package com.daltano.watercat.model

import com.android.billingclient.api.Purchase
import com.google.firebase.firestore.DocumentSnapshot
import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.util.Date

open class PurchaseHistory(
  @PrimaryKey
  private var orderId: String = "",
  private var signature: String? = null,
  private var token: String? = null,
  private var time: Date = Date(),
  private var verified: Boolean = false,
  private var purchase: PurchaseItem? = null
): RealmObject()
{
  companion object {
    fun clear() = clearPurchases()
    fun clearPurchases() {
      // use closes the Realm after the transaction, and the deletion and the flag resets commit as
      // one unit.
      Realm.getDefaultInstance().use {
        it.executeTransaction(Realm.Transaction { db ->
          db.where(PurchaseHistory::class.java).findAll().deleteAllFromRealm()
          db.where(PurchaseItem::class.java).findAll().forEach {
            it.assignPurchased(false)
          }
        })
      }
    }
  }
  /**
   * verified stays false and no item is linked; callers attach one with linkPurchaseItem.
   */
  constructor(purchase: Purchase): this() {
    this.orderId = purchase.orderId
    this.signature = purchase.signature
    this.token = purchase.purchaseToken
    this.time = Date(purchase.purchaseTime)
  }

  constructor(doc: DocumentSnapshot): this() {
    this.orderId = doc.id
    this.signature = doc.getString("signature")
    this.token = doc.getString("token")
    // A document without a time gets the current date, and one without verified counts as
    // unverified.
    this.time = doc.getTimestamp("time")?.toDate() ?: Date()
    this.verified = doc.getBoolean("verified") ?: false
  }
  fun readOrderId(): String = orderId
  fun readPurchaseItem(): PurchaseItem? = purchase
  fun readTime(): Date = time
  fun readVerified(): Boolean = verified
  fun readPurchased(): Boolean = verified
  fun linkPurchaseItem(item: PurchaseItem?) { this.purchase = item }

  override fun equals(other: Any?): Boolean {
    // Only orderId decides equality, matching the primary key.
    return other is PurchaseHistory && other.orderId == orderId
  }

  override fun hashCode(): Int {
    var result = orderId.hashCode()
    result = 31 * result + (signature?.hashCode() ?: 0)
    result = 31 * result + (token?.hashCode() ?: 0)
    result = 31 * result + time.hashCode()
    result = 31 * result + (purchase?.hashCode() ?: 0)
    return result
  }


}
