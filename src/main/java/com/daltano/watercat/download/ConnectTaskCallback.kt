/*
 * Receives DownloadThread results for a task that is connecting. Either outcome removes the thread
 * from manager.taskThreads and reports to taskListener. On success, a task without subtasks is
 * split into threads parts and may be moved into a category subfolder. The change is committed
 * before the task goes to the moderator to start.
 */
package com.daltano.watercat.download

import com.daltano.watercat.preferences.FileCategory
import com.daltano.watercat.util2.beginTransactionIfNone
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.AppUtils
import io.realm.Realm

internal class ConnectTaskCallback(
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
            // commitTransaction below ends whatever transaction is open here, including one the
            // caller already began.
            realm.beginTransactionIfNone()
            QueueManager.splitTask(task, threads)
            if (categorize && !task.isInFolder(manager.service))
                task.folder = "${task.folder}/${FileCategory.getCategoryLabel(manager.service, task.category)}"
            realm.commitTransaction()
        }

        manager.moderator.startTask(id)
    }

    override fun onTaskFailed(realm: Realm, task: DownloadTask, code: Int, errorMessage: String?) {
        manager.taskThreads.remove(task.id)
        // Set to an empty string so the composed message does not show the word null.
        if (task.name == null)
            task.name = ""
        val errorMsg = if (errorMessage != null)
            "Failed to connect ${task.name} to server:\n$errorMessage"
        else
            "Failed to connect ${task.name} to server."
        // The toast and the task listener both get the same composed message.
        AppUtils.showToast(manager.handler, manager.service, errorMsg)
        manager.taskListener.onConnectFinished(task, errorMsg)
    }
}
