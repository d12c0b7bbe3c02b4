package com.daltano.watercat.model

import com.android.billingclient.api.Purchase
import com.google.firebase.firestore.i_2
import io.realm.Realm
import io.realm.RealmObject
import java.util.Date

open class PurchaseHistory(
  private var orderId: String = "",
  private var signature: String? = null,
  private var token: String? = null,
  private var time: Date = Date(),
  private var verified: Boolean = false,
  private var purchase: PurchaseItem? = null
): RealmObject()
{
  companion object {
    fun clearPurchases() {
      // use closes the default Realm instance when the block ends, even on an exception.
      Realm.getDefaultInstance().use {
        // History rows and purchased flags are handled in the same transaction block. PurchaseItem
        // rows themselves are kept, with purchased set to false.
        it.b(Realm.Transaction { db ->
          db.where(PurchaseHistory::class.java).findAll().c()
          db.where(PurchaseItem::class.java).findAll().forEach {
            it.assignPurchased(false)
          }
        })
      }
    }
  }
  /**
   * verified stays false and no PurchaseItem is linked. Attach one afterwards with
   * linkPurchaseItem.
   */
  constructor(purchase: Purchase): this() {
    this.orderId = purchase.orderId
    this.signature = purchase.f()
    this.token = purchase.e()
    this.time = Date(purchase.purchaseTime)
  }

  constructor(doc: i_2): this() {
    this.orderId = doc.b()
    this.signature = doc.b("signature")
    this.token = doc.b("token")
    // A missing time falls back to the current time, and a missing verified flag to false.
    this.time = doc.c("time")?.i() ?: Date()
    this.verified = doc.a("verified") ?: false
  }
  fun readOrderId(): String = orderId
  fun readPurchaseItem(): PurchaseItem? = purchase
  fun readTime(): Date = time
  fun readVerified(): Boolean = verified
  fun linkPurchaseItem(item: PurchaseItem?) { this.purchase = item }

  /**
   * Equality looks only at orderId, whatever the other fields hold.
   */
  override fun equals(other: Any?): Boolean {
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
