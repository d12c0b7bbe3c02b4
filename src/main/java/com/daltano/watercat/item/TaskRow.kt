/*
 * Holds a download task's display state for a list row. bindTask copies the stored task's fields,
 * and bindReport overlays live progress, speed and ETA text from a download report. The
 * constructor binds the task before building progressText, so the "0/n" placeholder uses the real
 * subtask count. Rows sort by title, added date or total size according to sortType.
 */
package com.daltano.watercat.item

import android.content.Context
import com.daltano.watercat.progress.DownloadReport
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.FormatUtils
import java.util.Date

/**
 * A class for task row which extends [ListItem]
 *
 *
 * Consists of:
 *
 *  * [.id]
 *  * [.title]
 *  * [.summary]
 *  * [.sortType]
 *  * [.progress]
 *  * [.group]
 *  * [.totalSize]
 *  * [.speedText]
 *  * [.etaText]
 *  * [.date]
 *  * [.finished]
 *  * [.progressText]
 *  * [.taskCount]
 *
 *
 */
class TaskRow(task: DownloadTask) : ListItem(), Comparable<TaskRow> {
    var progress: Float = 0f
    var totalSize: Long = 0
    var finished: Boolean = false
    var taskCount: Int = 0
    var speedText = ""
    var etaText = ""
    lateinit var date: Date
    lateinit var progressText: String

    init {

        id = task.id
        this.date = task.dateAdded
        bindTask(task)
        progressText = "0/$taskCount"
    }

    fun bindReport(context: Context, report: DownloadReport) {
        etaText = report.eta ?: ""
        progress = report.percent
        // Non-empty chunk progress and chunk write speed take priority over the fallbacks. For
        // example, a task with 3 subtasks and no chunk progress shows "0/3".
        progressText = if (!report.chunkProgress.isNullOrEmpty()) report.chunkProgress!! else "0/$taskCount"
        speedText = if (!report.chunkWriteSpeed.isNullOrEmpty()) report.chunkWriteSpeed!! else FormatUtils.formatSpeed(context, report.speed.toLong())
    }

    fun bindTask(task: DownloadTask) {
        this.title = task.buildFileName()
        this.summary = task.label
        this.group = task.flags
        this.totalSize = task.getTotalSize()
        finished = task.hasParentTask()
        taskCount = task.subTasks.size

        // Groups 5 to 8 show a full bar. Group 3 keeps whatever progress was already set, which is
        // 0 on a fresh row. Every other group takes the task's own progress.
        if (group == 7 || group == 6
                || group == 8 || group == 5) {
            progress = 100f
        } else if (group != 3) {
            progress = task.progress
        }
    }

    override fun compareTo(row: TaskRow): Int {
        when (sortType) {
            1, 2 -> return title!!.compareTo(row.title!!)
            3, 4 -> return date.compareTo(row.date)
            // 7 and 8 compare sizes explicitly, since subtracting two Long sizes cannot be
            // returned as an Int.
            7, 8 -> return if (totalSize < row.totalSize) -1 else if (totalSize == row.totalSize) 0 else 1
        }
        return 0
    }
}
