/*
 * Runs MainActivity's drawer tools under Robolectric as a user would: a drawer selection opens
 * each tool's dialog, files are picked through document picker results, the dialog is pressed, and
 * the outcome is awaited on disk, in the stored tasks or in the dialog's views. Test files live
 * under the internal storage path and reach the dialogs as external-storage document URIs made
 * from their path relative to it. The joiner's error cases skip the dialog and start a join by
 * posting its message on EventBus.
 */
package com.daltano.watercat.tools

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.daltano.watercat.R
import com.daltano.watercat.connect.listener.FileJoiner
import com.daltano.watercat.dialog.ScreenTest
import com.daltano.watercat.preferences.StoragePaths
import com.daltano.watercat.service.DownloadService
import com.google.android.material.textfield.TextInputLayout
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import org.apache.commons.codec.digest.DigestUtils
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Issue 19: the tools in MainActivity's drawer (items 7, 8, 9). */
class ToolsTest : ScreenTest() {
    /**
     * A getter, so the path is read on each use; document() cuts this prefix off, e.g.
     * <storage>/parts/video.mp4.001 becomes the id primary:parts/video.mp4.001.
     */
    private val storage get() = File(StoragePaths.internalStoragePath())

    private fun drawer(item: Long) {
        // Passing true runs the item's click handling as a tap would; the idleUntil after it has a
        // condition that is already true, so it only gives queued work a turn before the dialog is
        // looked up.
        main.findViewById<MaterialDrawerSliderView>(R.id.mainSlider).setSelection(item, true)
        idleUntil { true }
    }

    /** A file picked in the system's document picker, as the external storage provider names it. */
    private fun document(file: File): Uri = DocumentsContract.buildDocumentUri(
        "com.android.externalstorage.documents", "primary:" + file.path.removePrefix(storage.path + "/"))

    @Test
    fun joinerJoinsNumberedPartsIntoOneFileAndDeletesTheParts() {
        startMain()
        val body = bytes(150_000)
        val dir = File(storage, "parts").apply { mkdirs() }
        // Part n holds bytes (n - 1) * 50,000 to n * 50,000 - 1, e.g. video.mp4.002 holds 50,000
        // to 99,999, so only an in-order join gives body back.
        val parts = (1..3).map { n -> File(dir, "video.mp4.00$n").apply { writeBytes(body.copyOfRange((n - 1) * 50_000, n * 50_000)) } }
        val out = File(storage, "joined").apply { mkdirs() }
        drawer(7)
        val d = shown(main, "DialogFileJoiner")
        // Only .001 is picked, yet the output must equal all of body, so the joiner has to find
        // .002 and .003 beside it.
        pick(main, Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*"), document(parts[0]),
            d.view<View>(R.id.view_file01).findViewById(R.id.btnBrowseDir))
        assertEquals(parts[0].path, d.view<View>(R.id.view_file01).findViewById<TextView>(R.id.tvDirPath).text.toString())
        pick(main, Intent("android.intent.action.OPEN_DOCUMENT_TREE"), Uri.fromFile(out),
            d.view<View>(R.id.view_file_save_to).findViewById(R.id.btnBrowseDir))
        d.view<CheckBox>(R.id.action_delete).isChecked = true
        d.press()
        // Both conditions are needed: the length alone could be reached before the joiner stops,
        // and the check that the parts are gone needs the join finished.
        idleUntil(30_000) { File(out, "video.mp4").length() == 150_000L && !FileJoiner.isRunning() }
        assertArrayEquals(body, File(out, "video.mp4").readBytes())
        assertTrue(parts.none { it.exists() })
    }

    /** Issue 43: a part that cannot be read ends the join with its toast, keeps the parts and the progress notification gone; task ids of no finished part end in the not-found toast. */
    @Test
    fun joinerErrorsEndTheJoinWithTheirToastAndKeepTheParts() {
        startMain()
        val dir = File(storage, "broken").apply { mkdirs() }
        val first = File(dir, "clip.mp4.001").apply { writeBytes(bytes(50_000)) }
        // A folder under the second part's name, so that part exists but cannot be read as a file.
        File(dir, "clip.mp4.002").mkdir()
        // Starts a join without the dialog: the message built with 22 carries the first part's
        // path, the task ids, the target folder and the delete flag in its bundle.
        fun join(file001: String?, vararg ids: Int) = EventBus.getDefault().post(DownloadService.MessageEvent(22) {
            it.putBoolean("deletePartFiles", true); it.putString("file_001", file001)
            it.putIntegerArrayList("taskId", ArrayList(ids.toList())); it.putString("save_to", storage.path)
        })
        join(first.path)
        idleUntil { ShadowToast.getTextOfLatestToast() == "An error has occurred while joining parts." && !FileJoiner.isRunning() }
        // A real pause and one more idle, so the absence of notification -5 is checked some time
        // after the toast rather than right at it.
        Thread.sleep(1200)
        idleUntil { true }
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(-5))
        assertTrue(first.exists())

