/*
 * Holds one service's engine state: start jobs, connection threads and running queues in sparse
 * arrays keyed by id, plus a moderator that tracks task states. Public calls take lists of ids,
 * open short-lived Realm instances and change rows inside write transactions. Pausing and deleting
 * go through stopTask, which cancels a task's job, interrupts its thread and cancels its moderator
 * state. Companion helpers that take a Realm expect the caller's open transaction and reach the
 * live manager through current, which init sets and close clears.
 */
package com.daltano.watercat.download

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.util.SparseArray
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.documentfile.provider.DocumentFile
import com.daltano.watercat.R
import com.daltano.watercat.callback.UiCallback
import com.daltano.watercat.connect.listener.DownloadModerator
import com.daltano.watercat.connect.listener.DownloadQueue
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.connect.listener.FileJoiner
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.download.report.listener.TaskListener
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.model.WaterSession
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.receiver.AppReceiver
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.IdAllocator
import io.realm.Realm
import io.realm.kotlin.oneOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The service's download engine: single tasks run through TaskTransaction and moderator,
 * queues through their own DownloadQueue, and schedules through alarms to AppReceiver.
 */
class QueueManager(val service: DownloadService, val handler: Handler, val taskListener: TaskListener) {

    val settings = AppSettings(service)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; close cancels the
     * whole scope.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by task id; stopTask interrupts the thread and removes its entry, and runningTaskIds
     * reads the keys of this map, taskJobs and the moderator's states.
     */
    val taskThreads = SparseArray<DownloadThread>()
    val taskJobs = SparseArray<Job>()
    /**
     * Keyed by queue id; startQueues adds at most one DownloadQueue per id.
     */
    val queueThreads = SparseArray<DownloadQueue>()
    val moderator = DownloadModerator(this)
    val partitionAllocator: PartitionAllocator? = PartitionAllocator(this, service)
    /**
     * The only joiner that stopJoin and close can reach; a new join overwrites it without
     * interrupting the earlier one.
     */
    private var joinThread: FileJoiner? = null

    /**
     * True from construction until close.
     */
    @Volatile
    var isRunning = false
        private set

    init {
        // The newest manager constructed becomes current, replacing any earlier one.
        current = this
        isRunning = true
    }

    fun getOverallProgress() = moderator.getProgressSummary()

    fun setJoinThread(thread: FileJoiner?) {
        joinThread = thread
    }

    fun stopJoin() {
        joinThread?.interrupt()
    }

    /**
     * Probes the URL for a new task, then asks DialogActivity to show it (or the task it repeats).
     */
    fun addTask(url: String?) {
        // A null URL does nothing; otherwise the id is taken from the shared pool before probing,
        // and the removal and failure callbacks hand it back.
        if (url == null) return
        val task = DownloadTask(service, settings, null, url)
        task.id = idPool.nextTaskId()
        DownloadThread(service, task, object : DownloadThread.Callback {
            override fun onTaskRemoved(id: Int) {
                idPool.releaseTaskIds(arrayOf(id))
            }

            override fun onTaskUpdated(realm: Realm, task: DownloadTask) {
                // Duplicates are matched by exact URL; a match shows the duplicate dialog and
                // returns before the new task is saved.
                val oldTask = realm.where(DownloadTask::class.java).equalTo("url", task.url).findFirst()
                if (oldTask != null) {
                    service.showDuplicateTaskDialog(task, oldTask)
                    return
                }
                // With auto-download, the task is saved and started, and the task dialog is still
                // shown afterwards.
                if (settings.isAutoDownloadFromBrowser) {
                    realm.executeTransaction { it.copyToRealmOrUpdate(task) }
                    resumeTasks(listOf(task.id))
                }
                service.showTaskDialog(task)
            }

            override fun onTaskFailed(realm: Realm, task: DownloadTask, code: Int, message: String?) {
                idPool.releaseTaskIds(arrayOf(task.id))
                service.showTaskDialog(task)
            }
        }).start()
    }

