/*
 * Covers the queue list section and ActivityQueueDetail on top of the ListTest helpers. The tests
 * create queues from the FAB dialog or through `storeQueue`, then open a queue by tapping its row
 * and launching the started intent by hand with Robolectric. Downloads are driven from the list's
 * action mode and checked through Realm and the test server's request log. Further tests check
 * drag ordering in edit mode, renaming, and the unpaid private-box limit, whose refusal shows as a
 * toast and as a disabled checkbox.
 */
package com.daltano.watercat.lists

import android.os.SystemClock
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.daltano.watercat.ViewIds
import org.junit.Assert.assertFalse
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.daltano.watercat.R
import com.daltano.watercat.activity.ActivityQueueDetail
import com.daltano.watercat.fragment.FragmentQueueDetails
import com.daltano.watercat.fragment.QueueListFragment
import com.daltano.watercat.model.Queue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 11, the queue list and the queue detail. */
class QueueListTest : ListTest() {

    /**
     * The FAB must first open its menu; the second child of `menu_container` then opens the
     * add-queue dialog.
     */
    private fun openFabQueueDialog(): MaterialDialog {
        main.findViewById<View>(R.id.fab).performClick()
        idleUntil { true }
        main.findViewById<ViewGroup>(R.id.menu_container).getChildAt(1).performClick()
        return shown(main, "dlg_add_new_queue")
    }

    @Test
    fun queueAddedFromTheFabTakesTwoTasksInItsDetailRunsThemOneAtATimePausesAndCompletes() {
        startMain()
        server.throttleMs = 100
        val bodies = listOf(bytes(600_000, 1), bytes(300_000, 2))
        val ids = bodies.mapIndexed { i, b -> storeTask(server.serve("/q$i.bin", b), "q$i") }

        val add = openFabQueueDialog()
        val save = add.getActionButton(WhichButton.POSITIVE)
        // Save stays disabled until a name is entered.
        assertFalse(save.isEnabled)
        add.view<EditText>(R.id.inputName).setText("songs")
        save.performClick()
        var queueId = 0
        idleUntil { realm { r -> r.where(Queue::class.java).equalTo("name", "songs").findFirst()?.queueId }?.also { queueId = it } != null }
        // A queue made from this dialog gets priority 1, so its tasks run one at a time.
        assertEquals(1, queue(queueId)!!.priority)

        val list = section(1, QueueListFragment::class.java)
        tap(list, rows(list, 1)[0])
        // Robolectric does not start the activity that the row tap asks for, so the test builds it
        // from the recorded intent.
        val detail = Robolectric.buildActivity(ActivityQueueDetail::class.java, shadowOf(main).nextStartedActivity).setup().get()
        shadowOf(detail).optionsMenu.performIdentifierAction(ViewIds.action_add, 0)
        // Both tasks are picked in list order, and the queue keeps that order.
        latest().apply { tapItems(0, 1) }.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(ids, realm { r -> r.where(Queue::class.java).equalTo("id", queueId).findFirst()!!.tasks.map { it.id } })

        select(list, rows(list, 1)[0]).pick(R.id.action_resume)
        idleUntil(30_000) { task(ids[0])!!.flags == 3 }
        select(list, rows(list, 1)[0]).pick(R.id.action_pause)
        // Pausing stops the running first task and puts the queue back at state 0, while the
        // second task, never started, stays at flags 1.
        idleUntil(30_000) { task(ids[0])!!.flags == 4 && queue(queueId)!!.state == 0 }
        assertEquals(1, task(ids[1])!!.flags)

        server.throttleMs = 0
        select(list, rows(list, 1)[0]).pick(R.id.action_resume)
        idleUntil(60_000) { ids.all { task(it)!!.flags == 8 } && queue(queueId)!!.state == 2 }
        val log = server.requests.toList()
        // The first task finishes all its requests before the second one starts.
        assertTrue(log.toString(), log.indexOfLast { it.startsWith("/q0") } < log.indexOfFirst { it.startsWith("/q1") })
        bodies.forEachIndexed { i, b -> assertArrayEquals(b, File(task(ids[i])!!.getFilePath()).readBytes()) }

        // Switching the bottom navigation to item 3 reloads the list, whose state line must then
        // show 2 of 2 tasks done.
        main.findViewById<AHBottomNavigation>(R.id.bottomNavigationMain).setCurrentItem(3)
        val state = main.getString(R.string.queue_state, Queue.getStatusText(main, 2), 2, 2)
        idleUntil { rows(list, 1)[0].findViewById<TextView>(R.id.tvState).text.toString() == state }
    }

