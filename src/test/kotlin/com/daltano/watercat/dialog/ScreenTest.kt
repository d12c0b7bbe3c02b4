package com.daltano.watercat.dialog

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.watercat.AppTest
import com.daltano.watercat.TestServer
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.connect.listener.ChunkWorker
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.connect.listener.FileJoiner
import com.daltano.watercat.connect.listener.TxtReader
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.AppSettings
import io.realm.Realm
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import kotlin.random.Random

/** MainActivity as the app starts it (storage granted, a network with internet), DownloadService created from the intent it sends, and a file server on 127.0.0.1. */
abstract class ScreenTest : AppTest() {
    val server = TestServer()
    var service: ServiceController<DownloadService>? = null
    lateinit var main: MainActivity

    fun startMain(): MainActivity {
        grantStorage()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        service = Robolectric.buildService(DownloadService::class.java, shadowOf(main).nextStartedService).create().startCommand(0, 1)
        idleUntil { main.supportFragmentManager.findFragmentByTag("tag_master") is TaskListFragment }
        return main
    }

    @After
    fun stopAll() {
        service?.destroy()
        server.close()
        idleUntil(30_000) { Thread.getAllStackTraces().keys.none { (it is ChunkWorker || it is DownloadThread || it is FileJoiner || it is TxtReader) && it.isAlive } }
    }

    fun bytes(size: Int, seed: Int = size) = Random(seed).nextBytes(size)

    /** The MaterialDialog of the DialogFragment under [tag], once it shows. */
    fun shown(activity: FragmentActivity, tag: String): MaterialDialog {
        idleUntil { (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.isShowing == true }
        return (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as MaterialDialog
    }

    fun latest() = ShadowDialog.getLatestDialog() as MaterialDialog

    fun MaterialDialog.press(which: WhichButton = WhichButton.POSITIVE) {
        getActionButton(which).performClick()
        idleUntil { true }
    }

    fun <T : View> MaterialDialog.view(id: Int): T = getCustomView().findViewById(id)

    /** Lets the system picker for [intent] answer [result] when [browse] opens it. */
    fun pick(activity: Activity, intent: Intent, result: Uri, browse: View) {
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "picker"; name = "Picker" }
        })
        browse.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(result))
        idleUntil { true }
    }

    fun tasks(): List<DownloadTask> = Realm.getDefaultInstance().use { r -> r.where(DownloadTask::class.java).sort("id").findAll().map { it.copy() } }

    fun task(id: Int): DownloadTask? = Realm.getDefaultInstance().use { it.where(DownloadTask::class.java).equalTo("id", id).findFirst()?.copy() }

    fun waitTasks(count: Int, timeoutMs: Long = 60_000, done: (DownloadTask) -> Boolean): List<DownloadTask> {
        idleUntil(timeoutMs) { tasks().let { t -> t.size == count && t.all(done) } }
        return tasks()
    }

    /** Stores a task for [url] as the app does, with an id from the app's pool. */
    fun storeTask(url: String, name: String? = null, edit: DownloadTask.() -> Unit = {}): Int {
        val task = DownloadTask(app, AppSettings(app), name, url).apply { id = com.daltano.watercat.download.QueueManager.idPool.nextTaskId() }.apply(edit)
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(task) } }
        return task.id
    }
}
