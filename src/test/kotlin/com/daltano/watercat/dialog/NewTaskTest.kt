/*
 * Runs the new-task dialog end to end against the local test server, opened either from the FAB's
 * first menu item or from a link given to DialogActivity. Each test probes the url, saves, and
 * then checks the stored DownloadTask rows and the bytes written to disk. connect waits for the
 * positive button to become enabled, which the tests treat as the end of the probe. startMain must
 * run first, so that the service which runs tasks is started; waitTasks then polls the store until
 * the expected count and flag values appear.
 */
package com.daltano.watercat.dialog

import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.daltano.watercat.R
import com.daltano.watercat.account.shownTexts
import com.daltano.watercat.fragment.QueueListFragment
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.lists.ListTest
import com.daltano.watercat.model.Queue
import com.daltano.watercat.preferences.StoragePaths
import com.daltano.watercat.settings.AppSettings
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 9: the FAB's new-task dialog and links opened through DialogActivity. */
class NewTaskTest : ListTest() {

    /**
     * The FAB opens a menu; the idle pass lets it lay out before child 0 of menu_container is
     * clicked, and the dialog tagged "DialogNewTask" is returned.
     */
    private fun openFromFab(): MaterialDialog {
        main.findViewById<View>(R.id.fab).performClick()
        idleUntil { true }
        main.findViewById<ViewGroup>(R.id.menu_container).getChildAt(0).performClick()
        return shown(main, "DialogNewTask")
    }

    private fun MaterialDialog.connect(url: String) {
        view<EditText>(R.id.inputURL).setText(url)
        view<View>(R.id.btnConnect).performClick()
        // Allows up to 30 seconds for the probe to finish.
        idleUntil(30_000) { getActionButton(WhichButton.POSITIVE).isEnabled }
    }