    fun resumeTasks(taskIds: List<Int>?) {
        if (taskIds.isNullOrEmpty()) return
        // Copies the ids into an ArrayList for TaskTransaction, which runs in a single write
        // transaction.
        Realm.getDefaultInstance().use { it.executeTransaction(TaskTransaction(this, ArrayList(taskIds))) }
    }

    fun pauseTasks(taskIds: List<Int>?) {
        if (taskIds.isNullOrEmpty()) return
        // Takes the moderator's lock before the write transaction, as its own callbacks do.
        synchronized(moderator) {
            Realm.getDefaultInstance().use { realm ->
                realm.beginTransaction()
                // All ids share one transaction, so every stopTask change commits together.
                for (id in taskIds) stopTask(realm, id)
                realm.commitTransaction()
            }
        }
    }

    /**
     * Runs inside the caller's transaction: cancels the task's start job and connection, and pauses
     * its download.
     */
    private fun stopTask(realm: Realm, id: Int) {
        taskJobs[id]?.cancel()
        taskThreads[id]?.let {
            it.interrupt()
            taskThreads.remove(id)
        }
        // An id with no row still has its job and thread stopped.
        val task = realm.where(DownloadTask::class.java).equalTo("id", id).findFirst() ?: return
        // Tasks with moderator state are cancelled through the moderator; others that report
        // cancelled only have their transient flags cleared.
        if (moderator.taskStates[id] != null) moderator.cancelTask(task)
        else if (task.isCancelled()) task.clearTransientFlags()
    }

