package com.daltano.watercat.download

import com.daltano.watercat.util2.commitAndCallIfNoTransaction
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import io.realm.Realm
import kotlinx.coroutines.delay

// Runs once after the initial delay, or repeatedly when a positive period is given.
internal suspend fun deletePrivateTasksJob(
    initialDelayInMillis: Long,
    delayInMillis: Long,
    receiver: QueueManager
) {
    // Runs once, or repeats when the period is positive.
    delay(initialDelayInMillis)

    // A zero or negative period means a single pass with no loop.
    if (delayInMillis <= 0) {
        deletePrivateTasks(receiver)
    } else {
        // Ends only when the coroutine is cancelled, which delay observes.
        while (true) {
            deletePrivateTasks(receiver)
            delay(delayInMillis)
        }
    }
}

/**
 * Pauses the groupLevel 4 tasks and updates the groupLevel 4 queues in one transaction.
 */
private fun deletePrivateTasks(receiver: QueueManager) {
    val realm = Realm.getDefaultInstance()
    realm.use {
        it.beginTransaction()
        val ids = realm.where(DownloadTask::class.java)
            .equalTo("groupLevel", 4)
            .findAll()
            .map { task -> task.id }
        QueueManager.pauseTasks(receiver.service, realm, ids, true)
        realm.commitAndCallIfNoTransaction()

        val queueIds = realm.where(Queue::class.java)
            .equalTo("groupLevel", 4)
            .findAll()
            .map { queue -> queue.queueId }
        QueueManager.updateQueues(receiver.service, realm, queueIds, true, true)
        realm.commitTransaction()
    }
}
