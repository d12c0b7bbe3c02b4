/*
 * Drives the task detail screens through Robolectric: a phone ActivityTaskDetail opened with the
 * extra "id", and a tablet pane that MainActivity's navigator shows under the fragment tag
 * "details_task". Each test first needs a stored task, usually one downloaded from the test server
 * by posting action 5 on the EventBus and waiting until its flags are 8. Menu items are then fired
 * directly and their dialogs are driven through the helpers `latest`, `shown` and `press`. Results
 * are checked in three places: the Realm record, the views, and the files on disk.
 */
package com.daltano.watercat.dialog

import android.content.Intent
import android.text.format.Formatter
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.appyvet.materialrangebar.RangeBar
import com.afollestad.materialdialogs.list.getRecyclerView
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.ActivityTaskDetail
import com.daltano.watercat.fragment.TaskDetailFragment
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.WaterSession
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.FormatUtils
import com.google.android.material.textfield.TextInputLayout
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 10, detail and edit: the phone ActivityTaskDetail opened with "id" on a task downloaded from 127.0.0.1. */
class TaskDetailTest : ScreenTest() {

    /**
     * Stores a task for the served path with the given label, posts action 5 for it, and waits up
     * to 60 s until its flags reach 8. It returns the id that the other helpers look the task up
     * by.
     */
    private fun downloaded(path: String, body: ByteArray, label: String?): Int {
        val id = storeTask(server.serve(path, body)) { this.label = label }
        EventBus.getDefault().post(DownloadService.MessageEvent(5) { it.putIntegerArrayList("taskId", arrayListOf(id)) })
        idleUntil(60_000) { task(id)!!.flags == 8 }
        return id
    }

    /**
     * The activity counts as ready only when its "taskF" fragment is attached and the save-folder
     * text is filled, so later assertions never read empty views.
     */
    private fun open(id: Int): ActivityTaskDetail {
        val detail = Robolectric.buildActivity(ActivityTaskDetail::class.java, Intent(main, ActivityTaskDetail::class.java).putExtra("id", id)).setup().get()
        idleUntil { detail.supportFragmentManager.findFragmentByTag("taskF") is TaskDetailFragment && detail.findViewById<TextView>(R.id.tv_save_dir)?.text?.isNotEmpty() == true }
        return detail
    }

    /**
     * The item is asserted visible before it is fired, because `onOptionsItemSelected` would also
     * run a hidden item. The empty `idleUntil` then flushes the main looper so the dialog or
     * change appears.
     */
    private fun ActivityTaskDetail.menu(itemId: Int) {
        val item = shadowOf(this).optionsMenu.findItem(itemId)
        assertTrue(item.isVisible)
        onOptionsItemSelected(item)
        idleUntil { true }
    }

