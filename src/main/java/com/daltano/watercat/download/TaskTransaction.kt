package com.daltano.watercat.download

import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.util.closeRealmSafely
import io.realm.Realm
import kotlinx.coroutines.launch

class TaskTransaction(private val queueManager: QueueManager, private val taskIds: MutableCollection<Int>) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // Blocks this transaction until the queue manager reports running.
        while (!queueManager.isRunning) {
            // do nothing
        }

        val tasks = realm.where(DownloadTask::class.java)
            .`in`("id", taskIds.toTypedArray())
            .notEqualTo("state", 32)
            .beginGroup()
            .`in`("state", StatusMessages.activeStateCodes)
            .or()
            .equalTo("state", 16)
            .endGroup()
            .findAll()

        // taskIds is refilled with only the matched ids, and stays empty when nothing matched.
        taskIds.clear()
        if (tasks.isEmpty()) return
        tasks.forEach {
            taskIds.add(it.identifier)
            // Flag 32 is the state value the query above excludes.
            it.addFlag(32)
        }

        closeRealmSafely(realm)

        val startTaskAction = StartTaskAction(this, queueManager.settings.threadCount, queueManager.settings.isAutoStartEnabled)
        taskIds.forEach {
            val jobs = queueManager.deferredJobs
            val job = queueManager.coroutineScope.launch(block = RunTaskCoroutine(it, this, startTaskAction))
            job.invokeOnCompletion(CancelTaskHandler(job, it, this, startTaskAction))
            // Each job is stored under its task id.
            jobs.put(it, job)
        }
    }
}
