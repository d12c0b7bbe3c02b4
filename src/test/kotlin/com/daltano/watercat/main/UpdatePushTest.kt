/*
 * Tests the push and update paths. A message handed to MessagingService must post a notification
 * whose tap opens either its url or the store page. A tapped push must pass through the splash
 * screen to MainActivity, which opens the url. The update check must keep a ten-day spacing and
 * must report when nothing is found. Notifications and started activities are read from
 * Robolectric shadows. Update availability is switched with
 * AppUpdateManager.setUpdateAvailableForTest and turned off again in finally.
 */
package com.daltano.watercat.main

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.core.content.edit
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.activity.SplashActivity
import com.daltano.watercat.service.MessagingService
import com.daltano.watercat.settings.SettingsActivity
import com.daltano.watercat.util.WatercatUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

class UpdatePushTest : AppTest() {
    private val url = "https://example.com/news"

    /**
     * Registers a fake activity for ACTION_VIEW on link in the shadow package manager, so
     * resolving that view intent finds a handler.
     */
    private fun installBrowserFor(link: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(link)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.browser"; name = "org.browser.Main" } })

    /**
     * Builds a RemoteMessage from the pairs and delivers it to a newly created service. Returns
     * the latest notification, and last() throws if none was posted.
     */
    private fun receive(vararg pairs: Pair<String, String>): Notification {
        val bundle = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }
        Robolectric.buildService(MessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications.last()
    }

    @Test
    fun pushWithUrlNotifiesAndTheAppOpensTheUrl() {
        installBrowserFor(url)
        // Action 2 with a url; the gcm.notification keys supply the title and body shown.
        val n = receive("action" to "2", "url" to url, "gcm.notification.title" to "News", "gcm.notification.body" to "Read it")
        assertEquals("com.example.watercat.info", n.channelId)
        assertEquals("News", n.extras.getString(Notification.EXTRA_TITLE))
        // The content intent's saved intent is what a tap would start.
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW to url, tap.action to tap.dataString)

        // Tapping a push opens the launcher with the message's data as extras.
        grantStorage()
        val push = Intent(app, SplashActivity::class.java).putExtra("google.message_id", "m1").putExtra("action", "2").putExtra("url", url)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, push).setup().get()
        // Two seconds of main-looper time lets the splash screen start MainActivity, whose intent
        // then builds that activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Drains every activity MainActivity started; generateSequence stops at the first null.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.dataString == url })
    }

    @Test
    fun dataOnlyMessageShowsAppNameAndActionOneOpensTheStorePage() {
        // The store page for this package, expected for action 1 when no url is given.
        val store = "https://play.google.com/store/apps/details?id=${app.packageName}"
        // The message has no title or body, so app_name and tap_to_more_info fill them.
        val n = receive("action" to "1")
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.tap_to_more_info), n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(store, shadowOf(n.contentIntent).savedIntent.dataString)
    }

    @Test
    fun automaticUpdateCheckRunsAtMostEveryTenDays() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // An update is reported as available for this test only; the finally block sets it back to
        // 0 so later tests are not affected.
        AppUpdateManager.setUpdateAvailableForTest(2)
        try {
            setOnline()
            grantStorage()
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Setting up MainActivity runs an automatic check, which records when the update was
            // last shown.
            idleUntil { prefs.getLong("appUpdateLastShown", 0) > 0 }

            // Backdates the last-shown time by daysAgo, runs a check, and returns how far the
            // stored time moved. A check that ran writes the current time: for 11 days the move is
            // at least 11 days, while 9 days returns 0 because no check ran.
            fun checkAfter(daysAgo: Long): Long {
                val before = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)
                prefs.edit(commit = true) { putLong("appUpdateLastShown", before) }
                // use closes the manager once the check has been started.
                WatercatUpdateManager(main, R.id.mainContent).use { it.checkForAppUpdate() }
                idleUntil { true }
                return prefs.getLong("appUpdateLastShown", 0) - before
            }
            assertEquals(0L, checkAfter(9))
            assertTrue(checkAfter(11) >= TimeUnit.DAYS.toMillis(11))
        } finally {
            AppUpdateManager.setUpdateAvailableForTest(0)
        }
    }

    @Test
    fun manualUpdateCheckSaysNoUpdatesFound() {
        // No update is made available in this test, so a manual check started from settings ends
        // in the no_updates_found toast.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.updateManager.checkForUpdates()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(settings.getString(R.string.no_updates_found), ShadowToast.getTextOfLatestToast())
    }
}
