/*
 * Declares the events the engine reports to the service, each carrying the DownloadTask, Queue or
 * report concerned; error and warning texts may be null. Implementations are called from engine
 * code such as JoinProgress, which calls onTaskFailed after a failed join.
 */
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
    /**
     * After a failed join, JoinProgress passes the same message it stored in the task's cookies
     * field.
     */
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
}
