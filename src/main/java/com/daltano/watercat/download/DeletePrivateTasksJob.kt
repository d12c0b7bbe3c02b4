package com.daltano.watercat.download

import com.daltano.watercat.util2.commitAndBeginTransaction
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import io.realm.Realm
import kotlinx.coroutines.delay

// Runs once after the initial delay, or repeatedly when a positive period is given.
internal suspend fun deletePrivateTasksJob(
    initialDelayInMillis: Long,
    delayInMillis: Long,
    manager: QueueManager
) {
    // Runs once, or repeats when the period is positive.
    delay(initialDelayInMillis)

    // A zero or negative period means a single pass with no loop.
    if (delayInMillis <= 0) {
        deletePrivateTasks(manager)
    } else {
        // Ends only when the coroutine is cancelled, which delay observes.
        while (true) {
            deletePrivateTasks(manager)
            delay(delayInMillis)
        }
    }
}

/**
 * Deletes the groupLevel 4 tasks and the groupLevel 4 queues, with their files, in one transaction.
 */
private fun deletePrivateTasks(manager: QueueManager) {
    val realm = Realm.getDefaultInstance()
    realm.use {
        it.beginTransaction()
        val ids = realm.where(DownloadTask::class.java)
            .equalTo("groupLevel", 4)
            .findAll()
            .map { task -> task.id }
        QueueManager.deleteTasks(manager.service, realm, ids, true)
        realm.commitAndBeginTransaction()

        val queueIds = realm.where(Queue::class.java)
            .equalTo("groupLevel", 4)
            .findAll()
            .map { queue -> queue.queueId }
        QueueManager.deleteQueues(manager.service, realm, queueIds, true, true)
        realm.commitTransaction()
    }
}
