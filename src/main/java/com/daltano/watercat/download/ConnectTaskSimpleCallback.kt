/*
 * Handles DownloadThread results like the connect callback: the thread is removed from
 * manager.taskThreads. On success, a task without subtasks is split into threads parts and may get
 * a category subfolder before the moderator starts it. On failure the listener gets the raw error
 * message, while the toast shows it after a connect-failure prefix.
 */
package com.daltano.watercat.download

import com.daltano.watercat.preferences.FileCategory
import com.daltano.watercat.util2.beginTransactionIfNone
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.AppUtils
import io.realm.Realm

internal class ConnectTaskSimpleCallback(
    private val manager: QueueManager,
    private val threads: Int,
    private val categorize: Boolean
) : DownloadThread.Callback {

    override fun onTaskRemoved(id: Int) {
        manager.taskThreads.remove(id)
    }

    override fun onTaskUpdated(realm: Realm, task: DownloadTask) {
        val id = task.id
        manager.taskThreads.remove(id)
        manager.taskListener.onConnectFinished(task, null)

        if (task.subTasks.isEmpty()) {
            realm.beginTransactionIfNone()
            QueueManager.splitTask(task, threads)
            if (categorize && !task.isInFolder(manager.service))
                // Appends the category label as a subfolder, so folder F becomes F/<label>.
                task.folder = "${task.folder}/${FileCategory.getCategoryLabel(manager.service, task.category)}"
            realm.commitTransaction()
        }

        manager.moderator.startTask(id)
    }

    override fun onTaskFailed(realm: Realm, task: DownloadTask, code: Int, errorMessage: String?) {
        manager.taskThreads.remove(task.id)
        manager.taskListener.onConnectFinished(task, errorMessage)
        AppUtils.showToast(
            manager.handler,
            manager.service,
            "Failed to connect ${task.name} to server:\n$errorMessage"
        )
    }
}
