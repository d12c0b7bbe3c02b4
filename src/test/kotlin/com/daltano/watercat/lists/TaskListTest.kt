package com.daltano.watercat.lists

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.daltano.watercat.R
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.preferences.FileCategory
import com.mikepenz.materialdrawer.util.getPosition
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.management.ManagementFactory
import kotlin.concurrent.thread

/** Issue 10, the task list: status tabs, sort, the selection's pause and delete, on tasks downloaded from 127.0.0.1. */
class TaskListTest : ListTest() {
    private val tabs get() = main.findViewById<AHBottomNavigation>(R.id.bottomNavigationMain)

    private fun tab(i: Int) {
        tabs.setCurrentItem(i)
        idleUntil { true }
    }

    private fun sortBy(index: Int) {
        shadowOf(main).optionsMenu.performIdentifierAction(R.id.action_sort, 0)
        latest().tapItems(index)
    }

    @Test
    fun downloadsFromTheListPauseInPairsShowUnderTheirTabsSortAndDeleteWithTheirFile() {
        startMain()
        server.throttleMs = 200
        val sizes = mapOf("b" to 1_200_000, "c" to 800_000, "a" to 1_000_000)
        val ids = sizes.map { (n, s) -> storeTask(server.serve("/$n.bin", bytes(s)), n) }
        val list = master() as TaskListFragment
        list.let { f -> select(f, *rows(f, 3).toTypedArray()).pick(R.id.action_resume) }
        idleUntil(30_000) { ids.all { task(it)!!.flags == 3 } }

        // Rows update between the selections (a listed task's progress is written, as the engine does);
        // the selected rows and the action mode's count agree throughout.
        val mode = select(list, rows(list, 3)[0])
        fun updated(selected: Int) {
            write { r -> r.where(DownloadTask::class.java).equalTo("id", ids[2]).findFirst()!!.progress += 1f }
            idleUntil { true }
            assertEquals(main.getString(R.string.selected_count, selected), mode.title)
            assertEquals(selected, rows(list, 3).count { it.isActivated })
        }
        updated(1)
        tap(list, rows(list, 3)[1])
        updated(2)
        mode.pick(R.id.action_pause)
        idleUntil(30_000) { task(ids[0])!!.flags == 4 && task(ids[1])!!.flags == 4 }
        server.throttleMs = 0
        idleUntil(60_000) { task(ids[2])!!.flags == 8 }
        assertEquals(listOf(4, 4), ids.take(2).map { task(it)!!.flags })

        tab(2)
        assertEquals(listOf("b.bin", "c.bin"), titles(list, 2))
        tab(3)
        assertEquals(listOf("a.bin"), titles(list, 1))
        tab(0)
        sortBy(0)
        assertEquals(listOf("a.bin", "b.bin", "c.bin"), titles(list, 3))
        sortBy(5)
        assertEquals(listOf("b.bin", "a.bin", "c.bin"), titles(list, 3))

        val file = File(task(ids[2])!!.getFilePath())
        assertTrue(file.exists())
        select(list, rows(list, 3)[1]).pick(R.id.action_delete)
        val confirm = latest()
        confirm.tapItems(0)
        confirm.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(listOf("b.bin", "c.bin"), titles(list, 2))
        assertNull(task(ids[2]))
        assertTrue(!file.exists())
    }

    /** The tabs' status codes (all, downloading, paused, completed, error); private-box tasks show in none. */
    @Test
    fun eachStatusTabShowsOnlyItsStatesAndNeverThePrivateBox() {
        val codes = mapOf("added" to 1, "downloading" to 3, "rebuilding" to 7, "paused" to 4, "completed" to 8, "error" to 9)
        codes.forEach { (n, f) -> storeTask("http://127.0.0.1/$n", n) { this.flags = f } }
        storeTask("http://127.0.0.1/hidden", "hidden") { flags = 8; state = 4 }
        startMain()
        val list = master() as TaskListFragment
        assertEquals(codes.keys.toList(), titles(list, 6))
        mapOf(1 to listOf("downloading", "rebuilding"), 2 to listOf("paused"), 3 to listOf("completed"), 4 to listOf("error")).forEach { (i, names) ->
            tab(i)
            assertEquals("tab $i", names, titles(list, names.size))
        }
        // The tab chosen is kept for the next start.
        main = org.robolectric.Robolectric.buildActivity(com.daltano.watercat.activity.MainActivity::class.java).setup().get()
        idleUntil { master() is TaskListFragment }
        assertEquals(listOf("error"), titles(master()!!, 1))
    }

