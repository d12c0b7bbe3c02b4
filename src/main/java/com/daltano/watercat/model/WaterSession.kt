/*
 * Realm record keyed by count, which is stored in the id column, with start and end times in
 * milliseconds; goal is kept only in memory. copy returns a standalone object that carries count
 * and both times but not goal.
 */
package com.daltano.watercat.model

import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmField

open class WaterSession(): RealmObject() {
  constructor(
    count: Int,
    startMillis: Long = 0L,
    endMillis: Long = 0L
  ) : this() {
    this.count = count
    this.startMillis = startMillis
    this.endMillis = endMillis
  }
  private var startMillis: Long = 0L
  private var endMillis: Long = 0L
  var startTime: Long get() = startMillis; set(value) { startMillis = value }
  val endTime: Long get() = endMillis

  @PrimaryKey
  @RealmField(name = "id")
  private var count = 0

  val countValue get() = count
  val id get() = count

  /** Expected length of the chunk's inclusive byte range; 0 while the end is unknown. */
  val duration: Long get() = if (endMillis > 0) endMillis - startMillis + 1 else 0L

  // Not persisted by Realm
  @Ignore
  var goal = 0

  /**
   * Plain difference of the stored values, with no unit conversion: a start of 1000 and an end of
   * 4000 give 3000.
   */
  val totalSeconds: Long
    get() = endMillis - startMillis



  public fun copy(): WaterSession =
    WaterSession(count, 0L, 0L).also {
      it.startMillis = startMillis
      it.endMillis = endMillis
    }

  /**
   * Sets the same field that the startTime setter writes.
   */
  fun setStartTimestamp(startMillis: Long) {
    this.startMillis = startMillis
  }

  fun setEndTimestamp(endMillis: Long) {
    this.endMillis = endMillis
  }

  override fun toString(): String {
    return "$count=> $startMillis -- $endMillis"

  }

  companion object

}
