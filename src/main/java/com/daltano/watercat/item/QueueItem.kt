/*
 * Wraps a stored queue as a list row. The constructor copies the id and added date once. bindQueue
 * fills the display fields and can be called again to refresh the row from a changed queue. Rows
 * compare by title or added date according to sortType, and equality and hashing use only the id.
 */
package com.daltano.watercat.item

import com.daltano.watercat.model.Queue
import java.util.Date

/**
 * A class for queue which extends [ListItem]
 *
 *
 * Consists of:
 *
 *  * [.id]
 *  * [.title]
 *  * [.summary]
 *  * [.sortType]
 *  * [.group]
 *  * [.date]
 *  * [.totalCount]
 *  * [.pendingCount]
 *  * [.status]
 *  * [.priority]
 *  * [.lastRun]
 *
 *
 */
class QueueItem(queue: Queue) : ListItem(), Comparable<QueueItem> {
    var totalCount: Int = 0
    var pendingCount: Int = 0
    var status: Int = 0
    var priority: Int = 0
    lateinit var date: Date
    var lastRun: Date? = null

    init {
        this.id = queue.queueId
        this.date = queue.dateAdded

        bindQueue(queue)
    }

    /**
     * sortType 1 and 2 both compare titles, and 3 and 4 both compare dates, the same way here. Any
     * other value makes all rows compare equal.
     */
    override fun compareTo(queueItem: QueueItem): Int {
        return when (sortType) {
            1, 2 -> title!!.compareTo(queueItem.title!!)
            3, 4 -> date.compareTo(queueItem.date)
            else -> 0
        }
    }

    override fun equals(o: Any?): Boolean {
        return o is QueueItem && o.id == this.id
    }

    override fun hashCode(): Int {
        return id
    }

    fun bindQueue(queue: Queue) {
        this.title = queue.name
        this.summary = queue.description
        this.group = queue.state
        this.lastRun = queue.dateCompleted
        this.status = queue.totalCount
        this.priority = queue.priority
        this.totalCount = queue.tasks.size
        // pendingCount counts only the tasks whose state field equals 8, while totalCount counts
        // every task.
        pendingCount = queue.tasks.where().equalTo("state", 8).count().toInt()
    }
}
