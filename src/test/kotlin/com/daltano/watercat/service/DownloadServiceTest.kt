/*
 * Drives `DownloadService` as the app and its senders do: a URL posted on the EventBus, pause and
 * resume, completion with file, notification and snackbar, the queue notification's actions, and
 * the battery and network rules. The download tests serve bytes from the base class's local server
 * and slow it with `throttleMs`, so the task's flags can be observed while the download is still
 * running. Each check then waits for a given flags value on the stored task. Messages go out as
 * `DownloadService.MessageEvent` with an action number and, optionally, extras filled by a lambda.
 */
package com.daltano.watercat.service

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.download.ServiceTestBase
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.NetworkUtils
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** DownloadService as the app starts it and its senders post to it: actions, notification, completion, battery and network rules. */
class DownloadServiceTest : ServiceTestBase() {
    /**
     * Takes a new shadow of the system `NotificationManager` on each read, so it always reflects
     * the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * Posts an action with no extras; unlike `post(action, id)`, it does not name a task.
     */
    private fun send(action: Int) = EventBus.getDefault().post(DownloadService.MessageEvent(action))

    @Test
    fun fromTheAppAUrlIsAddedPausedResumedAndCompletedWithItsSnackbar() {
        grantStorage()
        prefs.edit().putBoolean("autoDownloadFromBrowser", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // `MainActivity` asks for the service during setup. This drains the queued start intents
        // until it reaches the one for `DownloadService` and starts the service with it. `first`
        // throws if no such intent was queued.
        startService(generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DownloadService::class.java.name })
        val body = bytes(1 shl 20)
        // 100 ms per chunk keeps a 1 MiB download running long enough for it to reach flags 3 and
        // be paused.
        server.throttleMs = 100
        val url = server.serve("/movie.mp4", body)

        EventBus.getDefault().post(DownloadService.MessageEvent(1) { it.putString("url", url) })
        // The task row appears asynchronously, so the test polls until a task with this URL exists
        // and then reads its id.
        idleUntil { Realm.getDefaultInstance().use { it.where(DownloadTask::class.java).equalTo("url", url).findFirst() != null } }
        val id = Realm.getDefaultInstance().use { it.where(DownloadTask::class.java).equalTo("url", url).findFirst()!!.id }
        waitFor(id) { it.flags == 3 }
        post(6, id)
        waitFor(id) { it.flags == 4 }
        // The throttle is removed before the resume, so the rest of the file arrives quickly.
        server.throttleMs = 0
        post(5, id)
        // The wait ends on either 8 or 9, so a failed download stops the wait too. The next line
        // then requires 8 and uses the task's cookies as the failure message.
        val done = waitFor(id) { it.flags == 8 || it.flags == 9 }
        assertEquals(done.cookies, 8, done.flags)
        assertArrayEquals(body, file(done).readBytes())

        // The snackbar text is built from the file name taken from the URL path, "movie.mp4".
        val text = app.getString(R.string.downloaded_successfully, "movie.mp4")
        idleUntil { main.get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() == text }
        // The per-task notification uses the task id as its notification id.
        assertEquals("movie.mp4", shadowOf(notifications.getNotification(id)).contentTitle)

        // The snackbar's Open views the file with the task's content type.
        val viewer = ComponentName("viewer", "Viewer")
        // A fake activity is registered that handles ACTION_VIEW for the task's content type, so
        // the snackbar's view intent can resolve to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType(done.contentType!!) })
        main.get().findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        lateinit var view: Intent
        // Polls until the activity starts something and keeps that intent for the checks below.
        idleUntil { shadowOf(main.get()).nextStartedActivity?.also { view = it } != null }
        assertEquals(Intent.ACTION_VIEW to done.contentType, view.action to view.type)
        main.pause().stop().destroy()
    }

