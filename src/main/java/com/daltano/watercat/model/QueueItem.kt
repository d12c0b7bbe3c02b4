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
    var duration: Long = 0,

    var position: Int = 0,

    var dateAdded: Date = Date(),

    var task: DownloadTask? = null,

    var queue: Queue? = null

) : RealmObject(), Parcelable {

    constructor(task: DownloadTask, name: String?, duration: Long) : this() {
        setNameAndDuration(name, duration)
        task.state = 2
        this.task = task
    }

    constructor(queue: Queue, name: String?, duration: Long) : this() {
        setNameAndDuration(name, duration)
        queue.status = 2
        this.queue = queue
    }

    fun copy(): QueueItem {
        val item = if (task != null)
            QueueItem(
                task!!.copy(),
                name,
                duration
            )
        else
            QueueItem(
                queue!!.copy(),
                name,
                duration
            )
        item.position = position
        item.enabled = enabled
        item.itemId = itemId
        item.dateAdded = dateAdded
        return item
    }

    val id get() = itemId
    var isEnabled: Boolean get() = enabled; @JvmName("setEnabledValue") set(value) { enabled = value }
    var queueId: Int get() = itemId; set(value) { itemId = value }
    val timeMillis get() = duration
    fun setNameAndDate(name: String?, time: Long) = setNameAndDuration(name, time)

    fun updateEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setNameAndDuration(name: String?, duration: Long) {
        this.name = name.takeIf { !it.isNullOrBlank() }?.trim { it <= ' ' }
        this.duration = duration
        dateAdded = Date()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(itemId)
            writeInt(if (enabled) 1 else 0)
            writeString(name)
            writeLong(duration)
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
