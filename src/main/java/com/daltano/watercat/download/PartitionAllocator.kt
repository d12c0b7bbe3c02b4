/*
 * Tracks the disk space that download tasks reserve on each storage partition, plus a transfer
 * quota, and reports both. allocate and reserveRebuild check a partition's room, then record a
 * task's reserved bytes and temp chunk files in a PartitionAllocation keyed by partition.
 * releaseTask, removeTask and stopTracking give that space back. A once-a-second ticker on the
 * manager's handler turns bytes added through addPendingUsage into speed and minute history,
 * reports them to the UsageListener and draws down quotaLeft. publishStorageInfo posts
 * per-partition stats on EventBus after most changes.
 */
package com.daltano.watercat.download

import android.content.SharedPreferences
import android.text.format.Formatter
import android.util.Log
import android.util.SparseArray
import android.util.SparseLongArray
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.connect.listener.JoinProgress
import com.daltano.watercat.core.report.exceptions.DownloadAllocationException
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.util2.IoUtils
import com.daltano.watercat.extension.await
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.WaterSession
import com.daltano.watercat.R
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.PartitionList
import androidx.core.util.putAll
import androidx.documentfile.provider.DocumentFile
import org.koin.core.KoinComponent
import io.realm.Realm
import io.realm.kotlin.oneOf
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class PartitionAllocator(
    private val manager: QueueManager,
    private val listener: UsageListener,
) : SharedPreferences.OnSharedPreferenceChangeListener, PartitionList.PartitionListener, KoinComponent {

    /**
     * Resolved from Koin on first access, which happens during construction because mountResolver
     * reads settings.preferences. NONE mode does no locking on that first access.
     */
    val settings: AppSettings by lazy(mode = LazyThreadSafetyMode.NONE) { getKoin().get<AppSettings>(AppSettings::class, null, null) }

    /**
     * Maps any path to its partition key through findPartition. Partition changes come back
     * through onPartitionChanged.
     */
    private val mountResolver = PartitionList(settings.preferences, this)
    private val allocations = HashMap<String, PartitionAllocation>()
    val rebuilders = SparseArray<JoinProgress>()
    /**
     * Bytes each quota-checked task was charged, keyed by task id. allocate subtracts these from
     * the stored quota so running tasks are not counted twice. stopTicker clears them.
     */
    private val taskSizes = SparseLongArray()
    /**
     * Sum of the per-second usage values within the current minute.
     */
    private var minuteAccumulator = 0
    private var tickCounter = 0
    private var pendingUsage = 0
    /**
     * joinedSize is counted as used space only on the partition whose key equals
     * joinedDestination.
     */
    private var joinedSize = 0L
    private var joinedDestination: String? = null
    private var quotaEnabled = false
    private var tickerRunning = false
    var quotaLeft = 0L
        private set

    /**
     * Newest entry is at index 0. Each entry is one minute's average bytes per second.
     */
    val minuteHistory = IntArray(5)
    private var lastUsage: Pair<Int, Float> = Pair(0, 0F)

    init {
        settings.preferences.registerOnSharedPreferenceChangeListener(this)
        quotaLeft = settings.preferences.getLong("currentQuota", 0L)
        // Creates an empty allocation for every partition known at startup.
        for (partition in mountResolver)
            allocations[partition] = PartitionAllocation(partition)
        Log.i("Global", "Global: $mountResolver")
    }

    /**
     * Runs tick and reposts itself every 1000 ms until stopTicker removes it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            tick()
            manager.handler.postDelayed(this, 1000L)
        }
    }

    private fun tick() {
        lastUsage = manager.getOverallProgress()
        minuteAccumulator += pendingUsage

        // Stays null except on the tick that closes a minute, so the listener gets history only
        // once a minute.
        var history: IntArray? = null
        tickCounter++
        if (tickCounter == 60) {
            tickCounter = 0
            // Shifts the older four entries one slot right and drops the oldest. For example, 60
            // ticks of 1,000 bytes give an accumulator of 60,000, and 60,000 / 60 stores 1,000 at
            // index 0.
            System.arraycopy(minuteHistory, 0, minuteHistory, 1, 4)
            minuteHistory[0] = minuteAccumulator / 60
            minuteAccumulator = 0
            history = minuteHistory
        }

        listener.onUsageChanged(pendingUsage, history, lastUsage)

        if (quotaEnabled) {
            // Each tick subtracts the bytes reported since the previous tick. The new value is
            // broadcast, and at zero or below all transfers stop.
            quotaLeft -= pendingUsage
            EventBus.getDefault().post(MainActivity.MessageEvent("quota") {
                it.putLong("quotaLeft", quotaLeft)
            })
            if (quotaLeft <= 0L)
                manager.stopAllTransfers()
        }

        pendingUsage = 0
    }

    /**
     * Zeroes each partition's allocated count and chunk lists, then reports zero speed.
     */
    fun resetUsage() {
        for (allocation in allocations.values) {
            allocation.allocatedSpace = 0L
            allocation.taskChunks.clear()
        }

        listener.onUsageChanged(0, null, lastUsage)
        publishStorageInfo()
    }

    /**
     * Runs in the manager's coroutine scope so the length and used-space lookups can be awaited.
     * For each partition, used space is the partition's used bytes minus this app's chunk bytes,
     * plus allocated space, plus the pending join if it targets that partition. Percent truncates
     * toward zero.
     */
    fun publishStorageInfo() {
        manager.coroutineScope.launch {
            val data = ArrayList<PartitionStat>()
            for ((path, allocation) in allocations) {
                var sizeByApp = 0L
                val taskChunks = allocation.taskChunks
                for (i in 0 until taskChunks.size())
                    for (chunk in taskChunks.valueAt(i))
                        sizeByApp += chunk.length().await()
                val usedSpace = DocumentFileUtils.getUsedSpace(manager.service, path).await() -
                        sizeByApp + allocation.allocatedSpace + if (allocation.mountPoint == joinedDestination) joinedSize else 0L

                data.add(
                    PartitionStat(
                        partitionKey = path,
                        capacity = Formatter.formatFileSize(manager.service, allocation.capacity),
                        allocated = Formatter.formatFileSize(manager.service, allocation.allocatedSpace),
                        free = Formatter.formatFileSize(manager.service, allocation.capacity - usedSpace),
                        percent = (usedSpace * 100F / allocation.capacity).toInt()
                    )
                )
            }

            EventBus.getDefault().post(MainActivity.StorageInfoEvent(data))
        }
    }

    fun startTicker() {
        // The flag keeps a second call from posting a second ticker chain.
        if (!tickerRunning) {
            tickerRunning = true
            manager.handler.removeCallbacks(ticker)
            manager.handler.post(ticker)
        }
    }

    fun stopTicker() {
        lastUsage = Pair(0, 0F)
        manager.handler.removeCallbacks(ticker)
        tickerRunning = false
        if (quotaEnabled) {
            quotaEnabled = false
            val sp = settings.preferences.edit()
            // Saves the remaining quota, clamped at zero, before the in-memory value is zeroed
            // below.
            sp.putLong("currentQuota", if (quotaLeft <= 0L) 0L else quotaLeft).apply()
        }
        taskSizes.clear()
        quotaLeft = 0L
    }

    override fun onSharedPreferenceChanged(preferences: SharedPreferences, key: String) {
        if (key == "currentQuota")
            quotaLeft = preferences.getLong(key, 0L)
    }

    /**
     * Maps the task's temp path to a partition and creates an allocation if none exists. It then
     * checks disk room and, when enabled in settings, quota room. On success it records the chunk
     * files and reserves the bytes. For example, a 1,000 MB task with 300 MB already in temp parts
     * reserves 700 MB if enabled and 1,000 MB if not.
     */
    @Synchronized
    @Throws(DownloadAllocationException::class)
    fun allocate(task: DownloadTask) {
        val mountPath = mountResolver.findPartition(task.tempPath)
        val mountInfo = allocations.getOrPut(mountPath) { PartitionAllocation(mountPath) }

        val leftParts = try {
            task.getTempFiles(manager.service)
        } catch (e: StoragePermissionDenialException) {
            throw DownloadAllocationException(e.message)
        } catch (e: Throwable) {
            // Any other failure while listing temp files becomes this generic allocation error.
            throw DownloadAllocationException("File not found")
        }

        var mergedSize = 0L
        for (aPart in leftParts)
            mergedSize += aPart.length()

        var sizeByFile = task.getTotalSize()
        if (task.enabled)
            sizeByFile -= mergedSize

        // mergedSize is a sum of file lengths, so it is never negative. That makes hasRoom skip
        // summing the existing chunk files.
        if (!mountInfo.hasRoom(sizeByFile, mergedSize)) {
            publishStorageInfo()
            throw DownloadAllocationException(manager.service.getString(R.string.no_space_to_task, task.buildFileName()))
        }

        if (settings.isEnableQuota) {
            // Example: a stored quota of 2 GB with running tasks charged 500 MB and 700 MB leaves
            // 800 MB, so a 900 MB task is rejected.
            var sizeByQuota = settings.preferences.getLong("currentQuota", 0L)

            // substract size of running tasks
            for (i in 0 until taskSizes.size()) {
                sizeByQuota -= taskSizes.valueAt(i)
            }

            if (sizeByQuota < sizeByFile) {
                publishStorageInfo()
                throw DownloadAllocationException(
                    manager.service.getString(
                        R.string.no_quota_left,
                        Formatter.formatFileSize(manager.service, sizeByFile),
                        Formatter.formatFileSize(manager.service, sizeByQuota)
                    )
                )
            }
            quotaEnabled = true
            taskSizes.put(task.id, sizeByFile)
            // quotaLeft is seeded from the stored quota only when it is not already counting down.
            if (quotaLeft <= 0L)
                quotaLeft = sizeByQuota
        }

        try {
            mountInfo.taskChunks.put(task.id, ArrayList(leftParts))
        } catch (e: StoragePermissionDenialException) {
            publishStorageInfo()
            throw DownloadAllocationException(e.message)
        }
        mountInfo.allocatedSpace += sizeByFile
        // Records the exact amount so releaseSpace later subtracts the same figure.
        mountInfo.reserved.put(task.id, sizeByFile)

        publishStorageInfo()
    }

    @Synchronized
    fun releaseTask(task: DownloadTask) {
        rebuilders.remove(task.id)
        // Looks up the partition from the task's folder.
        val mountInfo = allocations[mountResolver.findPartition(task.folder)]
        if (mountInfo != null) {
            mountInfo.releaseSpace(task.id)
            mountInfo.taskChunks.remove(task.id)
            publishStorageInfo()
        }
    }

    @Synchronized
    fun removeTask(task: DownloadTask?) {
        // Throws if task is null. Returns early when the partition or the task's chunk entry is
        // absent, so untracked tasks change nothing.
        val mountInfo = allocations[mountResolver.findPartition(task!!.tempPath)] ?: return
        if (mountInfo.taskChunks[task.id] == null) return

        mountInfo.releaseSpace(task.id)
        mountInfo.taskChunks.remove(task.id)
        // Counts the DownloadTask rows whose ids still hold chunk lists on any partition. When
        // none remain, speed is reported as zero. use closes the Realm instance afterwards.
        var size = Realm.getDefaultInstance().use { realm ->
            var size = 0
            for (allocation in allocations.values) {
                if (allocation.taskChunks.size() == 0) continue
                val query = realm.where(DownloadTask::class.java)
                query.oneOf("id", allocation.chunkKeys.toTypedArray())
                size += query.count().toInt()
            }

            size
        }

        if (size == 0)
            listener.onUsageChanged(0, null, lastUsage)
        publishStorageInfo()
    }

    @Synchronized
    @Throws(DownloadAllocationException::class)
    fun reserveRebuild(task: DownloadTask): Boolean {
        val taskSize = task.getTotalSize()
        val destPartition: String? = task.folder
        val mountInfo: PartitionAllocation? =
            if (task.subTasks.size > 1) { // rebuild from temp folder
                allocations[mountResolver.findPartition(destPartition)]
            } else { // move single file; within one partition it takes no room and no rebuild
                if (mountResolver.findPartition(task.tempPath).equals(
                        mountResolver.findPartition(destPartition),
                        true
                    )
                ) return false
                else allocations[mountResolver.findPartition(destPartition)]
            }
        // Without a second argument, hasRoom also sums the partition's existing chunk files.
        if (mountInfo == null || !mountInfo.hasRoom(taskSize)) {
            publishStorageInfo()
            throw DownloadAllocationException("No space left to rebuild chunk files")
        }

        try {
            mountInfo.taskChunks.put(task.id, task.getTempFiles(manager.service))
        } catch (e: StoragePermissionDenialException) {
            publishStorageInfo()
            throw DownloadAllocationException(e.message)
        }
        mountInfo.allocatedSpace += taskSize
        mountInfo.reserved.put(task.id, taskSize)

        publishStorageInfo()

        val needSize = taskSize + taskSize / task.subTasks.size
        return !DocumentFileUtils.hasEnoughSpace(manager.service, destPartition!!, needSize)
    }

    /**
     * Records the join first, so that hasRoom(0L) counts joinedSize on the target partition. If
     * there is no partition or no room, the join is cleared and an exception is thrown.
     */
    @Synchronized
    @Throws(DownloadAllocationException::class)
    fun joinParts(size: Long, destination: String) {
        val mountPath = mountResolver.findPartition(destination)
        if (mountPath != null) {
            joinedDestination = mountPath
            joinedSize = size

            val allocation = allocations[mountPath]
            if (allocation != null && allocation.hasRoom(0L)) {
                publishStorageInfo()
                return
            }

            clearJoin()
        }

        publishStorageInfo()
        throw DownloadAllocationException("No space left to join the parts")
    }

    @Synchronized
    fun clearJoin() {
        joinedSize = 0L
        joinedDestination = null
        publishStorageInfo()
    }

    @Synchronized
    fun stopRebuilder(id: Int) {
        // Removes the task's space and chunks before interrupting its job, then drops the entry.
        val job = rebuilders[id]
        if (job != null) {
            removeTask(job.task)
            job.interrupt()
            rebuilders.remove(id)
        }
    }

    @Synchronized
    fun releaseChunk(task: DownloadTask, chunk: WaterSession) {
        val mountInfo = allocations[mountResolver.findPartition(task.tempPath)]
        if (mountInfo != null) {
            // Lowers the partition's allocated space by the chunk's endTime minus startTime.
            mountInfo.allocatedSpace -= chunk.endTime - chunk.startTime
        }
        publishStorageInfo()
    }

    @Synchronized
    fun addRebuilder(rebuilder: JoinProgress, cleanup: Boolean) {
        // When cleanup is set, the rebuilder is handed to IoUtils.execute before it is registered.
        if (cleanup) IoUtils.execute(rebuilder)
        rebuilders.put(rebuilder.taskId, rebuilder)
    }

    /**
     * Drops the task's rebuilder and gives back the space reserved for it.
     */
    @Synchronized
    fun stopTracking(id: Int) {
        rebuilders.remove(id)
        for (allocation in allocations.values) {
            allocation.releaseSpace(id)
            allocation.taskChunks.remove(id)
        }
        publishStorageInfo()
    }

    /**
     * Amounts add up here until the next tick reads them and resets the total to zero.
     */
    fun addPendingUsage(amount: Int) {
        pendingUsage += amount
    }

    /**
     * A null new key drops the old partition. Otherwise the old allocated space and chunk lists
     * are merged into the new key, but only when both partitions are tracked.
     */
    override fun onPartitionChanged(oldKey: String, newKey: String?) {
        if (newKey == null)
            allocations.remove(oldKey)
        else {
            val old = allocations[oldKey]
            if (old != null) {
                val new = allocations[newKey]
                if (new != null) {
                    new.allocatedSpace += old.allocatedSpace
                    new.taskChunks.putAll(old.taskChunks)
                    allocations.remove(oldKey)
                }
            }
        }
    }

    private inner class PartitionAllocation(val mountPoint: String) {
        /**
         * Read once, when the allocation is created.
         */
        val capacity = DocumentFileUtils.getTotalSpace(manager.service, mountPoint)
        var allocatedSpace = 0L
        val taskChunks = SparseArray<List<DocumentFile>>()
        val reserved = SparseLongArray()

        fun releaseSpace(id: Int) {
            // SparseLongArray returns 0 for a missing id, so releasing an unknown id changes
            // nothing.
            allocatedSpace -= reserved[id]
            reserved.delete(id)
        }

        override fun toString(): String {
            return "PartitionAllocation: $mountPoint   Allocated space: $allocatedSpace"
        }

        /**
         * Example: capacity 64 GB with 60 GB used, 3 GB allocated and 1 GB additional gives 64 GB
         * used. The 0 free bytes are not above the 104,857,600-byte margin, so the result is
         * false.
         */
        fun hasRoom(additionalBytes: Long, sizeByFile: Long = -1L): Boolean {
            var sizeByApp = 0L
            if (sizeByFile < 0) {
                for (j in 0 until taskChunks.size())
                    for (chunk in taskChunks.valueAt(j))
                        sizeByApp += chunk.length()
            }

            var usedSpace =
                DocumentFileUtils.getUsedSpace(manager.service, mountPoint) - sizeByApp + allocatedSpace + additionalBytes
            if (mountPoint == joinedDestination)
                usedSpace += joinedSize
            // 100MB storage to spare
            return capacity - usedSpace > 1024 * 1024 * 100L
        }

        /**
         * Task ids that currently hold chunk lists, used by removeTask's Realm query.
         */
        val chunkKeys: IntArray
            get() {
                val integers = IntArray(taskChunks.size())
                for (i in 0 until taskChunks.size())
                    integers[i] = taskChunks.keyAt(i)
                return integers
            }
    }

    interface UsageListener {
        fun onUsageChanged(
            bytesPerSecond: Int,
            minuteHistory: IntArray?,
            overallProgress: Pair<Int, Float>,
        )
    }

    /**
     * Sizes are already formatted as readable strings. Percent is a whole number.
     */
    class PartitionStat(
        val partitionKey: String,
        val capacity: String,
        val allocated: String,
        val free: String,
        val percent: Int,
    )

    companion object {

    }
}
