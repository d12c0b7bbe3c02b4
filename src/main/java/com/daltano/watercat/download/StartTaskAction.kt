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
        when (val flags = task.flagsWithoutTransient) {
            0x1 -> {
                // The listener is told about connecting before the thread starts.
                receiver.taskListener.onConnecting(task)
                val thread = DownloadThread(receiver.service, task.copy(), ConnectTaskCallback(receiver, taskId, categorize))
                thread.start()
                // Registered by identifier so the callbacks can remove it when the thread
                // finishes.
                receiver.taskThreads.put(task.identifier, thread)
            }

            0x9,
            0x4,
            0x2 ->
                if (task.isEnabledFlag || flags == 0x2) {
                    val thread = DownloadThread(
                        receiver.service, task.copy(),
                        ConnectTaskSimpleCallback(receiver, taskId, categorize)
                    )
                    thread.start()
                    receiver.taskThreads.put(task.identifier, thread)
                } else {
                    receiver.cancelTasks(listOf(task.identifier))
                }
        }
    }

    override fun invoke(task: DownloadTask) {
        startTask(task)
    }
}
