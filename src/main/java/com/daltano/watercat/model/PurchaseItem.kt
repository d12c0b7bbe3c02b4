/*
 * Describes one purchasable product by its sku. Version limits and the free-text description come
 * from a JSON catalog through fromJson, while the display name and price text are filled later
 * from billing SkuDetails via applyDetails. Equality and hash use the sku alone, so two entries
 * for the same sku collide in sets and maps.
 */
package com.daltano.watercat.model

import com.android.billingclient.api.SkuDetails
import io.realm.RealmObject
import org.json.JSONException
import org.json.JSONObject

open class PurchaseItem(
  private var sku: String? = null,
  private var minApi: Int? = null,
  private var minVersionCode: Int? = null,
  private var minVersionName: String? = null,
  private var name: String? = null,
  private var priceText: String? = null,
  private var price: String? = null,
  private var freeDescription: String? = null,
  private var purchased: Boolean = false,
  private var description: String? = null
): RealmObject() {



  companion object {
    @Throws(JSONException::class)
    fun fromJson(o: JSONObject): PurchaseItem = PurchaseItem().also {
      // getString throws JSONException when sku is missing, and optInt yields 0 for an absent
      // minAPI or minVersionCode, so those fields become 0 rather than null.
      it.assignName(o.getString("sku"))
      it.assignMinApi(o.optInt("minAPI"))
      it.assignMinVersionCode(o.optInt("minVersionCode"))
      it.assignMinVersionName(o.optString("minVersionName", null))
      it.assignFreeDescription(o.optString("freeDescription", null))
      // a JSON null comes back as the text "null"
      if (it.readFreeDescription() == "null") {
        it.assignFreeDescription(null)
      }
    }
  }

  fun readPrice(): String? = this.price
  fun readFreeDescription(): String? = this.freeDescription
  fun readMinApi(): Int? = this.minApi
  fun readMinVersionCode(): Int? = this.minVersionCode
  fun readMinVersionName(): String? = this.minVersionName

  fun readName(): String? = this.name
  fun readPriceText(): String? = this.priceText
  fun readSku(): String? = this.sku

  fun applyDetails(details: SkuDetails) {
    this.description = details.type
    this.priceText = details.price
    this.price = details.description
    // The name keeps only the trimmed title text before the first parenthesis: a title such as
    // "Pro (App)" becomes "Pro", and a title without one is kept whole.
    val devideWither = details.title.contains("(")
    this.name = details.title.substring(
      0, if (devideWither) details.title.indexOf('(') else details.title.length
    ).trim()
  }
  fun assignDetails(details: SkuDetails) = applyDetails(details)
  fun assignPurchased(value: Boolean) { purchased = value }
  fun assignMinApi(value: Int?) { minApi = value }
  fun assignMinVersionCode(value: Int?) { minVersionCode = value}
  fun assignFreeDescription(value: String?) { freeDescription = value}
  fun assignMinVersionName(value: String?) { minVersionName = value }
  fun assignName(value: String?) { sku = value }

  override fun equals(other: Any?): Boolean {
    return other is PurchaseItem && other.sku == this.sku
  }

  override fun hashCode(): Int {
    // A null sku hashes to 0.
    return sku.hashCode()
  }


}