        // The toast is matched whole, so nothing may follow the colon.
        join(null, storeTask("http://127.0.0.1/part.bin"))
        idleUntil { ShadowToast.getTextOfLatestToast() == "These files could not be found: " && !FileJoiner.isRunning() }
    }

    @Test
    fun txtFileAddsOneTaskPerUrlLineWithItsRangeAndTheyDownload() {
        startMain()
        // Issue 24: a picked file that is gone when Add is pressed ends in the toast, and the app goes on.
        val gone = File(storage, "gone.txt").apply { writeText("http://127.0.0.1/x.bin\n") }
        drawer(8)
        val first = shown(main, "DialogTaskFromTxt")
        pick(main, Intent(Intent.ACTION_OPEN_DOCUMENT).setType("text/plain"), document(gone), first.view(R.id.btnBrowseDir))
        // Deleted after the pick and before the press, so the dialog holds a path that no longer
        // opens.
        gone.delete()
        first.press()
        idleUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.no_tasks_added) }
        assertTrue(tasks().isEmpty())

        val a = bytes(30_000)
        val b = bytes(40_000)
        val c = bytes(100_000)
        val txt = File(storage, "links.txt")
        // Issue 43: a range without its end is no range, so b downloads whole.
        txt.writeText("${server.serve("/a.bin", a)}\nnot a link\n\n  [10-] ${server.serve("/b.bin", b)}\n2 [10-50] ${server.serve("/c.bin", c)}\n")
        drawer(8)
        val d = shown(main, "DialogTaskFromTxt")
        pick(main, Intent(Intent.ACTION_OPEN_DOCUMENT).setType("text/plain"), document(txt), d.view(R.id.btnBrowseDir))
        assertEquals(txt.path, d.view<TextView>(R.id.tvDirPath).text.toString())
        d.view<CheckBox>(R.id.downloadNow).isChecked = true
        d.press()
        // Waits for flags 8 or 9 on all three, then requires 8 on each; the message lists url,
        // flags and cookies to show which task ended otherwise.
        val done = waitTasks(3) { it.flags == 8 || it.flags == 9 }
        assertTrue(done.joinToString { "${it.url} ${it.flags} ${it.cookies}" }, done.all { it.flags == 8 })
        val byPath = done.associateBy { it.url.substringAfterLast('/') }
        assertArrayEquals(a, File(byPath.getValue("a.bin").folder, byPath.getValue("a.bin").getActualFileName()).readBytes())
        assertArrayEquals(b, File(byPath.getValue("b.bin").folder, byPath.getValue("b.bin").getActualFileName()).readBytes())
        val part = byPath.getValue("c.bin")
        assertEquals(2, part.parentTask!!.percent)
        assertEquals("c.bin.002", part.getActualFileName())
        // [10-50] yields bytes 10,001 to 50,000 of c, 40,000 bytes.
        assertArrayEquals(c.copyOfRange(10_001, 50_001), File(part.folder, part.getActualFileName()).readBytes())
    }

    @Test
    fun txtPrivateBoxKeepsTheUnpaidLimitOfTenPrivateTasks() {
        startMain()
        repeat(9) { storeTask("http://127.0.0.1/p$it.bin") { state = 4 } }
        val txt = File(storage, "two.txt").apply { writeText("http://127.0.0.1/x.bin\nhttp://127.0.0.1/y.bin\n") }
        drawer(8)
        var d = shown(main, "DialogTaskFromTxt")
        pick(main, Intent(Intent.ACTION_OPEN_DOCUMENT).setType("text/plain"), document(txt), d.view(R.id.btnBrowseDir))
        d.view<CheckBox>(R.id.privateBox).apply { assertTrue(isEnabled); isChecked = true }
        d.press()
        idleUntil { tasks().size == 11 }
        // Eleven tasks but ten with state 4 after the nine stored ones: of the two new tasks only
        // one got it, though the box was checked.
        assertEquals(10, tasks().count { it.state == 4 })
        assertTrue(tasks().all { it.flags == 1 })

        drawer(8)
        d = shown(main, "DialogTaskFromTxt")
        assertFalse(d.view<CheckBox>(R.id.privateBox).isEnabled)
        assertEquals(main.getString(R.string.private_box_reached_max_free, 10), d.view<CheckBox>(R.id.privateBox).text.toString())
    }

    @Test
    fun hashCheckMatchesTheFilesSha256AndShowsAMismatchAndTheEmptyError() {
        startMain()
        val data = bytes(5000)
        val file = File(storage, "data.bin").apply { writeBytes(data) }
        // Lowercase hex; uppercase is typed below and the dialog must still match and show this
        // lowercase form.
        val sha256 = DigestUtils.sha256Hex(data)
        drawer(9)
        val d = shown(main, "DialogCheckFileHash")
        pick(main, Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), document(file), d.view(R.id.btnBrowseDir))
        assertEquals(file.path, d.view<TextView>(R.id.tvDirPath).text.toString())
        d.view<Spinner>(R.id.spinner).setSelection(2)
        val input = d.view<EditText>(R.id.inputHash)
        // Text goes in and out again, so the empty error comes from an edit to empty, and that
        // error must also disable the positive button.
        input.setText("0")
        input.setText("")
        assertEquals(main.getString(R.string.empty), d.view<TextInputLayout>(R.id.til_Hash).error)
        assertFalse(d.getActionButton(WhichButton.POSITIVE).isEnabled)

        input.setText(sha256.uppercase())
        d.press()
        idleUntil(20_000) { d.view<TextView>(R.id.tvResult).text.toString() == main.getString(R.string.match) }
        assertEquals(sha256, d.view<TextView>(R.id.tvHash).text.toString())
        assertEquals(ContextCompat.getColor(main, R.color.material_teal_500), d.view<TextView>(R.id.tvResult).currentTextColor)

        // 64 zeros have the length of this hex digest but differ from it.
        input.setText("0".repeat(64))
        d.press()
        idleUntil(20_000) { d.view<TextView>(R.id.tvResult).text.toString() == main.getString(R.string.doesnt_match) }
    }
}
