/*
 * Opens the schedule dialog from the FAB's third menu item, picks two stored tasks in the task
 * picker, and presses the dialog's action twice. Pressed before any date or time is chosen, the
 * dialog shows select_valid_time and stores nothing. With a time three minutes ahead, it stores
 * one QueueItem and one AlarmManager alarm per task. Date and time are set by calling the picker
 * dialogs' listeners directly, found by their fragment tags. Alarms are matched to items by
 * PendingIntent request code.
 */
package com.daltano.watercat.dialog

import android.app.AlarmManager
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.R
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.receiver.AppReceiver
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Issue 12, the new-schedule dialog from the FAB's third item. */
class ScheduleDialogTest : ScreenTest() {

    /**
     * Pairs each item's itemId with its task's id; the Realm instance is closed by use, and task!!
     * requires every item to have a task.
     */
    private fun items() = Realm.getDefaultInstance().use { r -> r.where(QueueItem::class.java).findAll().map { it.itemId to it.task!!.id } }

    @Test
    fun scheduleRefusesTheCurrentMinuteThenSetsOneAlarmPerPickedTask() {
        startMain()
        // The file names come from the served paths, which is why the picker summary reads "a.bin;
        // b.bin;".
        val ids = listOf("a", "b").map { n -> storeTask(server.serve("/$n.bin", bytes(1000))) { name = n } }
        main.findViewById<View>(R.id.fab).performClick()
        idleUntil { true }
        main.findViewById<ViewGroup>(R.id.menu_container).getChildAt(2).performClick()
        val d = shown(main, "dlg_add_new_sch")

        d.view<View>(R.id.btnBrowseTaskQueue).performClick()
        idleUntil { true }
        val picker = latest()
        val rows = picker.view<RecyclerView>(R.id.recyclerView)
        // Waits until both task rows are bound before ticking their checkboxes.
        idleUntil { rows.childCount == 2 }
        (0 until 2).forEach { rows.getChildAt(it).findViewById<CheckBox>(R.id.checkbox).performClick() }
        picker.press()
        assertEquals("a.bin; b.bin;", d.view<TextView>(R.id.tvTaskQueueName).text.toString())

        d.press()
        assertEquals(main.getString(R.string.select_valid_time), ShadowToast.getTextOfLatestToast())
        assertTrue(items().isEmpty())

        // Seconds and milliseconds are zeroed because the time picker only sets hour and minute;
        // e.g. 10:15:42.300 becomes 10:18:00.000, which must equal each alarm's trigger time
        // exactly.
        val at = Calendar.getInstance().apply { add(Calendar.MINUTE, 3); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        d.view<View>(R.id.btnDialogScheduleDate).performClick()
        idleUntil { main.supportFragmentManager.findFragmentByTag("picker_sch_date") != null }
        (main.supportFragmentManager.findFragmentByTag("picker_sch_date") as DatePickerDialog).let {
            it.onDateSetListener.onDateSet(it, at[Calendar.YEAR], at[Calendar.MONTH], at[Calendar.DAY_OF_MONTH])
        }
        d.view<View>(R.id.btnDialogScheduleTime).performClick()
        idleUntil { main.supportFragmentManager.findFragmentByTag("picker_sch_time") != null }
        (main.supportFragmentManager.findFragmentByTag("picker_sch_time") as TimePickerDialog).let {
            it.onTimeSetListener.onTimeSet(it, at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE], 0)
        }
        d.press()
        idleUntil { items().size == 2 }
        assertEquals(ids.toSet(), items().map { it.second }.toSet())

        val alarms = shadowOf(main.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(2, alarms.size)
        // Each alarm's request code is the itemId of one stored item.
        assertEquals(items().map { it.first }.toSet(), alarms.map { shadowOf(it.operation).requestCode }.toSet())
        alarms.forEach {
            val sent = shadowOf(it.operation).savedIntent
            assertEquals(AppReceiver::class.java.name, sent.component!!.className)
            // The scheduleId extra repeats the request code, and the default 0 would not match it.
            assertEquals(shadowOf(it.operation).requestCode, sent.getIntExtra("scheduleId", 0))
            assertEquals(at.timeInMillis, it.triggerAtTime)
        }
    }
}
