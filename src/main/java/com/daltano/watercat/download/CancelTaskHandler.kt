/*
 * Completion handler for a task's job: it always drops the job from manager.taskJobs, and only
 * when the job ended cancelled clears flag 32 on the stored DownloadTask in its own transaction.
 */
package com.daltano.watercat.download

import com.daltano.watercat.model.DownloadTask
import io.realm.Realm
import kotlinx.coroutines.Job

internal class CancelTaskHandler(
    private val job: Job,
    private val taskId: Int,
    private val manager: QueueManager
) : (Throwable?) -> Unit {

    override fun invoke(e: Throwable?) {
        manager.taskJobs.remove(taskId)

        if (job.isCancelled) {
            val realm = Realm.getDefaultInstance()
            // use closes the Realm instance even if the query or the commit throws.
            realm.use {
                val task = it.where(DownloadTask::class.java)
                    .equalTo("id", taskId)
                    .findFirst()
                if (task != null) {
                    it.beginTransaction()
                    task.clearFlag(32)
                    it.commitTransaction()
                }
            }
        }
    }
}
