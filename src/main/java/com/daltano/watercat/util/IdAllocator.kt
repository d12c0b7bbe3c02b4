/*
 * Hands out integer ids for stored record kinds, reusing freed ids before growing a per-kind
 * counter. Counters and free queues live in the companion, so every instance shares them; the
 * first instance built seeds them from the highest ids in Realm and queues the gaps below. Each
 * next or allocate method locks its kind's free queue, takes from it or increments the counter,
 * and writes the counter back, while release methods push ids into the queue for later reuse. Web
 * media ids are not seeded from the database, so they start from zero in each process.
 */
package com.daltano.watercat.util

import com.daltano.watercat.model.WaterSession
import com.daltano.watercat.model.WebBookmark
import com.daltano.watercat.model.WebHistory
import com.daltano.watercat.model.WebHomepage
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.model.DownloadTask
import io.realm.Realm
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

class IdAllocator {

    companion object {

        /**
         * Highest id issued or loaded per kind key; the methods read it with !!, so every key they
         * use is put in the companion init.
         */
        private val lastIds = ConcurrentHashMap<String, Int>(5)
        /**
         * Same as lastIds but with a Long counter, used only for history.
         */
        private val lastIdsLong = ConcurrentHashMap<String, Long>(1)

        /**
         * Ids below the counter that are free for reuse; poll hands back the oldest queued one
         * first.
         */
        private val freeChunkIds: ConcurrentLinkedQueue<Int> = ConcurrentLinkedQueue()
        private val freeTaskIds: ConcurrentLinkedQueue<Int> = ConcurrentLinkedQueue()
        private val freeQueueIds: ConcurrentLinkedQueue<Int> = ConcurrentLinkedQueue()
        private val freeScheduleIds: ConcurrentLinkedQueue<Int> = ConcurrentLinkedQueue()
        private val freeHomepageIds: ConcurrentLinkedQueue<Int?> = ConcurrentLinkedQueue()
        private val freeBookmarkIds: ConcurrentLinkedQueue<Int?> = ConcurrentLinkedQueue()
        private val freeWebMediaIds: ConcurrentLinkedQueue<Int?> = ConcurrentLinkedQueue()
        private val freeHistoryIds: ConcurrentLinkedQueue<Long> = ConcurrentLinkedQueue()

        /** Set by the first instance, which alone fills the shared counters and free queues. */
        private val filled = AtomicBoolean()

        /**
         * Returns the shared map itself, so callers see and can change the live counters.
         */
        fun getLastIds() = lastIds

        /**
         * Starts every counter at 0; a counter of 0 also tells the next methods to skip the free
         * queue.
         */
        init {
            lastIds["chunk"] = 0
            lastIds["task"] = 0
            lastIds["queue"] = 0
            lastIds["schedule"] = 0
            lastIds["homepage"] = 0
            lastIds["bookmark"] = 0
            lastIds["web_media"] = 0

            lastIdsLong["history"] = 0
        }
    }

