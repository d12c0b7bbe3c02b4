package com.daltano.watercat.lists

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.TestServer
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.adapter.FlingGestureListener
import com.daltano.watercat.connect.listener.ChunkWorker
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.AppSettings
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import io.realm.Realm
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import kotlin.random.Random

/** MainActivity as the app starts it (storage, a network with internet), the DownloadService it starts, a file server on 127.0.0.1, and the list gestures. */
abstract class ListTest : AppTest() {
    val server = TestServer()
    lateinit var main: MainActivity
    var service: ServiceController<DownloadService>? = null

    fun startMain(): MainActivity {
        grantStorage()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        service = Robolectric.buildService(DownloadService::class.java, shadowOf(main).nextStartedService).create().startCommand(0, 1)
        idleUntil { master() is TaskListFragment }
        return main
    }

    @After
    fun stopAll() {
        service?.destroy()
        server.close()
        idleUntil(30_000) { Thread.getAllStackTraces().keys.none { (it is ChunkWorker || it is DownloadThread) && it.isAlive } }
    }

    fun bytes(size: Int, seed: Int = size) = Random(seed).nextBytes(size)

    fun <T> db(block: (Realm) -> T): T = Realm.getDefaultInstance().use(block)

    fun write(block: (Realm) -> Unit) = db { it.executeTransaction(block) }

    /** Stores a task for [url] as the new-task dialog does, with an id from the app's pool. */
    fun storeTask(url: String, name: String? = null, edit: DownloadTask.() -> Unit = {}): Int {
        val task = DownloadTask(app, AppSettings(app), name, url).apply { id = QueueManager.idPool.nextTaskId() }.apply(edit)
        write { it.copyToRealmOrUpdate(task) }
        return task.id
    }

    fun task(id: Int): DownloadTask? = db { it.where(DownloadTask::class.java).equalTo("id", id).findFirst()?.copy() }

    fun queue(id: Int): Queue? = db { it.where(Queue::class.java).equalTo("id", id).findFirst()?.copy() }

    fun schedule(id: Int): QueueItem? = db { it.where(QueueItem::class.java).equalTo("id", id).findFirst()?.copy() }

    fun storeQueue(name: String, taskIds: List<Int>, edit: Queue.() -> Unit = {}): Int {
        val id = QueueManager.idPool.nextQueueId()
        write { r ->
            val q = r.copyToRealmOrUpdate(Queue(queueId = id, name = name).apply(edit))
            taskIds.forEach { t -> q.addTask(r.where(DownloadTask::class.java).equalTo("id", t).findFirst()!!.also { it.state = 1 }) }
        }
        return id
    }

    fun master(): Fragment? = main.supportFragmentManager.findFragmentByTag("tag_master")

    /** Opens a drawer section (0 tasks, 1 queues, 2 schedules) and waits for its list. */
    fun <F : Fragment> section(drawerId: Long, type: Class<F>): F {
        main.findViewById<MaterialDrawerSliderView>(R.id.mainSlider).setSelection(drawerId, true)
        idleUntil { type.isInstance(master()) }
        return type.cast(master())!!
    }

    fun recycler(f: Fragment): RecyclerView = f.view!!.findViewById(R.id.recyclerView)

    /** The list's rows (the ad header left out) once [count] are bound, laid out tall enough for all. */
    fun rows(f: Fragment, count: Int): List<View> {
        var out = emptyList<View>()
        idleUntil {
            val rv = recycler(f)
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 480, 8000)
            out = (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull { rv.findViewHolderForAdapterPosition(it)?.itemView }
                .filter { it.findViewById<View>(R.id.title) is TextView && it.findViewById<View>(R.id.ad_view) == null }
            out.size == count
        }
        return out
    }

    fun titles(f: Fragment, count: Int) = rows(f, count).map { it.findViewById<TextView>(R.id.title).text.toString() }

    private fun at(row: View) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.left + 5f, row.top + 5f, 0)

    /** Long-presses the first row, taps the others, and gives the action mode started. */
    fun select(f: Fragment, vararg row: View): ActionMode {
        (f as FlingGestureListener).onLongPress(at(row[0]))
        row.drop(1).forEach { f.onSingleTapUp(at(it)) }
        return f.javaClass.getDeclaredField("actionMode").apply { isAccessible = true }.get(f) as ActionMode
    }

    fun tap(f: Fragment, row: View) = (f as FlingGestureListener).onSingleTapUp(at(row))

    fun ActionMode.pick(item: Int) {
        menu.performIdentifierAction(item, 0)
        idleUntil { true }
    }
}
