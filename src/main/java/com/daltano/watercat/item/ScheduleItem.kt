/*
 * Builds a list row from a stored schedule that targets either a download task or a queue. The
 * constructor first runs bindSchedule for the text and time fields, then sets the id, added date
 * and target id. Rows sort by title, added date or run time, chosen by sortType.
 */
package com.daltano.watercat.item

import com.daltano.watercat.model.QueueItem
import java.text.DateFormat
import java.util.Date

/**
 * A class for schedule which extends [ListItem]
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
 *  * [.timeText]
 *  * [.timeMillis]
 *  * [.dateText]
 *  * [.pauseSeconds]
 *  * [.enabled]
 *  * [.taskId]
 *  * [.queueId]
 *
 *
 * @see ListItem
 */
class ScheduleItem(format: DateFormat, schedule: QueueItem) : ListItem(), Comparable<ScheduleItem> {

    lateinit var date: Date
    lateinit var timeText: String
    var timeMillis: Long = 0
    lateinit var dateText: String
    var pauseSeconds: Int = 0
    var enabled: Boolean = false
    var taskId: Int = 0
    var queueId: Int = 0

    init {

        bindSchedule(format, schedule)
        id = schedule.itemId
        this.date = schedule.dateAdded
        pauseSeconds = schedule.position
        // Only one target id is set. A task-backed schedule leaves queueId at 0, and a
        // queue-backed one leaves taskId at 0.
        if (schedule.task != null) {
            taskId = schedule.task!!.id
        } else {
            queueId = schedule.queue!!.queueId
        }
    }

    override fun compareTo(scheduleItem: ScheduleItem): Int {
        when (sortType) {
            1, 2 -> return title!!.compareTo(scheduleItem.title!!)
            3, 4 -> return date.compareTo(scheduleItem.date)
            // Compares explicitly rather than subtracting, because the difference of two Long
            // values cannot be returned as an Int.
            5, 6 -> return if (timeMillis < scheduleItem.timeMillis) -1 else if (timeMillis == scheduleItem.timeMillis) 0 else 1
        }
        return 0
    }

    fun bindSchedule(format: DateFormat, schedule: QueueItem) {
        this.summary = schedule.name
        this.title = if (schedule.task != null) schedule.task!!.buildFileName() else schedule.queue!!.name
        this.enabled = schedule.enabled
        timeMillis = schedule.timeMillis
        // dateText always uses the default-locale date format, while timeText formats the same
        // instant with the caller's format.
        dateText = DateFormat.getDateInstance().format(Date(timeMillis))
        timeText = format.format(Date(timeMillis))
        pauseSeconds = schedule.position
    }

    companion object
}