    /**
     * Sets the counters from the database and queues unused ids. For example, stored ids 1, 2 and
     * 5 set the counter to 5 and queue 3 and 4. The next calls then return 3, 4 and then 6. Only
     * the first instance does this; later ones share what it filled.
     */
    init {
        // One set reused for each Int kind, cleared before each fill.
        val idSet = hashSetOf<Int>()
        // compareAndSet lets only one instance run the seeding; an empty table gives a null max
        // and leaves that counter at 0.
        if (filled.compareAndSet(false, true)) Realm.getDefaultInstance().run {
            // Ids below the highest stored id that are not in use are queued for reuse
            var maxId = where(WaterSession::class.java).max("id")?.toInt()
            if (maxId != null) {
                lastIds["chunk"] = maxId
                idSet.clear()
                where(WaterSession::class.java)
                    .sort("id")
                    .findAll()
                    .forEach { idSet.add(it.countValue) }

                // The range stops before maxId, which is in use, and starts at 1, so seeding never
                // queues id 0 or negatives.
                for (i in 1..<maxId) {
                    if (!idSet.contains(i)) freeChunkIds.add(i)
                }
            }

            maxId = where(DownloadTask::class.java).max("id")?.toInt()
            if (maxId != null) {
                lastIds["task"] = maxId
                idSet.clear()
                where(DownloadTask::class.java)
                    .sort("id")
                    .findAll()
                    .forEach { idSet.add(it.id) }

                for (i in 1..<maxId) {
                    if (!idSet.contains(i)) freeTaskIds.add(i)
                }
            }

            maxId = where(Queue::class.java).max("id")?.toInt()
            if (maxId != null) {
                lastIds["queue"] = maxId
                idSet.clear()
                where(Queue::class.java)
                    .sort("id")
                    .findAll()
                    .forEach { idSet.add(it.queueId) }

                for (i in 1..<maxId) {
                    if (!idSet.contains(i)) freeQueueIds.add(i)
                }
            }

            // Queue items use the "schedule" counter and free queue.
            maxId = where(QueueItem::class.java).max("id")?.toInt()
            if (maxId != null) {
                lastIds["schedule"] = maxId
                idSet.clear()
                where(QueueItem::class.java)
                    .sort("id")
                    .findAll()
                    .forEach { idSet.add(it.itemId) }

                for (i in 1..<maxId) {
                    if (!idSet.contains(i)) freeScheduleIds.add(i)
                }
            }

            maxId = where(WebHomepage::class.java).max("id")?.toInt()
            if (maxId != null) {
                lastIds["homepage"] = maxId
                idSet.clear()
                where(WebHomepage::class.java)
                    .sort("id")
                    .findAll()
                    .forEach { idSet.add(it.rowId) }

                for (i in 1..<maxId) {
                    if (!idSet.contains(i)) freeHomepageIds.add(i)
                }
            }

            maxId = where(WebBookmark::class.java).max("id")?.toInt()
            if (maxId != null) {
                lastIds["bookmark"] = maxId
                idSet.clear()
                where(WebBookmark::class.java)
                    .sort("id")
                    .findAll()
                    .forEach { idSet.add(it.bookmarkId) }

                for (i in 1..<maxId) {
                    if (!idSet.contains(i)) freeBookmarkIds.add(i)
                }
            }

            // History ids are Long, so they get their own counter and a set sized to the result
            // count.
            val maxIdLong = where(WebHistory::class.java).max("id")?.toLong()
            if (maxIdLong != null) {
                lastIdsLong["history"] = maxIdLong
                val histories = where(WebHistory::class.java)
                    .sort("id")
                    .findAll()
                val longSet = HashSet<Long>(histories.size)
                histories.forEach { longSet.add(it.rowId) }

                for (i in 1..<maxIdLong) {
                    if (!longSet.contains(i)) freeHistoryIds.add(i)
                }
            }

            // Closes the Realm instance this block opened on the constructing thread.
            close()
        }
    }

    /**
     * Returns count ids, taking queued ones first and then counting up; e.g. counter 5 with 3 and
     * 4 queued and count 3 gives [3, 4, 6] and sets the counter to 6.
     */
    fun allocateChunkIds(count: Int) = synchronized(freeChunkIds) {
        val list = ArrayList<Int>(count)
        // A count of 0 or less returns an empty list and leaves the counter as it is.
        if (count <= 0) return@synchronized list

        var lastId = lastIds["chunk"]!!
        // Nothing issued yet, so ids run 1..count and the free queue is not read.
        if (lastId == 0) {
            for (i in 1..count) {
                list.add(i)
            }
            lastId = count
        } else {
            for (i in 1..count) {
                val entry = freeChunkIds.poll()
                if (entry != null) {
                    list.add(entry)
                } else {
                    list.add(++lastId)
                }
            }
        }
        // Stored back so the next call continues after the highest id issued.
        lastIds["chunk"] = lastId
        return@synchronized list
    }

    /**
     * Same scheme as allocateChunkIds for tasks; it shares the lock and the counter with
     * nextTaskId, so their counter updates do not interleave.
     */
    fun allocateTaskIds(count: Int) = synchronized(freeTaskIds) {
        val list = ArrayList<Int>(count)
        if (count <= 0) return@synchronized list

        var lastId = lastIds["task"]!!
        if (lastId == 0) {
            for (i in 1..count) {
                list.add(i)
            }
            lastId = count
        } else {
            for (i in 1..count) {
                val entry = freeTaskIds.poll()
                if (entry != null) {
                    list.add(entry)
                } else {
                    list.add(++lastId)
                }
            }
        }
        lastIds["task"] = lastId
        return@synchronized list
    }