    /**
     * setup takes DialogActivity through its lifecycle with an ACTION_VIEW intent for uri.
     */
    private fun link(uri: String) = Robolectric.buildActivity(DialogActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()

    @Test
    fun fabTaskProbesTheUrlAndDownloadsIntoTheChosenFolder() {
        startMain()
        val body = bytes(300_000)
        val d = openFromFab()
        d.connect(server.serve("/movie.mkv", body))
        // The probe splits "movie.mkv" into a name and an extension, and shows 300,000 bytes
        // formatted the way Formatter does.
        assertEquals("movie", d.view<EditText>(R.id.inputName).text.toString())
        assertEquals(".mkv", d.view<TextView>(R.id.tvExtension).text.toString())
        assertEquals(Formatter.formatFileSize(main, 300_000), d.view<TextView>(R.id.tvFileSize).text.toString())
        val dir = File(StoragePaths.defaultSaveDir(), "films").apply { mkdirs() }
        // The tree picker is answered with a file Uri of the folder, and the dialog shows that
        // folder's path.
        pick(main, Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Uri.fromFile(dir), d.view(R.id.btnBrowseDir))
        assertEquals(dir.path, d.view<TextView>(R.id.tvDirPath).text.toString())
        d.press()
        // Waits for flags to reach either 8 or 9, then requires 8, with cookies as the failure
        // message.
        val done = waitTasks(1) { it.flags == 8 || it.flags == 9 }.single()
        assertEquals(done.cookies, 8, done.flags)
        assertEquals(dir.path, done.folder)
        assertArrayEquals(body, File(dir, "movie.mkv").readBytes())
    }

    @Test
    fun badUrlAndTakenNameSaveNothingAndDownloadNowOffSavesStoppedTasksThatResumeAndRunInTheirQueue() {
        // Stored before startMain, so the queue spinner lists it at position 1.
        val queueId = storeQueue("songs", emptyList())
        startMain()
        val d = openFromFab()
        // Issue 43: a site's address without a path has a host too, so Connect probes it; a second press unlocks the address.
        d.connect(server.serve("/", bytes(1000)))
        d.view<View>(R.id.btnConnect).performClick()
        d.view<EditText>(R.id.inputURL).setText("http://nohost/a.bin")
        d.view<View>(R.id.btnConnect).performClick()
        // A host that cannot be resolved marks the url field with the bad_url error.
        assertEquals(main.getString(R.string.bad_url), d.view<TextInputLayout>(R.id.til_url).error)

        val saveDir = AppSettings(app).saveDir!!
        // A file already in the save folder with this name and content "mine" makes the probed
        // name taken.
        File(saveDir, "photo.jpg").apply { parentFile!!.mkdirs(); writeText("mine") }
        val photo = bytes(20_000)
        d.connect(server.serve("/photo.jpg", photo))
        assertNull(d.view<TextInputLayout>(R.id.til_url).error)
        d.press()
        // The taken name is refused on the name field, and no task is stored.
        assertEquals(main.getString(R.string.file_exists_in_dir, "photo.jpg"), d.view<TextInputLayout>(R.id.til_name).error)
        assertTrue(tasks().isEmpty())

        d.view<EditText>(R.id.inputName).setText("photo2")
        d.view<EditText>(R.id.inputLabel).setText("pics")
        d.view<SeekBar>(R.id.seekbar).progress = 4
        d.view<CheckBox>(R.id.downloadNow).isChecked = false
        d.press()
        val saved = waitTasks(1) { true }.single()
        assertEquals(4, saved.flags)
        assertEquals("photo2", saved.name)
        assertEquals("pics", saved.label)
        // Worked: seekbar progress 4 stores 4 × 50 × 1024 = 204,800.
        assertEquals(4 * 50 * 1024, saved.speedLimit)
        assertEquals(saveDir, saved.folder)
        // With download now off, nothing is written yet, and the earlier file keeps its content.
        assertFalse(File(saveDir, "photo2.jpg").exists())
        assertEquals("mine", File(saveDir, "photo.jpg").readText())

        // Issue 26: the stopped task reads paused, and Resume from the list downloads it whole.
        val list = master() as TaskListFragment
        assertTrue(rows(list, 1)[0].findViewById<TextView>(R.id.status_download).text.startsWith(main.getString(R.string.paused)))
        select(list, rows(list, 1)[0]).pick(R.id.action_resume)
        // Resume from the list must bring the same task to 8 and write the whole body.
        idleUntil(30_000) { task(saved.id)!!.flags == 8 }
        assertArrayEquals(photo, File(saveDir, "photo2.jpg").readBytes())

        // Saved into a queue with download now off: stopped until the queue list starts its queue.
        val tune = bytes(50_000)
        val q = openFromFab()
        q.connect(server.serve("/tune.mp3", tune))
        q.view<Spinner>(R.id.spinnerQueueName).setSelection(1)
        q.view<CheckBox>(R.id.downloadNow).isChecked = false
        q.press()
        val queued = waitTasks(2) { true }.last()
        assertEquals(4, queued.flags)
        // The queue holds exactly the new task's id.
        assertEquals(listOf(queued.id), realm { r -> r.where(Queue::class.java).equalTo("id", queueId).findFirst()!!.tasks.map { it.id } })
        val queues = section(1, QueueListFragment::class.java)
        // Resuming the queue row in the second section starts the stopped task.
        select(queues, rows(queues, 1)[0]).pick(R.id.action_resume)
        idleUntil(30_000) { task(queued.id)!!.flags == 8 }
        assertArrayEquals(tune, File(queued.folder, "tune.mp3").readBytes())
    }

    @Test
    fun viewLinkOpensTheSameDialogAndItsTaskDownloads() {
        startMain()
        val body = bytes(120_000)
        // A plain http link opens the same dialog, and the probe runs without pressing Connect,
        // since the test only waits for the positive button.
        val activity = link(server.serve("/song.mp3", body))
        val d = shown(activity, "DialogNewTask")
        idleUntil { d.getActionButton(WhichButton.POSITIVE).isEnabled }
        assertEquals("song", d.view<EditText>(R.id.inputName).text.toString())
        d.press()
        val done = waitTasks(1) { it.flags == 8 || it.flags == 9 }.single()
        assertEquals(done.cookies, 8, done.flags)
        assertArrayEquals(body, File(done.folder, "song.mp3").readBytes())
        // The activity finishes after the task is saved.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun sameUrlOffersToResumeTheOldTaskAndFailedOrBlockedLinksAddNothing() {
        startMain()
        val body = bytes(60_000)
        val url = server.serve("/doc.pdf", body)
        // An existing task for the same url makes the link offer that task instead of adding a new
        // one.
        val old = storeTask(url)
        link("watercat://add?url=" + Uri.encode(url))
        // Formats the string with "|" for both arguments and keeps the text between them, so the
        // match does not depend on what the arguments are.
        val middle = main.getString(R.string.content_identical_task, "|", "|").split("|")[1]
        idleUntil(30_000) { latest().window!!.decorView.shownTexts().any { it.contains(middle) } }
        latest().press()
        val done = waitTasks(1) { it.flags == 8 || it.flags == 9 }.single()
        // Pressing the offer runs the old task, since its id is kept.
        assertEquals(old, done.id)
        assertArrayEquals(body, File(done.folder, done.getActualFileName()).readBytes())

        link(url.replace("doc.pdf", "gone.pdf"))
        // The unserved path shows an error starting "Error: 404" and adds no task.
        idleUntil(30_000) { latest().window!!.decorView.shownTexts().any { it.startsWith("Error: 404") } }
        assertEquals(1, tasks().size)

        AppSettings(app).preferences.edit().putStringSet("blockedSites", setOf(url.substringBeforeLast('/') + "/*")).apply()
        // Cleared, so the empty check below proves the blocked link was never fetched.
        server.requests.clear()
        val blocked = link(server.serve("/other.zip", bytes(10)))
        assertTrue(blocked.isFinishing)
        assertEquals(main.getString(R.string.detected_blocked_url), ShadowToast.getTextOfLatestToast())
        idleUntil { true }
        assertTrue(server.requests.isEmpty())
        assertNull(blocked.supportFragmentManager.findFragmentByTag("DialogNewTask"))
    }
}
