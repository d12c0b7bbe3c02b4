/*
 * Stores a named download queue in Realm with its tasks, state, priority and dates, and carries
 * its scalar fields across Parcels. The tasks list is left out of both copy() and the Parcel
 * format, so a copied or unparcelled queue starts with an empty list. A queue counts as completed
 * when groupLevel is 2, which QueueItem sets when it schedules the queue.
 */
package com.daltano.watercat.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.daltano.watercat.R
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Index
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import io.realm.annotations.RealmField
import io.realm.annotations.Required
import java.util.Date

@RealmClass
open class Queue(

    @PrimaryKey
    @Index
    @RealmField(name = "id")
    var queueId: Int = 0,

    @Required
    var name: String = "",

    @RealmField(name = "label")
    var description: String? = null,

    @RealmField(name = "state")
    var state: Int = 0,

    var priority: Int = 2,

    var totalCount: Int = 2,

    var dateAdded: Date = Date(),

    var dateCompleted: Date? = null,

    @RealmField(name = "groupLevel")
    var groupLevel: Int = 0

) : RealmObject(), Parcelable {

    var tasks: RealmList<DownloadTask> = RealmList()

    val isCompleted: Boolean get() = groupLevel == 2

    /**
     * Checks membership before adding so the same task is listed once; contains scans the whole
     * list.
     */
    fun addTask(task: DownloadTask) {
        if (!tasks.contains(task)) {
            tasks.add(task)
        }
    }

    /**
     * Returns only the id, e.g. "7", so printing a queue shows its id rather than its name.
     */
    override fun toString(): String {
        return queueId.toString()
    }

    /**
     * Produces an unmanaged Queue by copying field by field; the two dates are shared references,
     * not cloned Date objects.
     */
    fun copy(): Queue {
        val copyOfQueue = Queue()
        copyOfQueue.name = name
        copyOfQueue.description = description
        copyOfQueue.queueId = queueId
        copyOfQueue.state = state
        copyOfQueue.priority = priority
        copyOfQueue.totalCount = totalCount
        copyOfQueue.dateAdded = dateAdded
        copyOfQueue.dateCompleted = dateCompleted
        copyOfQueue.groupLevel = groupLevel
        return copyOfQueue
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeInt(queueId)
            writeString(name)
            writeString(description)
            writeInt(state)
            writeInt(priority)
            writeInt(totalCount)
            writeSerializable(dateAdded)
            writeSerializable(dateCompleted)
            writeInt(groupLevel)
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Queue> {
            override fun createFromParcel(source: Parcel): Queue {
                // Reads in writeToParcel order. Name uses !! because it is required and always
                // written non-null, while description and dateCompleted may come back null.
                return Queue(
                    source.readInt(),
                    source.readString()!!,
                    source.readString(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readSerializable() as Date,
                    source.readSerializable() as Date?,
                    source.readInt()
                )
            }

            override fun newArray(size: Int): Array<Queue?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Maps 0 to uncompleted and 1 to running; every other value, including negatives, shows as
         * completed.
         */
        fun getStatusText(context: Context, status: Int): String {
            return when (status) {
                0 -> context.getString(R.string.uncompleted)
                1 -> context.getString(R.string.running)
                else -> context.getString(R.string.completed)
            }
        }
    }
}
