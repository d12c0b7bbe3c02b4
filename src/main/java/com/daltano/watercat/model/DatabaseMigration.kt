/*
 * Sets up two Realm configurations at schema version 2: a default on-disk one and an in-memory one
 * named temp.realm, both upgraded by this migration. migrate steps an old schema forward one
 * version at a time, so a database at version 0 passes through both upgrade blocks in order. The
 * two private helpers make field changes idempotent, so the first step still works on schemas that
 * already have some of its changes.
 */
package com.daltano.watercat.model

import io.realm.DynamicRealm
import io.realm.FieldAttribute
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import io.realm.RealmObjectSchema
import java.util.Date

class DatabaseMigration: RealmMigration {
  companion object {
    /**
     * Built once, when the companion is first accessed; each configuration gets its own
     * DatabaseMigration instance.
     */
    val configuration: RealmConfiguration
    val tempConfiguration: RealmConfiguration

    init {
      val builder = RealmConfiguration.Builder()
      builder.schemaVersion(2)
      builder.migration(DatabaseMigration())
      configuration = builder.build()

      val tempBuilder = RealmConfiguration.Builder()
      tempBuilder.name("temp.realm")
      tempBuilder.schemaVersion(2)
      tempBuilder.migration(DatabaseMigration())
      // In-memory Realm data is lost once the last instance is closed, so this configuration suits
      // scratch data.
      tempBuilder.inMemory()
      tempConfiguration = tempBuilder.build()
    }

  }

  override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
    val schema = realm.schema
    // Advanced at the end of each block: with oldVersion 0 the first block raises it to 1, so the
    // second block also runs, while oldVersion 1 goes straight to the second block.
    var version = oldVersion.toInt()
    if (version == 0) {
      val qh = schema.get("Queue")
      if (qh != null) {
        removeFieldIfExists(qh, "hasSchedule")
        addFieldIfMissing(qh, "groupLevel", Int::class.java)
      }
      val pih = schema.get("PurchaseItem")
      if (pih != null) {
        removeFieldIfExists(pih, "purchaseTime")
        removeFieldIfExists(pih, "purchaseToken")
        removeFieldIfExists(pih, "signature")
        removeFieldIfExists(pih, "orderId")
        addFieldIfMissing(pih, "type", String::class.java)
        addFieldIfMissing(pih, "purchased", Boolean::class.java)
        addFieldIfMissing(pih, "freeDescription", String::class.java)
      }

      val phr = schema.get("PurchaseHistory")
      // Created only when absent, keyed by orderId and linked to the PurchaseItem schema, matching
      // the fields of the PurchaseHistory model.
      if (phr==null) {
        schema.create("PurchaseHistory")
          .addField("orderId", String::class.java, FieldAttribute.PRIMARY_KEY)
          .addField("signature", String::class.java)
          .addField("token", String::class.java)
          .addField("time", Date::class.java)
          .addField("verified", Boolean::class.java)
          .addRealmObjectField("purchase", schema.get("PurchaseItem")!!)
      }

      version++
    }

    // Marks date and url fields as required; each class is touched only if it is present in the
    // schema.
    if (version == 1) {
      schema.get("Task")?.apply {
        this.setRequired("dateAdded", true)
      }
      schema.get("Queue")?.apply {
        this.setRequired("dateAdded", true)
      }
      schema.get("Schedule")?.apply {
        this.setRequired("dateAdded", true)
      }
      schema.get("PurchaseHistory")?.apply {
        this.setRequired("orderId", true)
        this.setRequired("time", true)
      }
      schema.get("WebBookmark")?.apply {
        this.setRequired("url", true)
        this.setRequired("date", true)
      }
      schema.get("WebHistory")?.apply {
        this.setRequired("url", true)
        this.setRequired("date", true)
      }
      schema.get("WebHomepage")?.apply {
        this.setRequired("url", true)
      }
      schema.get("WebMedia")?.apply {
        this.setRequired("url", true)
      }
    }
  }

  private fun removeFieldIfExists(schema: RealmObjectSchema, field: String) {
    if (schema.hasField(field)) {
      schema.removeField(field)
    }
  }

  private fun addFieldIfMissing(schema: RealmObjectSchema, field: String, type: Class<*>) {
    if (!schema.hasField(field)) {
      schema.addField(field, type)
    }
  }

}
