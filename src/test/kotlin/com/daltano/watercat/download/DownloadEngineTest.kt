/*
 * Runs DownloadService through ServiceTestBase and checks the download engine from outside.
 * Commands are EventBus actions posted with task or queue ids, and each test then polls Realm for
 * the task's flags, reads the written files, and compares the HTTP requests the test server logged
 * with each task's stored sub-task ranges. Throttling on the server keeps a download in progress
 * long enough for a pause, a parallel run or a quota tick to be seen. The tests cover split
 * downloads, resume, failure and restart, queue concurrency and scheduling, and the quota.
 */
package com.daltano.watercat.download

import android.os.Looper
import android.text.format.Formatter
import com.daltano.watercat.R
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.connect.listener.ChunkWorker
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.settings.AppSettings
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The engine (QueueManager, DownloadModerator, ChunkWorker, DownloadQueue) as DownloadService drives it on the app's EventBus actions. */
class DownloadEngineTest : ServiceTestBase() {

    @Test
    fun storedTaskDownloadsInSeveralPartsIntoItsFolder() {
        startService()
        val body = bytes(300_000)
        val id = storeTask(server.serve("/file.bin", body))
        post(5, id)
        // The wait accepts flags 8 or 9 so it ends early on either one. The assertion then
        // requires 8 and reports the task's cookies as the message when it fails.
        val done = waitFor(id) { it.flags == 8 || it.flags == 9 }
        assertEquals(done.cookies, 8, done.flags)
        assertEquals(AppSettings(app).saveDir, done.folder)
        assertArrayEquals(body, file(done).readBytes())
        // Each sub-task's `startTime`-`endTime` becomes the Range it was requested with. The full
        // log must be these 8 plus one first "bytes=0-" request.
        val ranges = read(id) { t -> t.subTasks.map { "/file.bin bytes=${it.startTime}-${it.endTime}" } }
        assertEquals(8, ranges.size)
        assertEquals(listOf("/file.bin bytes=0-") + ranges.sorted(), server.requests.sorted())
        assertTrue(tempParts(id).none { it.exists() })
    }

    @Test
    fun pausedTaskResumesWithRangesFromTheBytesOnDisk() {
        startService()
        val body = bytes(1 shl 20)
        // Throttling to 100 ms keeps the 1 MiB download running until all 8 part files have some
        // bytes.
        server.throttleMs = 100
        val id = storeTask(server.serve("/big.bin", body))
        post(5, id)
        waitFor(id) { it.flags == 3 }
        idleUntil(30_000) { tempParts(id).let { p -> p.size == 8 && p.all { it.length() > 0 } } }
        post(6, id)
        val paused = waitFor(id) { it.flags == 4 }
        // Waiting until no ChunkWorker thread is alive keeps the part lengths from changing while
        // they are read.
        idleUntil(30_000) { Thread.getAllStackTraces().keys.none { it is ChunkWorker && it.isAlive } }
        val onDisk = tempParts(id).map { it.length() }
        // Progress must match the bytes on disk to within one point. For example, 524,288 of
        // 1,048,576 bytes gives 50.
        assertEquals(onDisk.sum() * 100f / body.size, paused.progress, 1f)
        // A chunk already complete is not requested again. Otherwise it resumes at `startTime`
        // plus its bytes on disk; for instance a chunk starting at 131072 with 10000 bytes written
        // expects "bytes=141072-" plus its `endTime`.
        val expected = read(id) { t -> t.subTasks.mapIndexedNotNull { i, c -> if (onDisk[i] < c.duration) "bytes=${c.startTime + onDisk[i]}-${c.endTime}" else null } }
        assertTrue(onDisk.sum() in 1 until body.size)
        server.requests.clear()
        server.throttleMs = 0
        post(5, id)
        val done = waitFor(id) { it.flags == 8 || it.flags == 9 }
        assertEquals(done.cookies, 8, done.flags)
        assertArrayEquals(body, file(done).readBytes())
        // The path is stripped from each logged request and the first-probe "bytes=0-" is dropped,
        // so only the resume ranges are compared.
        assertEquals(expected.sorted(), server.requests.map { it.substringAfter(' ') }.filter { it != "bytes=0-" }.sorted())
    }

    @Test
    fun urlAnswering404EndsFailedWithItsStatusTextAndRestartsOnceServed() {
        startService()
        // Serving "/other.bin" gives a valid server URL. Swapping in "gone" points the task at a
        // path not served yet, so the first run gets a 404.
        val url = server.serve("/other.bin", ByteArray(1)).replace("other", "gone")
        val id = storeTask(url)
        post(5, id)
        val failed = waitFor(id) { it.flags == 9 }
        assertEquals("404 Not Found", failed.cookies)
        val body = bytes(50_000)
        server.serve("/gone.bin", body)
        // Once the body is served, action 7 is expected to run the failed task again to the end.
        post(7, id)
        val done = waitFor(id) { it.flags == 8 || it.flags == 9 }
        assertEquals(done.cookies, 8, done.flags)
        assertArrayEquals(body, file(done).readBytes())
    }

