/*
 * Tests the private box: the password gate in the main drawer, the box's own drawer, and moving
 * finished tasks into and out of the box with their files. Tasks are written straight into Realm.
 * The drawer is tapped through its RecyclerView, and the task list's selection is driven by a long
 * press plus the action mode read by reflection. A user from FirebaseAuth and the password value
 * in default preferences together decide what the gate accepts. The move tests wait for a task's
 * state to become 4 inside the box and 0 outside it.
 */
package com.daltano.watercat.main

import android.view.MotionEvent
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import androidx.core.content.edit
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.account.md5
import com.daltano.watercat.account.shownTexts
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.activity.PrivateBoxActivity
import com.daltano.watercat.fragment.QueueListFragment
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.settings.SettingsActivity
import com.google.firebase.auth.FirebaseAuth
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.UUID

class PrivateBoxTest : AppTest() {
    /**
     * A getter, so each use goes through FirebaseAuth.getInstance().
     */
    private val auth get() = FirebaseAuth.getInstance()

    /**
     * Storage is granted before setup. The method returns only once the fragment tagged tag_master
     * is the task list, so drawer taps and selections land on a ready screen.
     */
    private fun startMain(): MainActivity {
        grantStorage()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { main.supportFragmentManager.findFragmentByTag("tag_master") is TaskListFragment }
        return main
    }

    /** Taps the drawer item [id] as a user does (a disabled item ignores the tap). */
    private fun MaterialDrawerSliderView.tap(id: Long) {
        // Scrolling to the item's adapter position first makes the RecyclerView bind a holder
        // there; for an unbound position findViewHolderForAdapterPosition returns null.
        val at = adapter.getPosition(id)
        recyclerView.scrollToPosition(at)
        idleUntil { recyclerView.findViewHolderForAdapterPosition(at) != null }
        recyclerView.findViewHolderForAdapterPosition(at)!!.itemView.performClick()
        idleUntil { true }
    }

    private fun tapPrivateBox(main: MainActivity) = main.findViewById<MaterialDrawerSliderView>(R.id.mainSlider).tap(3L)

    /**
     * Types the password into the dialog tagged dlg_input_pass, then presses that dialog's button.
     */
    private fun enterPassword(main: MainActivity, password: String) {
        val dialog = shown(main, "dlg_input_pass")
        dialog.view<EditText>(android.R.id.input).setText(password)
        dialog.press()
    }

