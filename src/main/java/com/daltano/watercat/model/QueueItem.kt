/*
 * Represents a scheduled entry that holds either a download task or a whole queue, with a name and
 * a time in milliseconds, stored in Realm and passed as a Parcelable. The secondary constructors
 * mark the wrapped task (state 2) or queue (groupLevel 2) as they attach it, which changes the
 * object passed in.
 */
package com.daltano.watercat.model

import android.os.Parcel
import android.os.Parcelable
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField
import java.util.Date

@RealmClass
open class QueueItem(

    @PrimaryKey
    @Index
    @RealmField(name = "id")
    var itemId: Int = 0,

    @RealmField(name = "running")
    var enabled: Boolean = false,

    @RealmField(name = "label")
    var name: String? = null,

    @RealmField(name = "when")
    var timeMillis: Long = 0,

    var position: Int = 0,

    var dateAdded: Date = Date(),

    var task: DownloadTask? = null,

    var queue: Queue? = null

) : RealmObject(), Parcelable {

    constructor(task: DownloadTask, name: String?, timeMillis: Long) : this() {
        setNameAndTime(name, timeMillis)
        task.state = 2
        this.task = task
    }

    constructor(queue: Queue, name: String?, timeMillis: Long) : this() {
        setNameAndTime(name, timeMillis)
        queue.groupLevel = 2
        this.queue = queue
    }

    /**
     * Copies whichever of task or queue is set, preferring task; when both are null, queue!!
     * throws. The constructor stamps a new dateAdded, so the original date, id, position and
     * enabled flag are restored afterwards.
     */
    fun copy(): QueueItem {
        val item = if (task != null)
            QueueItem(
                task!!.copy(),
                name,
                timeMillis
            )
        else
            QueueItem(
                queue!!.copy(),
                name,
                timeMillis
            )
        item.position = position
        item.enabled = enabled
        item.itemId = itemId
        item.dateAdded = dateAdded
        return item
    }

    fun setNameAndTime(name: String?, timeMillis: Long) {
        // Blank or null names become null. Others lose leading and trailing whitespace and control
        // characters, so "  Night \t" becomes "Night".
        this.name = name.takeIf { !it.isNullOrBlank() }?.trim { it <= ' ' }
        this.timeMillis = timeMillis
        dateAdded = Date()
    }

    override fun describeContents(): Int = 0

    /**
     * Realm stores enabled as running, but the Parcel holds it as an int, 1 or 0. Task and queue
     * are written as nested Parcelables, and either may be null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(itemId)
            writeInt(if (enabled) 1 else 0)
            writeString(name)
            writeLong(timeMillis)
            writeInt(position)
            writeSerializable(dateAdded)
            writeParcelable(task, flags)
            writeParcelable(queue, flags)
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<QueueItem> {
            override fun createFromParcel(source: Parcel): QueueItem {
                return QueueItem(
                    source.readInt(),
                    source.readInt() != 0,
                    source.readString(),
                    source.readLong(),
                    source.readInt(),
                    source.readSerializable() as Date,
                    source.readParcelable(QueueItem::class.java.classLoader),
                    source.readParcelable(QueueItem::class.java.classLoader)
                )
            }

            override fun newArray(size: Int): Array<QueueItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