    private fun ActivityTaskDetail.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun detailShowsTheTaskAndItsSpeedLimitLabelEditAndDeleteWithTheFileStick() {
        startMain()
        val body = bytes(40_000)
        val id = downloaded("/report.txt", body, "work")
        val detail = open(id)
        assertEquals("work", detail.text(R.id.tv_label))
        assertEquals(task(id)!!.folder, detail.text(R.id.tv_save_dir))

        // Setting seekbar progress 20 is expected to give a limit of 1048576 bytes, both in the
        // dialog labels and in the stored `speedLimit`.
        detail.menu(R.id.action_limit_speed)
        latest().view<SeekBar>(R.id.seekbar).progress = 20
        // The dialog's labels are speeds in bytes: its minimum and the value picked.
        assertEquals(listOf(0L, 1048576L).map { FormatUtils.formatSpeed(detail, it) },
            listOf(R.id.progressMin, R.id.progressValue).map { latest().view<TextView>(it).text.toString() })
        // Pressing the dialog writes the limit to Realm first. The detail text refreshes
        // afterwards, which is why the test polls the two in that order.
        latest().press()
        idleUntil { task(id)!!.speedLimit == 1048576 }
        idleUntil { detail.text(R.id.tvSpeedLimit) == FormatUtils.formatSpeed(detail, 1048576L) }

        detail.menu(R.id.action_edit)
        val edit = shown(detail, "dlg_edit_task")
        // For this downloaded task the name field is disabled, so only the label can be edited.
        assertFalse(edit.view<TextInputLayout>(R.id.til_name).isEnabled)
        edit.view<EditText>(R.id.inputLabel).setText("home")
        edit.press()
        idleUntil { task(id)!!.label == "home" && detail.text(R.id.tv_label) == "home" }

        // The file content is checked here because the test must also show that deletion removes
        // it.
        val file = File(task(id)!!.folder, "report.txt")
        assertArrayEquals(body, file.readBytes())
        detail.menu(R.id.action_delete)
        val confirm = latest()
        // The delete dialog must list exactly one row before that row is clicked. Confirming with
        // it picked removes the task record, finishes the activity and deletes the file.
        idleUntil { confirm.getRecyclerView().childCount == 1 }
        confirm.getRecyclerView().getChildAt(0).performClick()
        confirm.press()
        idleUntil { task(id) == null && detail.isFinishing }
        assertFalse(file.exists())
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun tabletDetailPaneSetsTheSpeedLimitAndDeletesWithTheFile() {
        startMain()
        val id = downloaded("/clip.bin", bytes(30_000), "work")
        // On a sw720dp landscape layout the details open as a pane inside MainActivity, not as a
        // separate activity.
        main.navigator.showTaskDetails(id)
        fun pane() = main.supportFragmentManager.findFragmentByTag("details_task") as? TaskDetailFragment
        idleUntil { pane()?.view?.findViewById<TextView>(R.id.tv_label)?.text?.toString() == "work" }
        val toolbar = pane()!!.requireView().findViewById<Toolbar>(R.id.toolbar)
        // The pane's menu lives on its own Toolbar, so items are fired through the fragment's
        // `onMenuItemClick` and not through the activity's options menu.
        fun menu(itemId: Int) {
            assertTrue(toolbar.menu.findItem(itemId).isVisible)
            pane()!!.onMenuItemClick(toolbar.menu.findItem(itemId))
            idleUntil { true }
        }
        menu(R.id.action_limit_speed)
        latest().view<SeekBar>(R.id.seekbar).progress = 20
        latest().press()
        idleUntil { task(id)!!.speedLimit == 1048576 }

        val file = File(task(id)!!.folder, task(id)!!.getActualFileName())
        assertTrue(file.exists())
        menu(R.id.action_delete)
        val confirm = latest()
        idleUntil { confirm.getRecyclerView().childCount == 1 }
        confirm.getRecyclerView().getChildAt(0).performClick()
        confirm.press()
        // After deletion the pane itself is removed, so `pane()` turns null.
        idleUntil { task(id) == null && pane() == null }
        assertFalse(file.exists())
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp-land")
    fun tabletDetailPaneBackFromTheBackStackShowsItsPartsAgainAndTheMenuFollowsTheTasksState() {
        startMain()
        // Two sub-sessions, numbered 901 and 902, each get a 1000-byte part file in `tempPath`.
        // The pane should therefore show 2000 bytes as downloaded and a table of 3 rows.
        val paused = storeTask("http://127.0.0.1/parts.bin") { flags = 4; subTasks.addAll(listOf(WaterSession(901), WaterSession(902))) }
        listOf("901", "902").forEach { File(task(paused)!!.tempPath, it).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1000)) }
        val queued = storeTask("http://127.0.0.1/queued.bin") { state = 1 }
        // A pane only counts when its fragment's `taskId` matches, so an old pane still attached
        // for another task is ignored.
        fun pane(id: Int) = (main.supportFragmentManager.findFragmentByTag("details_task") as? TaskDetailFragment)?.takeIf { it.taskId == id }?.view
        fun partsShown() = pane(paused)?.findViewById<TextView>(R.id.tv_downloaded)?.text?.toString() == Formatter.formatFileSize(main, 2000) &&
            pane(paused)!!.findViewById<TableLayout>(R.id.table_layout).childCount == 3
        main.navigator.showTaskDetails(paused)
        idleUntil { partsShown() }

        // Showing the queued task replaces the paused task's pane and puts it on the back stack;
        // the back press restores it.
        main.navigator.showTaskDetails(queued)
        idleUntil { pane(queued)?.findViewById<TextView>(R.id.tv_save_dir)?.text?.isNotEmpty() == true }
        // Out of its queue, the task may go into the private box again.
        write { it.where(DownloadTask::class.java).equalTo("id", queued).findFirst()!!.state = 0 }
        // The menu is expected to refresh from the Realm change alone, with no further user
        // action.
        idleUntil { pane(queued)!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_move_to_private_box)?.isVisible == true }

