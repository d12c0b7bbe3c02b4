package com.daltano.watercat.download

import com.daltano.watercat.preferences.FileCategory
import com.daltano.watercat.util2.callIfNoTransaction
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.AppUtils
import io.realm.Realm

/**
 * Used for flag 0x9, 0x4 and 0x2 tasks. Success is handled exactly as in ConnectTaskCallback.
 */
internal class ConnectTaskSimpleCallback(
    private val receiver: QueueManager,
    private val taskId: Int,
    private val categorize: Boolean
) : DownloadThread.Callback {

    override fun onTaskRemoved(id: Int) {
        receiver.taskThreads.remove(id)
    }

    override fun onTaskUpdated(realm: Realm, task: DownloadTask) {
        val id = task.id
        receiver.taskThreads.remove(id)
        receiver.joinListener.onConnectFinished(task, null)

        if (task.subTasks.isEmpty()) {
            realm.callIfNoTransaction()
            QueueManager.splitTask(task, taskId)
            if (categorize && !task.isInFolder(receiver.service))
                task.folder = "${task.folder}/${FileCategory.getCategoryLabel(receiver.service, task.category)}"
            realm.commitTransaction()
        }

        receiver.progressCalculator.startTask(id)
    }

    override fun onTaskFailed(realm: Realm, task: DownloadTask, code: Int, errorMessage: String?) {
        receiver.taskThreads.remove(task.id)
        // The listener gets the raw errorMessage, not the toast text.
        receiver.joinListener.onConnectFinished(task, errorMessage)
        AppUtils.showToast(
            receiver.handler,
            receiver.service,
            "Failed to connect ${task.name} to server:\n$errorMessage"
        )
    }
}
