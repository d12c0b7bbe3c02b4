package com.daltano.watercat.download.report.listener

import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.progress.DownloadReport
import com.daltano.watercat.progress.DownloadStatus

/**
 * Engine events, told by QueueManager's moderators, threads and queues to the service.
 */
interface TaskListener {
    fun onReportAndChunksUpdated(report: DownloadReport, chunksMessageEvent: DownloadStatus.ChunkStatus)
    fun onDownloadStarted(task: DownloadTask)
    fun onTaskWarning(task: DownloadTask, message: String?)
    fun onTaskProgress(task: DownloadTask, progress: Int)
    fun onTaskFailed(task: DownloadTask, errorMessage: String?)
    fun onTaskCancelled(task: DownloadTask)
    fun onTaskCompleted(task: DownloadTask)
    fun onChunksUpdated(chunksMessageEvent: DownloadStatus.ChunkStatus)
    fun onReportUpdated(report: DownloadReport)
    fun onTaskPaused(task: DownloadTask)
    fun onTaskRetry(task: DownloadTask)
    fun onQueueTaskError(queue: Queue, task: DownloadTask, msg: String?)
    fun onQueueCompleted(queue: Queue)
    fun onConnecting(task: DownloadTask)
    fun onConnectFinished(task: DownloadTask, errorMessage: String?)

    // The names the engine tells these events by
    fun showMessageWithDialog(report: DownloadReport, chunks: DownloadStatus.ChunkStatus) = onReportAndChunksUpdated(report, chunks)
    fun showDialog(chunks: DownloadStatus.ChunkStatus) = onChunksUpdated(chunks)
    fun onPurchaseAcknowledged(task: DownloadTask) = onDownloadStarted(task)
    fun onPurchaseStarted(task: DownloadTask) = onTaskPaused(task)
    fun onPurchaseProgress(task: DownloadTask, progress: Int) = onTaskProgress(task, progress)
    fun onPurchaseConsumed(task: DownloadTask) = onTaskCompleted(task)
    fun onPurchaseResult(queue: Queue, task: DownloadTask, msg: String?) = onQueueTaskError(queue, task, msg)
    fun onPurchaseVerified(task: DownloadTask, msg: String?) = onTaskFailed(task, msg)
}