        main.onBackPressed()
        idleUntil { partsShown() }
    }

    @Test
    fun editChangesNameAndLabelOfAnUnfinishedTaskAndRenamesTheFileOfOneWithoutAFinishDate() {
        startMain()
        val body = bytes(100_000)
        // A task at flags 4 with name "p" is used as the unfinished case.
        val paused = storeTask(server.serve("/p.bin", body)) { name = "p"; flags = 4 }
        val first = open(paused)
        first.menu(R.id.action_edit)
        var edit = shown(first, "dlg_edit_task")
        edit.view<EditText>(R.id.inputName).setText("q")
        edit.view<EditText>(R.id.inputLabel).setText("later")
        // A stopped task offers the part range in the toolbar, from 0 to the default 50 %; part 1 of it downloads.
        assertTrue(edit.view<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_part, 0))
        val part = shown(first, "DialogTaskPart")
        val range = part.view<RangeBar>(ViewIds.rangeBar)
        // The range bar starts at index 0 to 50. After the part switch is enabled and both dialogs
        // are confirmed, the task gets a `parentTask`.
        assertEquals(0 to 50, range.leftIndex to range.rightIndex)
        part.view<SwitchCompat>(ViewIds.enablePart).isChecked = true
        part.press()
        edit.press()
        idleUntil { task(paused)!!.let { it.name == "q" && it.label == "later" && it.parentTask != null } }
        EventBus.getDefault().post(DownloadService.MessageEvent(5) { it.putIntegerArrayList("taskId", arrayListOf(paused)) })
        idleUntil(30_000) { task(paused)!!.flags == 8 }
        val part1 = task(paused)!!
        // The new name "q", the ".bin" from the URL and part number "001" make the file name. The
        // part holds bytes 0 to 50,000 inclusive, which is 50,001 bytes and hence `copyOfRange(0,
        // 50_001)`.
        assertEquals("q.bin.001", part1.getActualFileName())
        assertArrayEquals(body.copyOfRange(0, 50_001), File(part1.folder, part1.getActualFileName()).readBytes())

        val dir = File(AppSettings(app).saveDir!!).apply { mkdirs() }
        File(dir, "old.txt").writeText("kept")
        // Two tasks at flags 8 in the same folder: only "old" has a file on disk, and "taken"
        // exists only to collide with.
        val done = storeTask("http://127.0.0.1/old.txt") { name = "old"; flags = 8; folder = dir.path }
        storeTask("http://127.0.0.1/taken.txt") { name = "taken"; flags = 8; folder = dir.path }
        val detail = open(done)
        detail.menu(R.id.action_edit)
        edit = shown(detail, "dlg_edit_task")
        // The name of another task in the same folder is refused.
        edit.view<EditText>(R.id.inputName).setText("taken")
        // The error names the full file name "taken.txt" and shows as soon as the text is set,
        // before any press.
        assertEquals(detail.getString(R.string.task_exists_in_dir, "taken.txt"), edit.view<TextInputLayout>(R.id.til_name).error?.toString())
        edit.view<EditText>(R.id.inputName).setText("new")
        edit.press()
        idleUntil { task(done)!!.name == "new" }
        // Renaming moves the existing file: "old.txt" is gone and "new.txt" keeps its "kept"
        // content.
        assertFalse(File(dir, "old.txt").exists())
        assertEquals("kept", File(dir, "new.txt").readText())
    }

    @Test
    fun phoneDetailKeepsTheUnpaidLimitOfTenPrivateTasks() {
        startMain()
        // Ten tasks stored with state 4 fill the limit that the toast below names.
        repeat(10) { storeTask("http://127.0.0.1/p$it.bin") { state = 4 } }
        val id = downloaded("/notes.txt", bytes(1000), null)
        val detail = open(id)
        detail.menu(R.id.action_move_to_private_box)
        // When refused, only the toast appears: the task stays at state 0 and the activity stays
        // open.
        assertEquals(detail.getString(R.string.private_box_reached_max_free, 10), ShadowToast.getTextOfLatestToast())
        assertEquals(0, task(id)!!.state)
        assertFalse(detail.isFinishing)
    }
}
