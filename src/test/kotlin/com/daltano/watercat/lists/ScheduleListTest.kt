/*
 * Drives the schedule list through Robolectric. Schedules are written into Realm next to their
 * task, the list's switches are clicked, and the shadow AlarmManager shows which alarms are armed,
 * keyed by the scheduleId extra of each pending intent. One test fires the remaining alarm, passes
 * the started service intent to the service by hand, and waits for the download to finish. The
 * other sends boot broadcasts and checks which schedules stay armed and enabled. Each step waits
 * in idleUntil so that looper and background work catch up before anything is asserted.
 */
package com.daltano.watercat.lists

import android.app.AlarmManager
import android.content.Intent
import androidx.appcompat.widget.SwitchCompat
import com.daltano.watercat.R
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.fragment.ScheduleFragment
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.settings.AppSettings
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 12, the schedule list's switch, the alarm it sets, AppReceiver running it, and boot. */
class ScheduleListTest : ListTest() {
    /**
     * This is a getter, so each use asks the application for the AlarmManager again and wraps it
     * in its Robolectric shadow, which records the alarms the app code sets.
     */
    private val alarmManager get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    /** Armed alarms: schedule id to time. */
    private fun alarms() = alarmManager.scheduledAlarms.associate { shadowOf(it.operation).savedIntent.getIntExtra("scheduleId", 0) to it.triggerAtTime }

    /**
     * Draws the next id from QueueManager's pool, then in one write sets the task's state to 2 and
     * upserts a QueueItem that points at the task. The task must already exist, or findFirst()!!
     * throws. A schedule starts switched off unless on is true.
     */
    private fun storeSchedule(taskId: Int, at: Long, on: Boolean = false): Int {
        val id = QueueManager.idPool.nextScheduleId()
        write { r ->
            val task = r.where(DownloadTask::class.java).equalTo("id", taskId).findFirst()!!.also { it.state = 2 }
            r.copyToRealmOrUpdate(QueueItem(itemId = id, enabled = on, timeMillis = at, task = task))
        }
        return id
    }

    /**
     * Row order follows storing order in these tests, as the index-1 click below turning off sb
     * shows.
     */
    private fun switches(list: ScheduleFragment, count: Int) = rows(list, count).map { it.findViewById<SwitchCompat>(R.id.switch_compat) }

    @Test
    fun switchesArmAnAlarmPerScheduleOffCancelsItsOwnAndTheAlarmDownloadsTheTask() {
        startMain()
        val body = bytes(200_000)
        val a = storeTask(server.serve("/a.bin", body), "a")
        val b = storeTask(server.serve("/b.bin", bytes(1000)), "b")
        // Two minutes ahead, so both alarms lie in the future when they are armed; sb falls one
        // minute after sa.
        val at = System.currentTimeMillis() + 120_000
        val sa = storeSchedule(a, at)
        val sb = storeSchedule(b, at + 60_000)
        val list = section(2, ScheduleFragment::class.java)

        // Switching both on must arm one alarm per schedule, each at its own stored time.
        switches(list, 2).forEach { it.performClick() }
        idleUntil { alarms() == mapOf(sa to at, sb to at + 60_000) }
        // Turning the second switch off must cancel only sb's alarm and clear its enabled flag,
        // leaving sa's alarm and flag as they were.
        switches(list, 2)[1].performClick()
        idleUntil { alarms() == mapOf(sa to at) && schedule(sb)?.enabled == false }
        assertTrue(schedule(sa)!!.enabled)

        // Fires sa's alarm now instead of waiting two minutes; single() fails if more than one
        // alarm is still armed.
        alarmManager.fireAlarm(alarmManager.scheduledAlarms.single())
        idleUntil { true }
        // The alarm's receiver must start the service with the same scheduleId, which is checked
        // before the intent is delivered.
        val start = shadowOf(app).nextStartedService
        assertEquals(sa, start.getIntExtra("scheduleId", 0))
        // Robolectric only records started services, so onStartCommand is called by hand, here
        // with startId 2.
        service!!.get().onStartCommand(start, 0, 2)
        // Waits up to a minute for the flags to reach 8. The file must then equal the served body,
        // the schedule must be off, and the list's switch must show it off.
        idleUntil(60_000) { task(a)!!.flags == 8 }
        assertArrayEquals(body, File(task(a)!!.getFilePath()).readBytes())
        assertFalse(schedule(sa)!!.enabled)
        idleUntil { !switches(list, 2)[0].isChecked }
    }

    /** After boot, enabled schedules due later than a minute are re-armed, the others switched off; the list will not switch those back on. */
    @Test
    fun bootReArmsOnlySchedulesDueAfterAMinute() {
        // Schedules fall 300,000 ms, 30,000 ms and 400,000 ms from now; the last is stored
        // switched off, so only the first is both enabled and due after a minute.
        val now = System.currentTimeMillis()
        val t = (1..3).map { storeTask("http://127.0.0.1/t$it", "t$it") }
        val later = storeSchedule(t[0], now + 300_000, on = true)
        val soon = storeSchedule(t[1], now + 30_000, on = true)
        val off = storeSchedule(t[2], now + 400_000)
        // Waiting for any alarm at all avoids asserting before the boot receiver has run.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { alarms().isNotEmpty() }
        assertEquals(mapOf(later to now + 300_000), alarms())
        // soon is switched off for being due within the minute; off stays off.
        assertEquals(listOf(true, false, false), listOf(later, soon, off).map { schedule(it)!!.enabled })

        startMain()
        val list = section(2, ScheduleFragment::class.java)
        // The switch of a schedule turned off at boot is disabled, while the one stored off but
        // due later stays usable.
        assertEquals(listOf(true, false, true), switches(list, 3).map { it.isEnabled })

        // commit writes at once, so the next boot sees restarting turned off; with the old alarm
        // cancelled, that boot must arm nothing and switch off the last enabled schedule.
        AppSettings(app).preferences.edit().putBoolean("restartScheduleAfterBoot", false).commit()
        app.getSystemService(AlarmManager::class.java).cancel(alarmManager.scheduledAlarms.single().operation)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idleUntil { schedule(later)?.enabled == false }
        assertTrue(alarms().isEmpty())
    }
}
