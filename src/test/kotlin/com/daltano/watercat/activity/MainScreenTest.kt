/*
 * Checks two things: the drawer navigation of MainActivity and the storage-permission screen of
 * SplashActivity. The drawer test picks items by identifier and waits until the master fragment
 * and the action-bar title follow. The permission test denies, asks again and grants, then watches
 * which activities the splash starts.
 */
package com.daltano.watercat.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.fragment.QueueListFragment
import com.daltano.watercat.fragment.ScheduleFragment
import com.daltano.watercat.fragment.TaskListFragment
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainScreenTest : AppTest() {
    @Test
    fun drawerSwitchesTaskQueueAndScheduleSections() {
        grantStorage()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val slider = main.findViewById<MaterialDrawerSliderView>(R.id.mainSlider)
        // Scrolls first because the list binds only visible rows, so
        // findViewHolderForAdapterPosition is null for a row off screen. It then waits for the
        // row, clicks it, and waits until the fragment under tag_master has the expected class.
        fun pick(id: Long, title: Int, master: Class<*>) {
            val at = slider.adapter.getPosition(id)
            slider.recyclerView.scrollToPosition(at)
            idleUntil { slider.recyclerView.findViewHolderForAdapterPosition(at) != null }
            slider.recyclerView.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
            idleUntil { master.isInstance(main.supportFragmentManager.findFragmentByTag("tag_master")) }
            assertEquals(main.getString(title), main.supportActionBar!!.title)
        }
        // The order ends on task, so each pick changes the section: queue (1), then schedule (2),
        // then task (0), which is the section the screen starts on.
        pick(1L, R.string.queue, QueueListFragment::class.java)
        pick(2L, R.string.schedule, ScheduleFragment::class.java)
        pick(0L, R.string.task, TaskListFragment::class.java)
    }

    @Test
    fun withoutStoragePermissionThePermissionScreenAsksUntilGranted() {
        val perms = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Two seconds of looper time let the splash's delayed work run. Without storage granted it
        // must not have started MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // generateSequence drains every started intent until null, so an earlier start of another
        // activity cannot hide a start of MainActivity.
        assertNull(generateSequence { shadowOf(splash).nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name })
        assertEquals(perms.toList(), shadowOf(splash).lastRequestedPermission.requestedPermissions.toList())

        // Both permissions are denied: the splash shows a toast and button1. Clicking the button
        // issues a new request, seen as a different lastRequestedPermission object.
        splash.onRequestPermissionsResult(1, perms, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(splash.getString(R.string.perm_denied), ShadowToast.getTextOfLatestToast())
        val asked = shadowOf(splash).lastRequestedPermission
        val button = splash.findViewById<View>(R.id.button1)
        assertTrue(button.isShown)
        button.performClick()
        assertNotSame(asked, shadowOf(splash).lastRequestedPermission)

        // Permissions are granted on the shadow too, so any later check also passes. The idle then
        // lets the splash start MainActivity.
        grantStorage()
        splash.onRequestPermissionsResult(1, perms, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(generateSequence { shadowOf(splash).nextStartedActivity }.any { it.component?.className == MainActivity::class.java.name })
    }
}