    @Test
    fun queueDetailShowsItsTasksInOrderAndKeepsTheOrderDraggedInEditMode() {
        val ids = listOf("a", "b", "c").map { storeTask("http://127.0.0.1/$it", it) }
        val queueId = storeQueue("mix", ids)
        startMain()
        val list = section(1, QueueListFragment::class.java)
        tap(list, rows(list, 1)[0])
        val open = shadowOf(main).nextStartedActivity
        assertEquals(ActivityQueueDetail::class.java.name, open.component!!.className)
        val detail = Robolectric.buildActivity(ActivityQueueDetail::class.java, open).setup().get()
        val fragment = detail.supportFragmentManager.findFragmentByTag("queueF") as FragmentQueueDetails
        assertEquals(listOf("a", "b", "c"), titles(fragment, 3))

        shadowOf(detail).optionsMenu.performIdentifierAction(R.id.action_edit, 0)
        val rv = recycler(fragment)
        val first = rows(fragment, 3)[0]
        val handle = first.findViewById<View>(R.id.handle_order)
        assertEquals(View.VISIBLE, handle.visibility)
        // Drags "a" by its handle below "c".
        var x = 2f
        var y = 2f
        var v: View = handle
        while (v !== rv) { x += v.left; y += v.top; v = v.parent as View }
        fun touch(action: Int, y: Float) {
            val t = SystemClock.uptimeMillis()
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
            // Robolectric does no layout passes by itself, so each touch is followed by a measure
            // and layout to move the rows.
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
            rv.layout(0, 0, 480, 8000)
        }
        touch(MotionEvent.ACTION_DOWN, y)
        // 40 steps of a twelfth of a row move about 3.3 rows down, past "c".
        repeat(40) { y += first.height / 12f; touch(MotionEvent.ACTION_MOVE, y) }
        touch(MotionEvent.ACTION_UP, y)
        // Leaving edit mode saves the new order to the queue's task list.
        shadowOf(detail).optionsMenu.performIdentifierAction(R.id.action_edit, 0)
        idleUntil { realm { r -> r.where(Queue::class.java).equalTo("id", queueId).findFirst()!!.tasks.map { it.name } } == listOf("b", "c", "a") }
        assertEquals(listOf("b", "c", "a"), titles(fragment, 3))
    }

    @Test
    fun queueDetailEditsItsQueueAndTheNewNameShowsInItsTitleAndTheList() {
        val ids = listOf("a", "b").map { storeTask("http://127.0.0.1/$it", it) }
        val queueId = storeQueue("songs", ids)
        startMain()
        val list = section(1, QueueListFragment::class.java)
        tap(list, rows(list, 1)[0])
        val detail = Robolectric.buildActivity(ActivityQueueDetail::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idleUntil { detail.title == "songs" }
        shadowOf(detail).optionsMenu.performIdentifierAction(ViewIds.edit, 0)
        val edit = shown(detail, "dlg_add_new_queue")
        val name = edit.view<EditText>(R.id.inputName)
        assertEquals("songs", name.text.toString())
        name.setText("")
        // An empty name disables saving again.
        assertFalse(edit.getActionButton(WhichButton.POSITIVE).isEnabled)
        name.setText("Best songs")
        edit.press()
        idleUntil { detail.title == "Best songs" }
        assertEquals(listOf("Best songs"), titles(list, 1))
        assertEquals(ids, realm { r -> r.where(Queue::class.java).equalTo("id", queueId).findFirst()!!.tasks.map { it.id } })
    }

    /** Unpaid, at most 2 queues go into the private box, none with more than 5 tasks; more are refused with a message. */
    @Test
    fun privateBoxTakesQueuesOnlyUpToTheUnpaidLimitOfTwo() {
        // "kept" is stored with `groupLevel` 4, so it is not in the list, which shows only the
        // other 3.
        storeQueue("kept", emptyList()) { groupLevel = 4 }
        val big = storeQueue("big", (1..6).map { storeTask("http://127.0.0.1/$it") })
        val small = storeQueue("small", emptyList())
        val last = storeQueue("last", emptyList())
        startMain()
        val list = section(1, QueueListFragment::class.java)
        select(list, *rows(list, 3).toTypedArray()).pick(R.id.action_move_to_private_box)
        idleUntil { rows(list, 2).size == 2 }
        // Only "small" moves. "big", with 6 tasks, stays out, and "last" is refused because "kept"
        // and "small" reach the limit of 2.
        assertEquals(listOf(0, 4, 0), listOf(big, small, last).map { queue(it)!!.groupLevel })

        // Row 1 is now "last"; trying it alone again brings the toast, and its `groupLevel` stays
        // 0.
        select(list, rows(list, 2)[1]).pick(R.id.action_move_to_private_box)
        assertEquals(main.getString(R.string.private_box_reached_max_free, 2), ShadowToast.getTextOfLatestToast())
        assertEquals(0, queue(last)!!.groupLevel)

        // At the limit, the new-queue dialog's private-box checkbox is disabled and shows the
        // limit message as its text.
        val box = openFabQueueDialog().view<CheckBox>(R.id.privateBox)
        assertFalse(box.isEnabled)
        assertEquals(main.getString(R.string.private_box_reached_max_free, 2), box.text.toString())
    }
}
