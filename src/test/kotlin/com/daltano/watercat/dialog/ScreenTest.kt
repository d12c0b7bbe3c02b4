/*
 * Gives screen tests a started MainActivity and readers for the task store. startMain must run
 * before the other helpers are used: it sets main, starts the service that MainActivity asked for,
 * and waits until the task list is the master fragment. The readers open the default Realm, pass
 * each row through copy() and close the instance with use before returning. waitTasks polls those
 * readers until the expected rows appear.
 */
package com.daltano.watercat.dialog

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.download.ServiceTestBase
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.model.DownloadTask
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity as the app starts it (storage granted, a network with internet), with the DownloadService of [ServiceTestBase] started from the intent it sends. */
abstract class ScreenTest : ServiceTestBase() {
    lateinit var main: MainActivity

    fun startMain(): MainActivity {
        grantStorage()
        setOnline()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // nextStartedService is the intent MainActivity sent at startup; starting it here runs the
        // service the tests depend on.
        startService(shadowOf(main).nextStartedService)
        // Waits until the fragment tagged "tag_master" is the task list.
        idleUntil { main.supportFragmentManager.findFragmentByTag("tag_master") is TaskListFragment }
        return main
    }

    /** Lets the system picker for [intent] answer [result] when [browse] opens it. */
    fun pick(activity: Activity, intent: Intent, result: Uri, browse: View) {
        // Registers a handler for intent so that starting the picker resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "picker"; name = "Picker" }
        })
        browse.performClick()
        // The request the click started is captured, then answered with RESULT_OK and result as
        // its data.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(result))
        idleUntil { true }
    }

    /**
     * Sorted by id, so the highest id comes last.
     */
    fun tasks(): List<DownloadTask> = Realm.getDefaultInstance().use { r -> r.where(DownloadTask::class.java).sort("id").findAll().map { it.copy() } }

    fun task(id: Int): DownloadTask? = Realm.getDefaultInstance().use { it.where(DownloadTask::class.java).equalTo("id", id).findFirst()?.copy() }

    fun waitTasks(count: Int, timeoutMs: Long = 60_000, done: (DownloadTask) -> Boolean): List<DownloadTask> {
        // Polls until exactly count tasks exist and every one satisfies done, then reads them
        // again for the result.
        idleUntil(timeoutMs) { tasks().let { t -> t.size == count && t.all(done) } }
        return tasks()
    }
}
