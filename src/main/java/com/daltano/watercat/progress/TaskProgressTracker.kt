/*
 * Builds the progress state for one DownloadTask from the chunk files already written. The
 * constructor makes one DownloadStatus per subtask and reads each chunk's file size from the
 * task's temp path. It adds those sizes into the report and derives the percent and remaining
 * size. buildProgressInfo later copies the chunk states and formatted sizes into the shared
 * ChunkStatus arrays. The two Job fields are only held here for callers to set and cancel.
 */
package com.daltano.watercat.progress

import android.content.Context
import android.text.format.Formatter
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.progress.DownloadStatus.ChunkStatus
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.DocumentFileUtils
import kotlinx.coroutines.Job

class TaskProgressTracker(context: Context, task: DownloadTask) {

    var task = task.copy()
    val report = DownloadReport(taskId = task.id)
    val progressInfo = ChunkStatus(taskId = task.id)
    var drainedBytes = 0
    var speedLimit = 0
    /**
     * Chunk positions follow the order of task.subTasks, and the progressInfo arrays use the same
     * positions.
     */
    var chunks = Array(task.subTasks.size) { DownloadStatus() }
    var downloadJob: Job? = null
    var progressJob: Job? = null

    init {
        speedLimit = task.speedLimit

        progressInfo.apply {
            states = Array(chunks.size) { -1 }
            downloadedStrings = Array(chunks.size) { null }
        }

        var i = 0
        task.subTasks.forEach { it ->
            chunks[i].apply {
                chunkId = it.countValue

                downloadedBytes = try {
                    // Each chunk file is named by its subtask's countValue; without storage
                    // permission the chunk counts as 0 bytes.
                    DocumentFileUtils.getFileSize(context, task.tempPath!!, it.countValue.toString())
                } catch (e: StoragePermissionDenialException) {
                    0
                }

                report.downloadedLength += downloadedBytes
                // A chunk whose size on disk equals its positive duration value is marked 3, which
                // getStatusText labels "Completed".
                if (downloadedBytes == it.duration && it.duration > 0) {
                    state = 3
                }
            }
            i++
        }

        if (task.flags < 5) {
            // Skips a total of 0 to avoid dividing by zero. For example, a total of 1000 with 250
            // downloaded gives remainSize 750 and percent 25.
            if (task.getTotalSize() > 0) {
                report.remainSize = task.getTotalSize() - report.downloadedLength
                report.percent = (report.downloadedLength.toDouble() / task.getTotalSize() * 100).toFloat()
            }
        } else {
            // A finished task is reported as fully downloaded
            report.downloadedLength = task.getTotalSize()
            report.percent = 100f
        }
    }

    /**
     * It returns the same progressInfo instance on every call and overwrites its entries in place.
     */
    fun buildProgressInfo(context: Context): ChunkStatus {
        var i = 0
        chunks.forEach {
            progressInfo.apply {
                states[i] = it.state
                downloadedStrings[i] = Formatter.formatFileSize(context, it.downloadedBytes)
            }
            i++
        }

        return progressInfo
    }
}
