/*
 * Flags the eligible requested download tasks with 32 in a Realm transaction, commits, then
 * launches one coroutine per flagged task and stores each job by id.
 */
package com.daltano.watercat.download

import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.util2.commitAndBeginTransaction
import io.realm.Realm
import kotlinx.coroutines.launch

class TaskTransaction(private val queueManager: QueueManager, private val taskIds: MutableCollection<Int>) : Realm.Transaction {

    override fun execute(realm: Realm) {
        // Spins until the queue manager is running.
        while (!queueManager.isRunning) {
            // do nothing
        }

        // Matches ids in taskIds whose state is not 32 and is an active code or 16.
        val tasks = realm.where(DownloadTask::class.java)
            .`in`("id", taskIds.toTypedArray())
            .notEqualTo("state", 32)
            .beginGroup()
            .`in`("state", StatusMessages.activeStateCodes)
            .or()
            .equalTo("state", 16)
            .endGroup()
            .findAll()

        // The caller's collection ends up holding only the matched ids; with no match it stays
        // empty.
        taskIds.clear()
        if (tasks.isEmpty()) return
        tasks.forEach {
            taskIds.add(it.id)
            it.addFlag(32)
        }

        // Commits the flags before any job launches.
        realm.commitAndBeginTransaction()

        val startTaskAction = StartTaskAction(queueManager, queueManager.settings.maxThread, queueManager.settings.isCategorizeSaveDir)
        taskIds.forEach {
            val jobs = queueManager.taskJobs
            val job = queueManager.coroutineScope.launch { runTaskCoroutine(it, queueManager, startTaskAction) }
            job.invokeOnCompletion(CancelTaskHandler(job, it, queueManager))
            jobs.put(it, job)
        }
    }
}
