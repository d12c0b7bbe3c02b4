package com.daltano.watercat.download

import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.model.DownloadTask

internal class StartTaskAction(
    private val receiver: QueueManager,
    private val taskId: Int,
    private val categorize: Boolean
) : (DownloadTask) -> Unit {

    private fun startTask(task: DownloadTask) {
        // Flag values other than those listed start nothing.
        when (val flags = task.getFlagsWithoutTransient()) {
            0x1 -> {
                // The listener is told about connecting before the thread starts.
                receiver.joinListener.onConnecting(task)
                val thread = DownloadThread(receiver.service, task.copy(), ConnectTaskCallback(receiver, taskId, categorize))
                thread.start()
                // Registered by identifier so the callbacks can remove it when the thread
                // finishes.
                receiver.taskThreads.put(task.id, thread)
            }

            0x9,
            0x4,
            0x2 ->
                if (task.enabled || flags == 0x2) {
                    val thread = DownloadThread(
                        receiver.service, task.copy(),
                        ConnectTaskSimpleCallback(receiver, taskId, categorize)
                    )
                    thread.start()
                    receiver.taskThreads.put(task.id, thread)
                } else {
                    receiver.cancelTasks(listOf(task.id))
                }
        }
    }

    override fun invoke(task: DownloadTask) {
        startTask(task)
    }
}
