package com.daltano.watercat.download

import android.content.Intent
import com.daltano.watercat.AppTest
import com.daltano.watercat.TestServer
import com.daltano.watercat.connect.listener.ChunkWorker
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.connect.listener.FileJoiner
import com.daltano.watercat.connect.listener.TxtReader
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.AppSettings
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import java.io.File
import kotlin.random.Random

/** DownloadService as the app runs it, with a file server on 127.0.0.1; after each test the service is destroyed and its download, joiner and txt threads have ended. */
abstract class ServiceTestBase : AppTest() {
    val server = TestServer()
    /** The controller of the running service, from [startService]. */
    var service: ServiceController<DownloadService>? = null
        private set
    val prefs get() = AppSettings(app).preferences

    fun startService(intent: Intent? = null): DownloadService =
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1).also { service = it }.get()

    fun stopService() {
        service?.destroy()
        service = null
    }

    @After
    fun stopAll() {
        stopService()
        server.close()
        idleUntil(30_000) { Thread.getAllStackTraces().keys.none { (it is ChunkWorker || it is DownloadThread || it is FileJoiner || it is TxtReader) && it.isAlive } }
    }

    fun bytes(size: Int, seed: Int = size) = Random(seed).nextBytes(size)

    fun post(action: Int, vararg ids: Int, key: String = "taskId") =
        EventBus.getDefault().post(DownloadService.MessageEvent(action) { it.putIntegerArrayList(key, ArrayList(ids.toList())) })

    /** Stores a task for [url] as the new-task dialog does (id from the app's id pool, folders from the settings). */
    fun storeTask(url: String, name: String? = null, edit: DownloadTask.() -> Unit = {}): Int {
        val task = DownloadTask(app, AppSettings(app), name, url).apply { id = QueueManager.idPool.nextTaskId() }.apply(edit)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(task) } }
        return task.id
    }

    /** Stores a queue holding the stored tasks [taskIds] (each marked as in a queue, state 1), with an id from the app's pool. */
    fun storeQueue(name: String, taskIds: List<Int>, edit: Queue.() -> Unit = {}): Int {
        val id = QueueManager.idPool.nextQueueId()
        write { r ->
            val q = r.copyToRealmOrUpdate(Queue(queueId = id, name = name).apply(edit))
            taskIds.forEach { t -> q.addTask(r.where(DownloadTask::class.java).equalTo("id", t).findFirst()!!.also { it.state = 1 }) }
        }
        return id
    }

    fun <T> read(id: Int, get: (DownloadTask) -> T): T =
        Realm.getDefaultInstance().use { get(it.where(DownloadTask::class.java).equalTo("id", id).findFirst()!!) }

    fun waitFor(id: Int, timeoutMs: Long = 60_000, done: (DownloadTask) -> Boolean): DownloadTask {
        try {
            idleUntil(timeoutMs) { read(id, done) }
        } catch (e: AssertionError) {
            throw AssertionError("task $id: flags ${read(id) { it.flags }}, cookies ${read(id) { it.cookies }}")
        }
        return read(id) { it.copy() }
    }

    fun file(task: DownloadTask) = File(task.folder, task.getActualFileName())

    fun tempParts(id: Int) = read(id) { t -> t.subTasks.map { File(t.tempPath, "${it.countValue}") } }
}