    @Test
    fun queueRunsNoMoreTasksAtOnceThanItsParallelCountAndCompletes() {
        startService()
        server.throttleMs = 50
        val bodies = listOf(bytes(200_000, 1), bytes(200_000, 2))
        val ids = bodies.mapIndexed { i, b -> storeTask(server.serve("/q$i.bin", b)) { state = 1 } }
        // Priority 1 is the setting under which the tasks must run one after the other, checked by
        // the request log below.
        val queueId = storeQueue("q", ids) { priority = 1 }
        fun queueState() = Realm.getDefaultInstance().use { it.where(Queue::class.java).equalTo("id", queueId).findFirst()!!.state }

        post(9, queueId, key = "queueId")
        ids.forEach { id -> assertEquals(8, waitFor(id) { it.flags == 8 || it.flags == 9 }.flags) }
        idleUntil { queueState() == 2 }
        val log = server.requests.toList()
        // Every request for q0 must come before the first request for q1.
        assertTrue(log.toString(), log.indexOfLast { it.startsWith("/q0") } < log.indexOfFirst { it.startsWith("/q1") })
        bodies.forEachIndexed { i, b -> assertArrayEquals(b, file(read(ids[i]) { it.copy() }).readBytes()) }
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.queue_completed, "q", 2L, 0L) }

        // With two at once, both tasks download together.
        server.throttleMs = 200
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.where(Queue::class.java).equalTo("id", queueId).findFirst()!!.priority = 2 } }
        EventBus.getDefault().post(com.daltano.watercat.service.DownloadService.MessageEvent(13) {
            it.putIntegerArrayList("queueId", arrayListOf(queueId)); it.putBoolean("downloadCompletedItem", true)
        })
        // After priority 2 is stored and action 13 is posted, both tasks must reach flags 3 at the
        // same time. Action 10 then leaves both at flags 4.
        idleUntil(30_000) { ids.all { id -> read(id) { it.flags } == 3 } }
        post(10, queueId, key = "queueId")
        ids.forEach { id -> waitFor(id) { it.flags == 4 } }
    }

    /** Issue 43: a scheduled queue that completes before its stop time stays completed when that time comes. */
    @Test
    fun scheduledQueueDoneBeforeItsStopTimeStaysCompleted() {
        startService()
        // The queue gets a QueueItem with an id from the schedule pool and `position` 4, linked to
        // the queue.
        val queueId = storeQueue("s", listOf(storeTask(server.serve("/s.bin", bytes(20_000))))) { groupLevel = 2 }
        write { r -> r.copyToRealmOrUpdate(QueueItem(itemId = QueueManager.idPool.nextScheduleId(), position = 4, queue = r.where(Queue::class.java).equalTo("id", queueId).findFirst())) }
        fun queueState() = realm { it.where(Queue::class.java).equalTo("id", queueId).findFirst()!!.state }
        val stopAt = System.currentTimeMillis() + 5000
        post(9, queueId, key = "queueId")
        idleUntil { queueState() == 2 }
        // The test sleeps until the time the test took as stopAt, 5 s after the start, and the
        // queue's state 2 must still be unchanged.
        Thread.sleep(maxOf(0L, stopAt - System.currentTimeMillis()))
        assertEquals(2, queueState())
    }

    @Test
    fun quotaRefusesATaskLargerThanWhatIsLeftAndCountsDownWhileDownloading() {
        // The 1000 bytes left are far below the 200,000-byte file, so the task must be refused.
        prefs.edit().putBoolean("enableQuota", true).putLong("currentQuota", 1000L).commit()
        startService()
        val body = bytes(200_000)
        val id = storeTask(server.serve("/quota.bin", body))
        post(5, id)
        val refused = app.getString(R.string.no_quota_left, Formatter.formatFileSize(app, 200_000), Formatter.formatFileSize(app, 1000))
        idleUntil(30_000) { ShadowToast.getTextOfLatestToast() == refused }
        waitFor(id) { it.flags == 1 }
        // Only the first request reaches the server; no chunk is fetched after the refusal.
        assertEquals(1, server.requests.size)

        val quotas = QuotaEvents().also { EventBus.getDefault().register(it) }
        prefs.edit().putLong("currentQuota", 10_000_000L).commit()
        server.throttleMs = 200
        post(5, id)
        assertEquals(8, waitFor(id) { it.flags == 8 || it.flags == 9 }.flags)
        // The service ticks once a second (Robolectric's clock moves only when told).
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); quotas.left.any { it < 10_000_000L } }
        // Every reported quota must lie between 10,000,000 less the 200,000 bytes downloaded and
        // the starting 10,000,000.
        assertTrue(quotas.left.toString(), quotas.left.all { it in 10_000_000L - body.size..10_000_000L })
        EventBus.getDefault().unregister(quotas)
    }
}

/**
 * Collects the `quotaLeft` values of "quota" events that the service posts for MainActivity. The
 * list is thread-safe because EventBus may deliver from the service's threads while the test reads
 * it.
 */
class QuotaEvents {
    val left = CopyOnWriteArrayList<Long>()

    @Subscribe
    fun on(event: MainActivity.MessageEvent) {
        if (event.action == "quota") left.add(event.extras.getLong("quotaLeft"))
    }
}