    @Test
    fun notificationCountsRunningTasksAndItsActionsPauseAndShutDown() {
        val service = startService()
        server.throttleMs = 100
        val id = storeTask(server.serve("/n.bin", bytes(1 shl 20)))
        post(5, id)
        waitFor(id) { it.flags == 3 }
        // Notification id -1 is the queue summary. With the one task at flags 3, its text is
        // `queue_downloading` with arguments 0 and 1.
        idleUntil { notifications.getNotification(-1)?.let { shadowOf(it).contentText } == app.getString(R.string.queue_downloading, 0, 1) }
        val actions = notifications.getNotification(-1).actions
        assertEquals(listOf(app.getString(R.string.pause_all), app.getString(R.string.shutdown)), actions.map { it.title.toString() })

        // The first action ("pause all") moves the task to flags 4, and the summary's second count
        // drops from 1 to 0.
        actions[0].actionIntent.send()
        waitFor(id) { it.flags == 4 }
        idleUntil { shadowOf(notifications.getNotification(-1)).contentText == app.getString(R.string.queue_downloading, 0, 0) }
        // Actions 3 and 4 sent over the EventBus move the same task back to flags 3 and then to 4
        // again.
        send(3)
        waitFor(id) { it.flags == 3 }
        send(4)
        waitFor(id) { it.flags == 4 }

        // The second action ("shutdown") makes the service stop itself.
        actions[1].actionIntent.send()
        idleUntil { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun batteryAtOrUnderTheLimitWithoutChargerStopsTheService() {
        grantStorage()
        // Sends a sticky battery broadcast whose level is a percentage, since the scale is fixed
        // at 100. `plugged` 0 means no charger.
        fun battery(level: Int, plugged: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged))
        // The app's start check: limit on, 10 % and no charger.
        val first = startService()
        battery(10, 0)
        idleUntil { true }
        // With `limitBattery` still off, 10 % without a charger leaves the service running.
        assertFalse(shadowOf(first).isStoppedBySelf)
        prefs.edit().putBoolean("limitBattery", true).putInt("batteryLevelLimit", 15).commit()
        // Once the limit is on at 15, the current 10 % unplugged is at or under it, so
        // `shutdownIfNeeded` returns true and stops the service with a toast.
        assertTrue(App.shutdownIfNeeded(app))
        idleUntil { shadowOf(first).isStoppedBySelf }
        assertEquals(app.getString(R.string.app_has_terminated), ShadowToast.getTextOfLatestToast())
        stopService()

        // The service's own monitor: charging keeps it running, 15 % without charger stops it.
        battery(5, BatteryManager.BATTERY_PLUGGED_AC)
        // Clearing the toasts makes the later toast check refer to the second stop only.
        ShadowToast.reset()
        val second = startService()
        idleUntil { true }
        assertFalse(shadowOf(second).isStoppedBySelf)
        // Exactly 15 % with no charger equals the limit, which is enough to stop the service.
        battery(15, 0)
        idleUntil { shadowOf(second).isStoppedBySelf }
        assertEquals(app.getString(R.string.app_has_terminated), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lostNetworkOrWifiOnlyOnMobileMakesTheEngineNotReady() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The network object is taken before `setOnline` changes the transport, and it is passed
        // back to the callback below.
        val network = cm.activeNetwork!!
        setOnline(transport = NetworkCapabilities.TRANSPORT_CELLULAR)
        startService()
        assertTrue(QueueManager.isNetworkReady())
        // The service registers exactly one network callback; `single` fails if there are none or
        // several.
        val callback = shadowOf(cm).networkCallbacks.single()
        callback.onLost(network)
        assertFalse(QueueManager.isNetworkReady())
        // `checkNetwork` also reports the loss to the user with a `no_network` toast.
        assertFalse(NetworkUtils.checkNetwork(app))
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast())

        callback.onAvailable(network)
        assertTrue(QueueManager.isNetworkReady())
        prefs.edit().putBoolean("wifiOnly", true).commit()
        // The preference change alone is not what is checked. The callback is fired again, and
        // readiness turns false because `wifiOnly` is on while the transport is cellular.
        callback.onAvailable(network)
        assertFalse(QueueManager.isNetworkReady())
        setOnline(transport = NetworkCapabilities.TRANSPORT_WIFI)
        callback.onAvailable(network)
        assertTrue(QueueManager.isNetworkReady())
    }
}