    /**
     * Returns one id: a queued one when the counter is nonzero, else the counter plus one; with
     * the counter at 0 this gives 1 and stores 1.
     */
    fun nextHomepageId() = synchronized(freeHomepageIds) {
        var lastId = lastIds["homepage"]!!
        var id = if (lastId != 0) freeHomepageIds.poll() else null
        if (id == null) {
            id = ++lastId
        }
        lastIds["homepage"] = lastId
        return@synchronized id
    }

    fun nextQueueId() = synchronized(freeQueueIds) {
        var lastId = lastIds["queue"]!!
        var id = if (lastId != 0) freeQueueIds.poll() else null
        if (id == null) {
            id = ++lastId
        }
        lastIds["queue"] = lastId
        return@synchronized id
    }

    fun nextScheduleId() = synchronized(freeScheduleIds) {
        var lastId = lastIds["schedule"]!!
        var id = if (lastId != 0) freeScheduleIds.poll() else null
        if (id == null) {
            id = ++lastId
        }
        lastIds["schedule"] = lastId
        return@synchronized id
    }

    fun nextTaskId() = synchronized(freeTaskIds) {
        var lastId = lastIds["task"]!!
        var id = if (lastId != 0) freeTaskIds.poll() else null
        if (id == null) {
            id = ++lastId
        }
        lastIds["task"] = lastId
        return@synchronized id
    }

    /**
     * Web media ids use the same single-id scheme, but their counter is not loaded from Realm.
     */
    fun nextWebMediaId() = synchronized(freeWebMediaIds) {
        var lastId = lastIds["web_media"]!!
        var id = if (lastId != 0) freeWebMediaIds.poll() else null
        if (id == null) {
            id = ++lastId
        }
        lastIds["web_media"] = lastId
        return@synchronized id
    }

    /**
     * Adds without taking the lock; the queue is a ConcurrentLinkedQueue, and the ids come out
     * again on later polls.
     */
    fun releaseScheduleIds(scheduleId: Array<Int>) {
        freeScheduleIds.addAll(scheduleId)
    }

    fun releaseTaskIds(taskId: Array<Int>) {
        freeTaskIds.addAll(taskId)
    }

    fun releaseWebMediaId(id: Int?) {
        freeWebMediaIds.add(id)
    }

    fun nextBookmarkId() = synchronized(freeBookmarkIds) {
        var lastId = lastIds["bookmark"]!!
        var id = if (lastId != 0) freeBookmarkIds.poll() else null
        if (id == null) {
            id = ++lastId
        }
        lastIds["bookmark"] = lastId
        return@synchronized id
    }

    /**
     * Long version of the single-id scheme, reading lastIdsLong and comparing with 0L.
     */
    fun nextHistoryId() = synchronized(freeHistoryIds) {
        var lastId = lastIdsLong["history"]!!
        var id = if (lastId != 0L) freeHistoryIds.poll() else null
        if (id == null) {
            id = ++lastId
        }
        lastIdsLong["history"] = lastId
        return@synchronized id
    }

    /**
     * Unlike the other release methods, this one holds the lock, so ids are not added while
     * allocateChunkIds is polling.
     */
    fun releaseChunkIds(chunkId: Array<Int>) {
        synchronized(freeChunkIds) {
            for (id in chunkId) {
                freeChunkIds.add(id)
            }
        }
    }

    fun releaseQueueIds(queueId: Array<Int>) {
        freeQueueIds.addAll(queueId)
    }

    fun releaseHomepageId(id: Int?) {
        freeHomepageIds.add(id)
    }

    fun releaseBookmarkId(id: Int?) {
        freeBookmarkIds.add(id)
    }

    /**
     * Freed history ids are handed out again by nextHistoryId while its counter is nonzero.
     */
    fun releaseHistoryIds(historyIds: Collection<Long>) {
        freeHistoryIds.addAll(historyIds)
    }
}
