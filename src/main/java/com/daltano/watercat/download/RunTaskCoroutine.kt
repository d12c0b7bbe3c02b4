/*
 * Prepares one stored task to run. It reads how much temporary data is already downloaded and
 * clears flag 32. It then either finishes a task whose data is complete, or sets flag 0x10 and
 * passes the task to startTask. Any failure clears the transient flags instead, and a final commit
 * closes whichever transaction is still open.
 */
package com.daltano.watercat.download

import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.util2.beginTransactionIfNone
import com.daltano.watercat.util2.commitTransactionIfActive
import com.daltano.watercat.connect.listener.DownloadModerator
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.DocumentFileUtils
import io.realm.Realm

internal suspend fun runTaskCoroutine(
    taskId: Int,
    manager: QueueManager,
    startTask: (DownloadTask) -> Unit
) {
    val realm = Realm.getDefaultInstance()
    realm.use {
        val task = realm.where(DownloadTask::class.java)
            .equalTo("id", taskId)
            .findFirst() ?: return

        try {
            val fileSize = task.suspendGetDownloadedTemp(manager.service)
            it.beginTransaction()
            task.clearFlag(32)
            // An already complete file is finished directly instead of being downloaded again
            if (task.getTotalSize() == fileSize && fileSize > 0) {
                if (task.subTasks.size == 1)
                    DownloadModerator.finishSinglePart(manager.moderator, task, it, false)
                else
                    DownloadModerator.finishMultiPart(manager.moderator, task, it, false)
            } else {
                task.addFlag(0x10)
                // Committed before startTask runs, so the executor starts with no open
                // transaction.
                it.commitTransaction()
                startTask(task)
            }
        } catch (e: StoragePermissionDenialException) {
            DocumentFileUtils.postPermissionDenialToast(manager.service, manager.handler)
            it.beginTransactionIfNone()
            task.clearTransientFlags()
        } catch (e: Throwable) {
            it.beginTransactionIfNone()
            task.clearTransientFlags()
        }
        it.commitTransactionIfActive()
    }
}
