/*
 * Runs one stored download queue. It loads the queue's active task ids into a waiting list and
 * lets startTasks launch up to the queue's priority count of them. Each launch is a coroutine that
 * either finishes the task from its temp data or starts a DownloadThread. Threads and the
 * moderator report back through onTaskUpdated, onTaskFailed and onTaskRemoved, and each finished
 * id reaches onTick. onTick then starts the next waiting task, refills the list for a retry round,
 * or marks the queue completed and removes it from manager.queueThreads. The id lists, thread
 * array and job array are shared across threads, so each is guarded by a synchronized list, a lock
 * on the array or a @Synchronized method.
 */
package com.daltano.watercat.connect.listener

import android.util.Log
import android.util.SparseArray
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.callback.TickCallback
import com.daltano.watercat.util2.beginTransactionIfNone
import com.daltano.watercat.util2.commitTransactionIfActive
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.noData
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.preferences.FileCategory
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.preferences.StoragePaths
import com.daltano.watercat.util.DocumentFileUtils
import io.realm.Realm
import io.realm.kotlin.oneOf
import java.util.Collections
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * retryOnFailure reaches every DownloadThread through setSkipNaming. The two interfaces are how
 * the moderator and the threads call back into this queue.
 */
class DownloadQueue(
    private val manager: QueueManager,
    private val queueId: Int,
    private val retryOnFailure: Boolean = false
) : TickCallback, DownloadThread.Callback {

    /**
     * The moderator is built with this queue as its callback, so its reports land in onTaskUpdated
     * and onTaskFailed. stopAllTasks pauses it.
     */
    val downloader = DownloadModerator(manager, this)

    /**
     * Ids not yet started, kept in queue order. startTasks and onTick always take from the front.
     * The list is filled in init and again on each retry round.
     */
    private val waitingTaskIds = Collections.synchronizedList(ArrayList<Int>())
    /**
     * Ids handed to the moderator, or reported failed, that have not yet been ticked. The queue
     * can only finish when this list and the waiting list are both empty.
     */
    private val pendingTaskIds = Collections.synchronizedList(ArrayList<Int>())

    /**
     * Threads keyed by task id. SparseArray has no locking of its own, so every read and write
     * here is done inside synchronized(runningTasks).
     */
    private val runningTasks = SparseArray<DownloadThread>()
    /**
     * Rename coroutines keyed by task id. Each entry is dropped when its job completes, and
     * resetQueue cancels any still present.
     */
    private val runningJobs = SparseArray<Job>()

    /**
     * Stop timer, launched at most once because startTasks checks for null. onTick cancels it when
     * the queue finishes.
     */
    private var retryJob: Job? = null

    /**
     * Set to queue.totalCount in init. Each refill in onTick uses one, and no refill happens at
     * zero.
     */
    private var retriesLeft = 0

    /**
     * If no queue has queueId, both lists stay empty and retriesLeft stays 0.
     */
    init {
        Realm.getDefaultInstance().use { realm ->
            realm.where(Queue::class.java)
                .equalTo(KEY_ID, queueId)
                .findFirst()?.let { queue ->
                    retriesLeft = queue.totalCount
                    for (task in queue.tasks) {
                        // Only tasks whose flags are among the active state codes are queued.
                        // Other tasks are left untouched.
                        if (task.flags in StatusMessages.activeStateCodes) {
                            waitingTaskIds.add(task.id)
                        }
                    }
                }
        }
    }


    @Synchronized
    override fun onTick(taskId: Int) {
        // Removing an id that is not in the list changes nothing, so a tick for an unknown id is
        // harmless.
        pendingTaskIds.remove(taskId)

            Realm.getDefaultInstance().use { realm ->
                realm.where(Queue::class.java)
                    .equalTo(KEY_ID, queueId)
                    .findFirst()?.let { queue ->

                        val activeTasks = queue.tasks.where()
                        // Active tasks are matched on the stored "state" field. The same code set
                        // is checked against flags elsewhere.
                        activeTasks.oneOf("state", StatusMessages.activeStateCodes)

                        val hasAnyTaskToOperate = !activeTasks.noData()
                        // Retry branch: some task is still active, nothing waits or is pending,
                        // and a retry remains. For example, retriesLeft 2 allows at most two
                        // refills. Once it hits 0, an unfinished queue with empty lists matches
                        // none of the three branches and stays as it is.
                        if (hasAnyTaskToOperate && waitingTaskIds.isEmpty() && pendingTaskIds.isEmpty() && retriesLeft > 0) {
                            /**
                             * To retry download tasks
                             */
                            for (task in queue.tasks) {
                                if (task.flags in StatusMessages.activeStateCodes) {
                                    waitingTaskIds.add(task.id)
                                }
                            }
                            // Decremented before startTasks, so the round being started has
                            // already used its retry.
                            retriesLeft--
                            startTasks()
                        } else if (!hasAnyTaskToOperate && waitingTaskIds.isEmpty() && pendingTaskIds.isEmpty()) {
                            // A finished queue has nothing left for its stop timer to stop.
                            retryJob?.cancel()
                            // Queue state, completion date and the queue item's fields are all
                            // written in this one transaction.
                            realm.beginTransaction()

                            queue.state = STATE_COMPLETED
                            queue.dateCompleted = Date()

                            if (queue.isCompleted) {
                                val doneTasks = queue.tasks.where()
                                doneTasks.equalTo("state", STATE_DONE)

                                // Only when every task is done is the queue item disabled and its
                                // alarm cancelled.
                                if (doneTasks.count() == queue.tasks.size.toLong()) {
                                    realm.where(QueueItem::class.java)
                                        .equalTo("queue.id", queue.queueId)
                                        .findFirst()?.let { queueItem ->
                                            if (queueItem.enabled) {
                                                // Runs only for an item that is still enabled, so an
                                                // item disabled earlier gets no second alarm cancel.
                                                QueueManager.cancelAlarm(
                                                    manager.service,
                                                    queueItem.itemId
                                                )
                                                queueItem.enabled = false
                                            }
                                        }
                                }
                            }

                            realm.commitTransaction()
                            // The listener is called after commit, so it sees the completed state.
                            // The queue is then removed from queueThreads.
                            manager.taskListener.onQueueCompleted(queue)
                            manager.queueThreads.remove(queue.queueId)
                        } else if (waitingTaskIds.isNotEmpty()) {
                            // One waiting id is started per tick, so each finished task frees
                            // exactly one slot. If the id no longer matches a task, it is dropped
                            // and nothing starts until the next tick.
                            realm.where(DownloadTask::class.java)
                                .equalTo("id", waitingTaskIds.removeAt(0))
                                .findFirst()?.let { task ->

                                    realm.beginTransaction()
                                    // The running flag is committed before the thread starts, and
                                    // the thread receives task.copy() rather than the live Realm
                                    // object.
                                    task.addFlag(STATE_FLAG_RUNNING)
                                    realm.commitTransaction()

                                    val thread =
                                        DownloadThread(manager.service, task.copy(), this@DownloadQueue)
                                    thread.setSkipNaming(retryOnFailure)
                                    thread.start()
                                    // Recorded under the array lock so that stopAllTasks can
                                    // interrupt this thread.
                                    synchronized(runningTasks) { runningTasks.put(task.id, thread) }
                                }
                        }
                    }
            }
    }

    /**
     * Writes queue.state without opening a transaction, so the caller's realm must already be in
     * one. The stop timer in startTasks wraps its call this way.
     */
    @Synchronized
    fun resetQueue(realm: Realm) {
        // The finally block removes the queue from queueThreads even if stopping or cancelling
        // throws.
        try {
            stopAllTasks()

            synchronized(runningJobs) {
                for (i in 0 until runningJobs.size()) {
                    // A cancelled job clears its task's renaming flag in the completion handler
                    // registered in startTasks.
                    runningJobs.valueAt(i).cancel()
                }
            }

            realm.where(Queue::class.java)
                .equalTo(KEY_ID, queueId)
                .findFirst()?.let { queue ->
                    // cancel running/active tasks first
                    queue.tasks.where().run {
                        // Only tasks in the downloading state are cancelled through the moderator.
                        equalTo("state", STATE_DOWNLOADING)
                        findAll()
                    }.forEach { task ->
                        downloader.cancelTask(task)
                    }

                    // The queue goes idle only when fewer ids wait than the queue has tasks. For
                    // example, 3 waiting of 5 sets idle, while 5 of 5 leaves the state unchanged.
                    val tasksAreCompleted = waitingTaskIds.size < queue.tasks.size
                    if (tasksAreCompleted) {
                        queue.state = STATE_IDLE
                    }
                }
        } finally {
            manager.queueThreads.remove(queueId)
        }
    }

    /**
     * Interrupts every recorded thread and empties the array under its lock, then pauses the
     * moderator.
     */
    private fun stopAllTasks() {
        synchronized(runningTasks) {
            for (i in 0 until runningTasks.size()) {
                runningTasks.valueAt(i).interrupt()
            }
            runningTasks.clear()
        }
        downloader.paused = true
    }

    @Synchronized
    fun startTasks() {


        Realm.getDefaultInstance().use { realm ->
            realm.where(Queue::class.java)
                .equalTo(KEY_ID, queueId)
                .findFirst()?.let { queue ->

                    var startedCount = 0

                    // Starts at most queue.priority tasks per call. For example, priority 3 with 5
                    // waiting starts 3 and leaves 2 for later ticks; priority 0 starts none.
                    while (waitingTaskIds.size > 0 && startedCount < queue.priority) {
                        val nextId = waitingTaskIds.removeAt(0)

                        val taskQuery = realm.where(DownloadTask::class.java)
                        taskQuery
                            .equalTo("id", nextId)
                            .oneOf("state", StatusMessages.activeStateCodes)

                        // An id whose task is gone or no longer active is dropped without counting
                        // toward the limit.
                        val firstResult = taskQuery.findFirst() ?: continue

                        // Each launch opens its own Realm instance, because Realm instances are
                        // confined to the thread that opened them.
                        val renameJob = manager.coroutineScope.launch {
                            Realm.getDefaultInstance().use { realm ->
                                realm.where(DownloadTask::class.java)
                                    .equalTo("id", nextId)
                                    .findFirst()?.let { task ->

                                        try {
                                            // The suspending result is compared with the total
                                            // size below to decide between finishing and
                                            // downloading.
                                            val diff = task.suspendGetDownloadedTemp(manager.service)
                                            realm.beginTransaction()
                                            // The finish helpers run inside this open transaction.
                                            // The commit after the try commits whatever they leave
                                            // open.
                                            task.clearFlag(STATE_FLAG_RENAMING)
                                            // A positive rename result equal to totalSize means
                                            // the file is already complete, so the task is
                                            // finished here without a download thread. One
                                            // sub-task goes to finishSinglePart, several go to
                                            // finishMultiPart.
                                            if (task.getTotalSize() == diff && diff > 0) {
                                                if (task.subTasks.size == 1) {
                                                    DownloadModerator.finishSinglePart(downloader, task, realm, false)
                                                } else {
                                                    DownloadModerator.finishMultiPart(downloader, task, realm, false)
                                                }
                                            } else {
                                                task.addFlag(STATE_FLAG_RUNNING)
                                                // Committed before the thread starts, so the copy it
                                                // receives already carries the running flag.
                                                realm.commitTransaction()
                                                val thread =
                                                    DownloadThread(manager.service, task.copy(), this@DownloadQueue)
                                                thread.setSkipNaming(retryOnFailure)
                                                thread.start()
                                                synchronized(runningTasks) { runningTasks.put(task.id, thread) }
                                            }
                                        } catch (e: StoragePermissionDenialException) {
                                            // The toast is posted through manager.handler. The
                                            // task's transient flags are then cleared in a
                                            // transaction opened only if none is open.
                                            DocumentFileUtils.postPermissionDenialToast(manager.service, manager.handler)
                                            realm.beginTransactionIfNone()
                                            task.clearTransientFlags()
                                        } catch (e: Throwable) {
                                            realm.beginTransactionIfNone()
                                            task.clearTransientFlags()
                                        }
                                        // Commits whatever transaction the finish path left open.
                                        // Both catch blocks open one for their write before this line.
                                        realm.commitTransactionIfActive()

                                    }
                            }
                        }

                        // Runs when the job ends for any reason and removes its entry. On
                        // cancellation it clears the renaming flag in its own transaction, because
                        // the coroutine may never have reached its own clear.
                        renameJob.invokeOnCompletion {
                            synchronized(runningJobs) { runningJobs.remove(nextId) }
                            if (renameJob.isCancelled) {
                                Realm.getDefaultInstance().use { realm ->
                                    realm.where(DownloadTask::class.java)
                                        .equalTo("id", nextId)
                                        .findFirst()?.let { task ->
                                            realm.beginTransaction()
                                            task.clearFlag(STATE_FLAG_RENAMING)
                                            realm.commitTransaction()
                                        }
                                }
                            }
                        }

                        // Stored so that resetQueue can cancel it.
                        synchronized(runningJobs) { runningJobs.put(nextId, renameJob) }

                        // Counts each launched job toward the priority limit, whatever the
                        // coroutine later does.
                        startedCount++
                    }

                    // The queue is set active once, and only when this call launched something and
                    // the queue is not already active.
                    if (startedCount > 0 && queue.state != STATE_ACTIVE) {
                        val tasks = queue.tasks.where()
                        tasks.oneOf("state", StatusMessages.activeStateCodes)

                        if (tasks.exists()) {
                            realm.beginTransaction()
                            queue.state = STATE_ACTIVE
                            realm.commitTransaction()

                            Log.d("--------", "tryLeft = $retriesLeft")

                            // The timer starts only for a queue whose isCompleted is set and that
                            // has no timer yet.
                            if (queue.isCompleted && retryJob == null) {
                                realm.where(QueueItem::class.java)
                                    .equalTo("queue.id", queueId)
                                    .findFirst()
                                    ?.let { queueItem ->
                                        if (queueItem.position != 0) {
                                            // position is multiplied by 1000 for delay: position
                                            // 30 waits 30000 ms. A position of 0 starts no timer.
                                            val timeLeft = queueItem.position * 1000L
                                            val retryPollMs = 0L
                                            // Launched on GlobalScope rather than
                                            // manager.coroutineScope, so cancelling that scope
                                            // leaves it running. Only the cancel in onTick stops
                                            // it.
                                            retryJob = GlobalScope.launch {
                                                delay(timeLeft) // first try

                                                // With retryPollMs at 0, this branch runs: after the
                                                // delay the queue is reset once inside the timer's
                                                // own transaction.
                                                if (retryPollMs <= 0) {
                                                    Realm.getDefaultInstance().use { realm ->
                                                        realm.beginTransaction()
                                                        resetQueue(realm)
                                                        realm.commitTransaction()
                                                        manager.queueThreads.remove(queueId)
                                                    }
                                                } else {
                                                    while (true) {
                                                        Realm.getDefaultInstance().use { realm ->
                                                            realm.beginTransaction()
                                                            resetQueue(realm)
                                                            realm.commitTransaction()
                                                            manager.queueThreads.remove(queueId)
                                                        }

                                                        delay(retryPollMs) // retry the next attempt
                                                    }
                                                }
                                            }
                                        }
                                    }
                            }
                        }
                    }
                }
        }
    }

    /**
     * Drops the reporting thread, resets a disabled task for redownload, and splits a task with no
     * sub-tasks. It then marks the id pending and hands it to the moderator.
     */
    override fun onTaskUpdated(realm: Realm, task: DownloadTask) {
        synchronized(runningTasks) { runningTasks.remove(task.id) }

        if (!task.enabled) {
            realm.beginTransaction()
            try {
                task.resetForRedownload(downloader.manager.service)
            } catch (e: StoragePermissionDenialException) {
                // On permission denial the transaction is cancelled and the task is neither marked
                // pending nor started.
                realm.cancelTransaction()
                DocumentFileUtils.postPermissionDenialToast(manager.service, manager.handler)
                return
            }
            realm.commitTransaction()
        }

        if (task.subTasks.isEmpty()) {
            realm.beginTransaction()
            // The split uses the settings' maxThread, and the temp directory falls back to the
            // default when none is set.
            QueueManager.splitTask(task, manager.settings.maxThread)
            task.tempPath = manager.settings.tempDir ?: StoragePaths.defaultTempDir(manager.service)
            // The category label is appended only when the task is not already in its folder. For
            // example, folder "/dl" becomes "/dl/" followed by the label.
            if (manager.settings.isCategorizeSaveDir && !task.isInFolder(manager.service)) {
                task.folder =
                    "${task.folder}/${FileCategory.getCategoryLabel(
                        manager.service,
                        task.category
                    )}"
            }
            realm.commitTransaction()
        }
        // Added before the moderator starts the task, so the queue is not seen as finished while
        // the download runs.
        pendingTaskIds.add(task.id)
        downloader.startTask(task.id)
    }
    /**
     * Adds the id to pending and ticks at once, which removes that same entry again. The net
     * effect is that the queue advances past the failed task.
     */
    override fun onTaskFailed(realm: Realm, task: DownloadTask, errCode: Int, msg: String?) {
        synchronized(runningTasks) { runningTasks.remove(task.id) }
        pendingTaskIds.add(task.id)
        onTick(task.id)
    }
    /**
     * Only forgets the thread. No tick follows, so removing a task does not advance the queue.
     */
    override fun onTaskRemoved(taskID: Int) {
        synchronized(runningTasks) { runningTasks.remove(taskID) }
    }

    /**
     * Values 0 to 8 are whole queue or task states. 16 and 32 are single bits set and cleared with
     * addFlag and clearFlag.
     */
    companion object {
        private const val KEY_ID = "id"
        private const val STATE_IDLE = 0
        private const val STATE_ACTIVE = 1
        private const val STATE_COMPLETED = 2
        private const val STATE_DOWNLOADING = 3
        private const val STATE_DONE = 8
        private const val STATE_FLAG_RUNNING = 16
        private const val STATE_FLAG_RENAMING = 32
    }
}