    @Test
    fun rightPasswordOpensPrivateBoxAndWrongOneDoesNot() {
        // The account's password is the one whose old digest is stored next.
        auth.createUserWithEmailAndPassword("box-${UUID.randomUUID()}@example.com", "secret1")
        // An unsalted digest of an older version is checked again with the account and replaced.
        PreferenceManager.getDefaultSharedPreferences(app).edit { putString("password", md5("secret1")) }
        setOnline()
        val main = startMain()
        tapPrivateBox(main)
        // A wrong password must show the wrong_pass toast and start no activity.
        enterPassword(main, "wrong12")
        assertEquals(main.getString(R.string.wrong_pass), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        enterPassword(main, "secret1")
        assertEquals(PrivateBoxActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // After the right password, the stored value is one that passwordMatches accepts for that
        // password.
        assertTrue(PrefsHelper.passwordMatches("secret1", PreferenceManager.getDefaultSharedPreferences(app).getString("password", null)!!))
        // Once confirmed, the login stays cached: the drawer item opens the box at once.
        tapPrivateBox(main)
        assertEquals(PrivateBoxActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun gateAsksForAPasswordWithoutUserAndOffersReloginAfterTwoWrongPasswords() {
        // No user is signed in yet, so the gate only shows a dialog asking to log in with a
        // password.
        val main = startMain()
        tapPrivateBox(main)
        assertTrue(latest().window!!.decorView.shownTexts().contains(main.getString(R.string.feature_needs_login_password)))
        assertNull(shadowOf(main).nextStartedActivity)

        // With a user and a current-format hash stored, two wrong passwords in a row must bring up
        // the forgot_pass text.
        auth.createUserWithEmailAndPassword("box-${UUID.randomUUID()}@example.com", "secret1")
        PreferenceManager.getDefaultSharedPreferences(app).edit { putString("password", PrefsHelper.hashPassword("secret1")) }
        tapPrivateBox(main)
        enterPassword(main, "wrong12")
        enterPassword(main, "wrong34")
        assertTrue(latest().window!!.decorView.shownTexts().contains(main.getString(R.string.forgot_pass)))
        assertNull(shadowOf(main).nextStartedActivity)
        // An accepted fingerprint reaches the activity as this event.
        EventBus.getDefault().post(MainActivity.OpenPrivateBoxEvent())
        idleUntil { true }
        assertEquals(PrivateBoxActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun boxDrawerKeepsItsSectionOnRecreateAndOpensSettingsAndExit() {
        grantStorage()
        // The box activity is built directly, without passing the main activity's gate.
        val controller = Robolectric.buildActivity(PrivateBoxActivity::class.java).setup()
        // Item 1 switches the master fragment to the queue list.
        controller.get().findViewById<MaterialDrawerSliderView>(R.id.mainSlider).tap(1L)
        idleUntil { controller.get().supportFragmentManager.findFragmentByTag("tag_master") is QueueListFragment }
        // recreate destroys and rebuilds the activity; the queue list and the drawer's selection
        // of item 1 must both survive it.
        val box = controller.recreate().get()
        idleUntil { box.supportFragmentManager.findFragmentByTag("tag_master") is QueueListFragment }
        val slider = box.findViewById<MaterialDrawerSliderView>(R.id.mainSlider)
        assertEquals(setOf(1L), slider.selectExtension.selectedItems.map { it.identifier }.toSet())

        // Item 4 opens settings on the screenPrivateBox screen; item 6 finishes the box activity.
        slider.tap(4L)
        val settings = shadowOf(box).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name to "screenPrivateBox", settings.component!!.className to settings.getStringExtra("screenKey"))
        slider.tap(6L)
        assertTrue(box.isFinishing)
    }

    /**
     * Inserts a finished task (flags 8, progress 100) whose folder is dir; groupLevel is stored as
     * state, so 4 places it in the box from the start. copyToRealm throws if the id already
     * exists.
     */
    private fun addTask(id: Int, dir: File, groupLevel: Int = 0) = Realm.getDefaultInstance().use { realm ->
        realm.executeTransaction {
            it.copyToRealm(DownloadTask(id = id, url = "http://127.0.0.1/song$id.mp3", name = "song$id", folder = dir.path,
                flags = 8, state = groupLevel, progress = 100f))
        }
    }

    /**
     * Reads state through a fresh Realm instance that use closes afterwards; findFirst()!! fails
     * if the task was deleted.
     */
    private fun state(id: Int) = Realm.getDefaultInstance().use { it.where(DownloadTask::class.java).equalTo("id", id).findFirst()!!.state }

    /** Long-presses the last row of the master task list (the first may be an ad), then picks [item] from the selection menu. */
    private fun selectAndPick(activity: FragmentActivity, item: Int) {
        // Both are assigned inside idleUntil, which retries until the last row has a laid-out
        // view, and are used after it.
        lateinit var list: TaskListFragment
        lateinit var rv: RecyclerView
        idleUntil {
            list = activity.supportFragmentManager.findFragmentByTag("tag_master") as TaskListFragment
            rv = list.view!!.findViewById(R.id.recyclerView)
            // Without an adapter the position becomes -1, which has no view, so the wait goes on.
            rv.layoutManager?.findViewByPosition(rv.adapter?.itemCount?.minus(1) ?: -1) != null
        }
        val row = rv.layoutManager!!.findViewByPosition(rv.adapter!!.itemCount - 1)!!
        // A synthetic ACTION_DOWN five pixels inside the row's top-left corner, passed to
        // onLongPress as though the gesture had been detected.
        list.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, row.left + 5f, row.top + 5f, 0))
        // actionMode is private, so reflection reads it to reach the selection menu.
        val mode = TaskListFragment::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(list) as ActionMode
        // The menu item must be visible, not merely present, before it is performed.
        assertTrue(mode.menu.findItem(item).isVisible)
        mode.menu.performIdentifierAction(item, 0)
        idleUntil { true }
    }

    @Test
    fun finishedTaskMovesIntoTheBoxRenamedAsSetAndOutAgain() {
        // The extension for hidden files; with it the moved file is named md5 of the id text plus
        // .wcx.
        PreferenceManager.getDefaultSharedPreferences(app).edit { putString("privateFileExtension", "wcx") }
        val dir = File(app.filesDir, "dl").apply { mkdirs() }
        File(dir, "song7.mp3").writeText("tune")
        addTask(7, dir)
        val main = startMain()
        selectAndPick(main, R.id.action_move_to_private_box)
        idleUntil { state(7) == 4 }
        val hidden = File(dir, md5("7") + ".wcx")
        assertEquals("tune", hidden.readText())
        // The folder gains a .nomedia file and no longer holds the file under its original name.
        assertTrue(File(dir, ".nomedia").exists() && !File(dir, "song7.mp3").exists())

        val box = Robolectric.buildActivity(PrivateBoxActivity::class.java).setup().get()
        selectAndPick(box, R.id.action_move_out_private_box)
        // Moving out asks for confirmation before it runs.
        latest().press()
        idleUntil { state(7) == 0 }
        assertEquals("tune", File(dir, "song7.mp3").readText())
        assertTrue(!hidden.exists())
    }

    @Test
    fun finishedTaskKeepsItsFileInAndOutOfTheBoxWhenItsNameStaysTheSame() {
        // With names kept and an empty extension, the file keeps its name in both directions and
        // only the task's state changes.
        PreferenceManager.getDefaultSharedPreferences(app).edit { putBoolean("hideFilename", false); putString("privateFileExtension", "") }
        val dir = File(app.filesDir, "dl").apply { mkdirs() }
        File(dir, "song7.mp3").writeText("tune")
        addTask(7, dir)
        selectAndPick(startMain(), R.id.action_move_to_private_box)
        idleUntil { state(7) == 4 }
        assertEquals("tune", File(dir, "song7.mp3").readText())
        selectAndPick(Robolectric.buildActivity(PrivateBoxActivity::class.java).setup().get(), R.id.action_move_out_private_box)
        latest().press()
        idleUntil { state(7) == 0 }
        assertEquals("tune", File(dir, "song7.mp3").readText())
    }

    @Test
    fun eleventhPrivateTaskIsRefusedWhileUnpaid() {
        val dir = File(app.filesDir, "dl").apply { mkdirs() }
        (1..10).forEach { addTask(it, dir, groupLevel = 4) }
        addTask(11, dir)
        val main = startMain()
        // The eleventh is refused with that toast and stays at state 0.
        selectAndPick(main, R.id.action_move_to_private_box)
        assertEquals(main.getString(R.string.private_box_reached_max_free, 10), ShadowToast.getTextOfLatestToast())
        assertEquals(0, state(11))
    }
}
