package com.daltano.watercat.download

import com.daltano.watercat.preferences.FileCategory
import com.daltano.watercat.util2.callIfNoTransaction
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.AppUtils
import io.realm.Realm

/**
 * Used for flag 0x1 tasks, whose thread makes the first connection.
 */
internal class ConnectTaskCallback(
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

        // Splitting and categorizing happen only for a task that has no subtasks yet.
        if (task.subTasks.isEmpty()) {
            realm.callIfNoTransaction()
            QueueManager.splitTask(task, taskId)
            // Adds a category subfolder only when the task is not already in one, giving
            // "<folder>/<category>".
            if (categorize && !task.isInFolder(receiver.service))
                task.folder = "${task.folder}/${FileCategory.getCategoryLabel(receiver.service, task.category)}"
            realm.commitTransaction()
        }

        // Progress tracking starts whether or not the task was split.
        receiver.progressCalculator.startTask(id)
    }

    override fun onTaskFailed(realm: Realm, task: DownloadTask, code: Int, errorMessage: String?) {
        receiver.taskThreads.remove(task.id)
        // A missing name is replaced with an empty one before it goes into the message.
        if (task.name == null)
            task.name = ""
        // Server detail, when given, goes on a second line.
        val errorMsg = if (errorMessage != null)
            "Failed to connect ${task.name} to server:\n$errorMessage"
        else
            "Failed to connect ${task.name} to server."
        // The toast and the join listener both get the same composed message.
        AppUtils.showToast(receiver.handler, receiver.service, errorMsg)
        receiver.joinListener.onConnectFinished(task, errorMsg)
    }
}