    /** Issue 27: the filter drawer keeps "All" and the 8 file types beside the labels, and each filters the list; issue 35: the open Label group follows task changes. */
    @Test
    fun filterDrawerFiltersTheListByFileTypeAndByLabel() {
        val ids = mapOf("video" to 3, "audio" to 2, "document" to 6).map { (n, c) ->
            storeTask(server.serve("/$n", bytes(1_000_000)), n) { category = c; label = if (n == "audio") "work" else "home" }
        }
        startMain()
        shadowOf(main).optionsMenu.performIdentifierAction(R.id.action_filter, 0)
        val slider = main.findViewById<MaterialDrawerSliderView>(R.id.filterSlider)
        fun row(id: Long): View? {
            idleUntil { true }
            slider.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            slider.recyclerView.layout(0, 0, 480, 4000)
            return slider.recyclerView.findViewHolderForAdapterPosition(slider.getPosition(id))?.itemView
        }
        fun name(id: Long) = row(id)!!.findViewById<TextView>(com.mikepenz.materialdrawer.R.id.material_drawer_name).text.toString()
        val list = master() as TaskListFragment
        fun pick(id: Long, vararg shown: String) {
            row(id)!!.performClick()
            idleUntil { true }
            assertEquals(shown.toList(), titles(list, shown.size))
        }
        fun assertFileTypesShown() = assertEquals(listOf(main.getString(R.string.all)) + FileCategory.getCategoryIds().map { FileCategory.getCategoryLabel(main, it) },
            (listOf(0) + FileCategory.getCategoryIds().toList()).map { name(50L + it) })
        assertFileTypesShown()
        pick(53, "video")
        pick(52, "audio")
        pick(50, "video", "audio", "document")

        // The Label group is open once the labels load.
        assertEquals(listOf(main.getString(R.string.all), "home", "work"), (100L..102L).map { name(it) })
        pick(101, "video", "document")
        pick(102, "audio")
        pick(100, "video", "audio", "document")

        // Issue 35: with the Label group left open, resuming, pausing, deleting and adding tasks neither crash nor empty it.
        server.throttleMs = 200
        select(list, rows(list, 3)[0]).pick(R.id.action_resume)
        idleUntil(30_000) { task(ids[0])!!.flags == 3 }
        select(list, rows(list, 3)[0]).pick(R.id.action_pause)
        idleUntil(30_000) { task(ids[0])!!.flags == 4 }
        select(list, rows(list, 3)[2]).pick(R.id.action_delete)
        latest().getActionButton(WhichButton.POSITIVE).performClick()
        storeTask("http://127.0.0.1/report", "report") { category = 6; label = "office" }
        assertEquals(listOf(main.getString(R.string.all), "home", "office", "work"), (100L..103L).map { name(it) })
        pick(102, "report")
        pick(103, "audio")
        assertFileTypesShown()
    }

    /** Issue 29: pausing each downloading task in turn, twenty times over while their parts complete, never freezes; each pause keeps the parts Resume goes on from. */
    @Test
    fun pausingEachDownloadingTaskInTurnNeverFreezesAndKeepsItsPartsForResume() {
        startMain()
        // A freeze (the main thread and a download thread each waiting for a lock the other holds) is noted and broken, so it fails the test instead of hanging it.
        val ui = Thread.currentThread()
        var freeze: String? = null
        thread(isDaemon = true) {
            val mx = ManagementFactory.getThreadMXBean()
            while (service != null) {
                mx.findDeadlockedThreads()?.let { ids ->
                    freeze = freeze ?: mx.getThreadInfo(ids, true, true).joinToString()
                    Thread.getAllStackTraces().keys.filter { it.id in ids && it !== ui }.forEach { it.stop() }
                }
                Thread.sleep(100)
            }
        }
        // Sixteen throttled parts a task, so that parts complete while the pauses arrive.
        prefs.edit().putInt("maxThread", 16).commit()
        server.throttleMs = 300
        val bodies = (1..3).map { bytes(2_000_000, it) }
        val ids = bodies.mapIndexed { i, b -> storeTask(server.serve("/$i.bin", b), "$i.bin") }
        val list = master() as TaskListFragment
        select(list, *rows(list, 3).toTypedArray()).pick(R.id.action_resume)
        val kept = LongArray(3)
        repeat(20) {
            ids.forEachIndexed { i, id ->
                // Paused only once its parts hold bytes past those kept at its last pause, so that the check below counts what the pause kept.
                idleUntil(30_000) { task(id)!!.flags == 8 || task(id)!!.flags == 3 && tempParts(id).sumOf { it.length() } > kept[i] }
                select(list, rows(list, 3)[i]).pick(R.id.action_pause)
                assertNull(freeze)
                // Paused with its parts on disk (5 once they hold every byte), unless its last part came first and completed it.
                idleUntil(30_000) { task(id)!!.flags in listOf(4, 5, 8) }
                if (task(id)!!.flags == 8) return@forEachIndexed
                val parts = tempParts(id).sumOf { it.length() }
                assertTrue(parts > 0 && parts >= kept[i])
                kept[i] = parts
                select(list, rows(list, 3)[i]).pick(R.id.action_resume)
            }
        }
        server.throttleMs = 0
        waitTasks(3) { it.flags == 8 }
        ids.forEachIndexed { i, id -> assertArrayEquals(bodies[i], file(task(id)!!).readBytes()) }
    }
}
