/*
 * Picks how to start a task from its flags without the transient ones. 0x1 reports connecting and
 * uses ConnectTaskCallback, while 0x9, 0x4 and 0x2 use ConnectTaskSimpleCallback. Each started
 * DownloadThread is stored in manager.taskThreads under the task id. Any other flag value does
 * nothing.
 */
package com.daltano.watercat.download

import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.model.DownloadTask

internal class StartTaskAction(
    private val manager: QueueManager,
    private val threads: Int,
    private val categorize: Boolean
) : (DownloadTask) -> Unit {

    private fun startTask(task: DownloadTask) {
        when (val flags = task.getFlagsWithoutTransient()) {
            0x1 -> {
                manager.taskListener.onConnecting(task)
                val thread = DownloadThread(manager.service, task.copy(), ConnectTaskCallback(manager, threads, categorize))
                thread.start()
                manager.taskThreads.put(task.id, thread)
            }

            0x9,
            0x4,
            0x2 ->
                if (task.enabled || flags == 0x2) {
                    val thread = DownloadThread(
                        manager.service, task.copy(),
                        ConnectTaskSimpleCallback(manager, threads, categorize)
                    )
                    thread.start()
                    manager.taskThreads.put(task.id, thread)
                } else {
                    manager.redownloadTasks(listOf(task.id))
                }
        }
    }

    override fun invoke(task: DownloadTask) {
        startTask(task)
    }
}