    /**
     * Downloads the tasks again from the start.
     */
    fun redownloadTasks(taskIds: List<Int>?) {
        if (taskIds.isNullOrEmpty()) return
        // Pauses first, in its own transaction, so the reset below runs on stopped tasks.
        pauseTasks(taskIds)
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            try {
                realm.where(DownloadTask::class.java).oneOf("id", taskIds.toTypedArray()).findAll()
                    .forEach { it.resetForRedownload(service) }
                realm.commitTransaction()
            } catch (e: StoragePermissionDenialException) {
                realm.cancelTransaction()
                DocumentFileUtils.postPermissionDenialToast(service, handler)
                return
            }
        }
        resumeTasks(taskIds)
    }

    private fun runningTaskIds(): List<Int> {
        // The HashSet merges the three sources, so a task with a job, a thread and moderator state
        // is listed once; the order is unspecified.
        val ids = HashSet<Int>()
        for (i in 0 until taskJobs.size()) ids.add(taskJobs.keyAt(i))
        for (i in 0 until taskThreads.size()) ids.add(taskThreads.keyAt(i))
        for (i in 0 until moderator.taskStates.size()) ids.add(moderator.taskStates.keyAt(i))
        return ids.toList()
    }

    /**
     * Pauses the running tasks outside the private box.
     */
    fun pauseTasksOutsideBox() {
        // The filter also drops ids that have no row, since findFirst then returns null.
        val ids = runningTaskIds()
        Realm.getDefaultInstance().use { realm ->
            pauseTasks(ids.filter { id ->
                realm.where(DownloadTask::class.java).equalTo("id", id).notEqualTo("groupLevel", 4).findFirst() != null
            })
        }
    }

    fun pauseAllTasks() {
        pauseTasks(runningTaskIds())
    }

    /**
     * Starts every unfinished task of the main list (neither queued nor in the private box).
     */
    fun resumeAllTasks() {
        // Only plain Int ids leave the use block, so no managed object outlives the closed realm.
        val ids = Realm.getDefaultInstance().use { realm ->
            realm.where(DownloadTask::class.java)
                .oneOf("groupLevel", arrayOf(0, 2))
                .oneOf("state", StatusMessages.getActiveStateCodes())
                .findAll().map { it.id }
        }
        resumeTasks(ids)
    }

    /**
     * An unknown id is ignored.
     */
    fun applySpeedLimit(taskId: Int) {
        Realm.getDefaultInstance().use { realm ->
            realm.where(DownloadTask::class.java).equalTo("id", taskId).findFirst()
                ?.let { moderator.applySpeedLimit(it) }
        }
    }

    fun stopAllTransfers() {
        pauseAllTasks()
        stopQueues(queueIds())
    }

    fun startQueues(queueIds: List<Int>?) {
        // A null list does nothing, and a queue already in queueThreads is not started again.
        queueIds?.forEach { id ->
            if (queueThreads[id] == null) {
                val queue = DownloadQueue(this, id)
                queueThreads.put(id, queue)
                queue.startTasks()
            }
        }
    }

    fun stopQueues(queueIds: List<Int>?) {
        if (queueIds.isNullOrEmpty()) return
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            // Ids without a live DownloadQueue are skipped; every reset shares one transaction.
            queueIds.forEach { queueThreads[it]?.resetQueue(realm) }
            realm.commitTransaction()
        }
    }

    /**
     * SparseArray keeps its keys sorted, so the ids come out in ascending order.
     */
    private fun queueIds(): List<Int> = (0 until queueThreads.size()).map { queueThreads.keyAt(it) }

    /**
     * Stops the running queues inside (box = true) or outside the private box.
     */
    fun stopQueuesOutsideBox() = stopBoxQueues(false)

    fun stopQueuesInBox() = stopBoxQueues(true)

    private fun stopBoxQueues(box: Boolean) {
        // A queue id with no row gives a null status, and (null == 4) is false: with box = false
        // such an id is stopped, while with box = true it is kept.
        val ids = Realm.getDefaultInstance().use { realm ->
            queueIds().filter { id ->
                val status = realm.where(Queue::class.java).equalTo("id", id).findFirst()?.groupLevel
                (status == 4) == box
            }
        }
        stopQueues(ids)
    }

    fun shutdownQueues() {
        stopQueues(queueIds())
    }

    /**
     * Downloads the queues' tasks again from the start; completed tasks only when
     * downloadCompleted is set.
     */
    fun redownloadQueues(queueIds: List<Int>?, downloadCompleted: Boolean) {
        if (queueIds.isNullOrEmpty()) return
        // Stops first, so the reset below runs on queues that are no longer downloading.
        stopQueues(queueIds)
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            try {
                // With downloadCompleted false, tasks whose flags are 8 keep their data and every
                // other task is reset.
                realm.where(Queue::class.java).oneOf("id", queueIds.toTypedArray()).findAll().forEach { queue ->
                    queue.tasks.forEach { if (downloadCompleted || it.flags != 8) it.resetForRedownload(service) }
                    queue.state = 0
                }
                realm.commitTransaction()
            } catch (e: StoragePermissionDenialException) {
                realm.cancelTransaction()
                DocumentFileUtils.postPermissionDenialToast(service, handler)
                return
            }
        }
        startQueues(queueIds)
    }

    fun scheduleAlarms(scheduleIds: List<Int>?) {
        if (scheduleIds.isNullOrEmpty()) return
        // AlarmManager.set may fire inexactly on API 19 and later.
        val alarmManager = service.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            // Each alarm's PendingIntent uses itemId as its request code, so setting it again
            // replaces that item's earlier alarm.
            realm.where(QueueItem::class.java).oneOf("id", scheduleIds.toTypedArray()).findAll().forEach {
                alarmManager.set(AlarmManager.RTC_WAKEUP, it.timeMillis, alarmIntent(service, it.itemId))
                it.enabled = true
            }
            realm.commitTransaction()
        }
    }

    fun cancelSchedules(scheduleIds: List<Int>?) {
        if (scheduleIds.isNullOrEmpty()) return
        Realm.getDefaultInstance().use { realm ->
            realm.beginTransaction()
            // Cancelling finds the alarm through an identical PendingIntent from alarmIntent, so
            // both must be built the same way.
            realm.where(QueueItem::class.java).oneOf("id", scheduleIds.toTypedArray()).findAll().forEach {
                cancelAlarm(service, it.itemId)
                it.enabled = false
            }
            realm.commitTransaction()
        }
    }

    /**
     * Pauses the scheduled tasks and queues that are running.
     */
    fun stopRunningSchedules() {
        val running = runningTaskIds()
        // The ids are chosen inside one realm and returned as plain Int lists; the pausing and
        // stopping run after it closes.
        val (taskIds, queueIds) = Realm.getDefaultInstance().use { realm ->
            running.filter { id ->
                realm.where(DownloadTask::class.java).equalTo("id", id).findFirst()?.isFailed() == true
            } to queueIds().filter { id ->
                realm.where(Queue::class.java).equalTo("id", id).findFirst()?.isCompleted == true
            }
        }
        pauseTasks(taskIds)
        stopQueues(queueIds)
    }

    /**
     * Joins file_001 and the parts after it, or the part tasks given by id, into saveTo, showing the
     * progress in the given notification.
     */
    @Throws(StoragePermissionDenialException::class)
    fun joinFiles(deleteParts: Boolean, file001: String?, saveTo: String, taskIds: ArrayList<Int>, notification: NotificationCompat.Builder) {
        val notificationManager = NotificationManagerCompat.from(service)
        // Finishing, cancelling and each toast remove the join notification.
        val listener = object : UiCallback {
            override fun onJoined(fileCount: Int, file: DocumentFile) {
                notificationManager.cancel(JOIN_NOTIFICATION_ID)
                AppUtils.showToast(handler, service, "$fileCount files joined into ${file.name}")
            }

            override fun onGoalChanged(goal: Int) {
                // Sets the bar's maximum to goal with no progress; the next progress update sets
                // the maximum back to 100.
                notificationManager.notify(JOIN_NOTIFICATION_ID, notification.setProgress(goal, 0, false).build())
            }

            override fun onProgressChanged(progress: Float, amount: Int, goal: Int) {
                // Expects progress as a fraction: 0.375 becomes 37 of 100, because toInt
                // truncates.
                notification.setProgress(100, (progress * 100).toInt(), false).setContentText("$amount/$goal")
                notificationManager.notify(JOIN_NOTIFICATION_ID, notification.build())
            }

            override fun onCancelled() {
                notificationManager.cancel(JOIN_NOTIFICATION_ID)
            }

            override fun showToast(message: String) {
                notificationManager.cancel(JOIN_NOTIFICATION_ID)
                AppUtils.showToast(handler, service, message)
            }
        }
        // A file001 path that cannot be found shows a toast and starts no joiner.
        val joiner = if (file001 != null) {
            val file = DocumentFileUtils.findFileByPath(service, file001)
            if (file == null) {
                AppUtils.showToast(handler, service, service.getString(R.string.file_not_found))
                return
            }
            FileJoiner(deleteParts, this, file, saveTo, listener)
        } else FileJoiner(deleteParts, this, taskIds, saveTo, listener)
        // Stored before start, so stopJoin reaches this joiner from the moment it runs.
        setJoinThread(joiner)
        joiner.start()
    }

    fun close() {
        // Stops transfers and the join before cancelling coroutines, then clears current only if
        // it still points here, so a newer manager stays current.
        stopAllTransfers()
        joinThread?.interrupt()
        partitionAllocator?.stopTicker()
        coroutineScope.cancel()
        isRunning = false
        if (current === this) current = null
    }

    companion object {
        private const val JOIN_NOTIFICATION_ID = -5

        @Volatile
        private var current: QueueManager? = null

        /**
         * Defaults to true; only setNetworkReady changes it.
         */
        @Volatile
        private var networkReady = true

        /**
         * One allocator for the whole process, created on first use.
         */
        val idPool: IdAllocator by lazy { IdAllocator() }

        /** A paused task (status 4) keeps the app from auto-terminating. */
        fun hasSuspendedTask(context: Context) =
            Realm.getDefaultInstance().use { it.where(DownloadTask::class.java).equalTo("state", 4).count() > 0 }

        /**
         * Counts every row whose state is not 8.
         */
        fun countIncompleteTasks(context: Context) =
            Realm.getDefaultInstance().use { it.where(DownloadTask::class.java).notEqualTo("state", 8).count() }

        fun isNetworkReady() = networkReady

        fun setNetworkReady(ready: Boolean) {
            networkReady = ready
        }

        fun getBatteryPercent(intent: Intent): Int {
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            // Integer math: level 45 with scale 50 gives 90. A missing level (-1) or a scale of
            // zero or less gives 100.
            return if (level < 0 || scale <= 0) 100 else level * 100 / scale
        }

        /**
         * With a null receiver, this returns the sticky battery intent without registering
         * anything; a null result means level 100 and not charging.
         */
        private fun batteryStatus(context: Context) =
            context.applicationContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

        fun getBatteryLevel(context: Context): Int = batteryStatus(context)?.let { getBatteryPercent(it) } ?: 100

        fun isCharging(context: Context): Boolean =
            batteryStatus(context)?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)?.let { it != 0 } ?: false

        /**
         * Cuts the task (inside a transaction) into `threads` chunks of its byte range; a task that
         * cannot be resumed, or has no known size, gets one open-ended chunk.
         */
        fun splitTask(task: DownloadTask, threads: Int) {
            // A part read from a .txt learns its byte range once the size is known.
            if (task.parentTask?.endTime == 0L) task.parentTask!!.updateProgress(task.size)
            // Chunks start at the parent's startTime, or at 0 for a task without a parent.
            val start = task.parentTask?.startTime ?: 0L
            val total = task.getTotalSize()
            // Example: total 10 with 4 threads gives count 4 and partSize 2, so the chunks are
            // 0-1, 2-3 and 4-5, with the last one ending at 9. With 4 threads and a total of 3,
            // count is 1.
            val count = if (task.enabled && threads > 1 && total >= threads) threads else 1
            // Chunk i takes ids[i], which come fresh from the shared pool.
            val ids = idPool.allocateChunkIds(count)
            val partSize = total / count
            for (i in 0 until count) {
                val chunkStart = start + i * partSize
                val chunkEnd = when {
                    total <= 0 -> 0L
                    // The last chunk absorbs the remainder; under a parent, it ends at the
                    // parent's endTime or size - 1, whichever is smaller.
                    i == count - 1 -> task.parentTask?.let { minOf(it.endTime, task.size - 1) } ?: (start + total - 1)
                    else -> chunkStart + partSize - 1
                }
                // Chunks are appended in byte order, which JoinProgress relies on when it joins
                // the parts.
                task.subTasks.add(WaterSession(ids[i], chunkStart, chunkEnd))
            }
        }

        /**
         * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent that already exists
         * for this request code.
         */
        private fun alarmIntent(context: Context, scheduleId: Int): PendingIntent = PendingIntent.getBroadcast(
            context, scheduleId,
            Intent(context, AppReceiver::class.java).putExtra("scheduleId", scheduleId),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        fun cancelAlarm(context: Context, scheduleId: Int) {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmIntent(context, scheduleId))
        }

        fun onBootCompleted(context: Context, receiver: Class<*>) {
            Realm.getDefaultInstance().use { it.executeTransaction(AlarmScheduleTransaction(context, receiver)) }
        }

        /**
         * Re-sends the progress of every running task, for a screen that has just come back.
         */
        fun postUpdateEvent() {
            // With no live manager, nothing is sent.
            val manager = current ?: return
            manager.moderator.notifyAllTasks()
            // Each running queue's downloader also resends its tasks.
            for (i in 0 until manager.queueThreads.size()) manager.queueThreads.valueAt(i).downloader.notifyAllTasks()
        }

        /**
         * Runs inside the caller's transaction: stops the tasks, then deletes them with their parts,
         * schedules and (with deleteFile) their files.
         */
        @Throws(StoragePermissionDenialException::class)
        fun deleteTasks(context: Context, realm: Realm, taskIds: List<Int>, deleteFile: Boolean) {
            // Copied into a plain list, so the loop walks a fixed set while rows are deleted.
            val tasks = realm.where(DownloadTask::class.java).oneOf("id", taskIds.toTypedArray()).findAll().toList()
            for (task in tasks) {
                // The id is read first, because the object is invalid after deleteFromRealm.
                val id = task.id
                // With no live manager, rows are deleted without stopping anything.
                current?.stopTask(realm, id)
                // A StoragePermissionDenialException thrown here leaves the function, so the
                // caller's transaction decides what is kept.
                task.delete(realm, deleteFile, context)
                task.deleteFromRealm()
                idPool.releaseTaskIds(arrayOf(id))
            }
        }

        /**
         * Runs inside the caller's transaction: stops the queues and deletes them with their
         * schedules; their tasks are deleted (with their files when deleteFiles is set) or moved back
         * to the task list.
         */
        @Throws(StoragePermissionDenialException::class)
        fun deleteQueues(context: Context, realm: Realm, queueIds: List<Int>, deleteFiles: Boolean, deleteTasks: Boolean) {
            val queues = realm.where(Queue::class.java).oneOf("id", queueIds.toTypedArray()).findAll().toList()
            for (queue in queues) {
                // The id is read before the row is deleted, for the release at the end.
                val id = queue.queueId
                // Resets the live queue, if there is one, inside the caller's transaction.
                current?.queueThreads?.get(id)?.resetQueue(realm)
                val taskIds = queue.tasks.map { it.id }
                if (deleteTasks) deleteTasks(context, realm, taskIds, deleteFiles)
                else queue.tasks.forEach { it.state = 0 }
                // A queue's schedules are found through their queue link.
                realm.where(QueueItem::class.java).equalTo("queue.id", id).findAll().toList().forEach {
                    cancelAlarm(context, it.itemId)
                    idPool.releaseScheduleIds(arrayOf(it.itemId))
                    it.deleteFromRealm()
                }
                queue.deleteFromRealm()
                idPool.releaseQueueIds(arrayOf(id))
            }
        }

        /**
         * Runs inside the caller's transaction: deletes the task schedules, and their tasks (with
         * deleteFiles their files) when deleteScheduled is set; kept tasks are no longer scheduled.
         */
        @Throws(StoragePermissionDenialException::class)
        fun updateSchedules(context: Context, realm: Realm, scheduleIds: List<Int>, deleteScheduled: Boolean, deleteFiles: Boolean) {
            // Task ids are collected first; deleteTasks runs after every schedule row is gone.
            val taskIds = ArrayList<Int>()
            realm.where(QueueItem::class.java).oneOf("id", scheduleIds.toTypedArray()).findAll().toList().forEach {
                val task = it.task
                if (task != null) {
                    if (deleteScheduled) taskIds.add(task.id) else if (task.isFailed()) task.state -= 2
                }
                cancelAlarm(context, it.itemId)
                idPool.releaseScheduleIds(arrayOf(it.itemId))
                it.deleteFromRealm()
            }
            deleteTasks(context, realm, taskIds, deleteFiles)
        }

        /**
         * As updateSchedules for queue schedules; deleted queues take their tasks along when
         * withTasks is set.
         */
        @Throws(StoragePermissionDenialException::class)
        fun updateScheduleQueues(context: Context, realm: Realm, scheduleIds: List<Int>, deleteScheduled: Boolean, deleteFiles: Boolean, withTasks: Boolean) {
            val queueIds = ArrayList<Int>()
            realm.where(QueueItem::class.java).oneOf("id", scheduleIds.toTypedArray()).findAll().toList().forEach {
                val queue = it.queue
                if (queue != null) {
                    // A kept queue that reports completed has its groupLevel set to 0.
                    if (deleteScheduled) queueIds.add(queue.queueId) else if (queue.isCompleted) queue.groupLevel = 0
                }
                cancelAlarm(context, it.itemId)
                idPool.releaseScheduleIds(arrayOf(it.itemId))
                it.deleteFromRealm()
            }
            // withTasks is passed on as deleteTasks, so without it the queues' tasks stay and
            // their state is set to 0.
            deleteQueues(context, realm, queueIds, deleteFiles, withTasks)
        }
    }
}
