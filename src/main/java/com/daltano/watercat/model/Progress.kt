/*
 * Persists one download part's progress in Realm and passes it between components as a Parcelable.
 * setValues normalises percent, current and total together. updateProgress reads current and total
 * as percentages of a given overall length and derives startTime and endTime from them. The alias
 * properties expose the same six fields under other names.
 */
package com.daltano.watercat.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField
import kotlin.math.roundToLong

@RealmClass
open class Progress(

    @PrimaryKey
    @RealmField(name = "taskId")
    var key: Int = 0,

    @RealmField(name = "number")
    var percent: Int = 0,

    var current: Int = 0,

    var total: Int = 0,

    var startTime: Long = 0,

    var endTime: Long = 0

) : RealmObject(), Parcelable {

    /**
     * Goes through the four-argument constructor, so setValues runs again: a source with current 0
     * comes back with percent 1.
     */
    fun copy(): Progress = Progress(key, percent, current, total).apply {
        startTime = this@Progress.startTime
        endTime = this@Progress.endTime
    }

    constructor(key: Int) : this() {
        this.key = key
    }

    constructor(key: Int, percent: Int, current: Int, total: Int) : this() {
        this.key = key
        setValues(percent, current, total)
    }

    val elapsed: Long get() = endTime - startTime
    val totalSize get() = elapsed

    // Zero-padded to the last three digits
    val percentText: String
        get() {
            // At least three characters are guaranteed: 7 gives "007", 42 gives "042".
            val padded = "00$percent"
            return padded.substring(padded.length - 3, padded.length)
        }
    val extension get() = percentText

    fun updateKey(key: Int) {
        this.key = key
    }

    /**
     * Each rule tests the arguments, not the stored fields: (5, 0, 40) stores percent 1, and (1,
     * 30, 60) stores current 0.
     */
    fun setValues(percent: Int, current: Int, total: Int) {
        this.percent = if (current == 0) 1 else percent
        this.current = if (percent == 1) 0 else current
        this.total = total
    }

    /**
     * With finishedTime 1000, current 25 and total 50 give startTime 251, one past the 250 where a
     * range ending at 25 percent stops, and endTime 500. Total 100 takes finishedTime directly, so
     * the final range ends exactly at it.
     */
    fun updateProgress(finishedTime: Long) {
        if (current == 0) {
            startTime = 0
            endTime = (total.toFloat() * finishedTime / 100).roundToLong()
        } else {
            startTime = (current.toFloat() * finishedTime / 100f).roundToLong() + 1
            endTime = if (total == 100) finishedTime else (total * finishedTime.toFloat() / 100f).roundToLong()
        }
    }

    override fun describeContents(): Int = 0

    /**
     * The write order must match the reads in CREATOR, which feeds the primary constructor and so
     * bypasses setValues.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(key)
            writeInt(percent)
            writeInt(current)
            writeInt(total)
            writeLong(startTime)
            writeLong(endTime)
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Progress> {
            override fun createFromParcel(source: Parcel): Progress {
                return Progress(
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readLong(),
                    source.readLong()
                )
            }

            override fun newArray(size: Int): Array<Progress?> = arrayOfNulls(size)
        }
    }
    val partNumber get() = percent
    val startFrom get() = current
    val endAt get() = total
    fun update(partNumber: Int, startFrom: Int, endAt: Int) = setValues(partNumber, startFrom, endAt)
    /** Setting the file size places the part's byte range in it. */
    var fileSize: Long get() = elapsed; set(value) { updateProgress(value) }
    val size get() = elapsed
    val number get() = percent
    val startPercent get() = current
    val endPercent get() = total
    val startByte get() = startTime
    val endByte get() = endTime
}
