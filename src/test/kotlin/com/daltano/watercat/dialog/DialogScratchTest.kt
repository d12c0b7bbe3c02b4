package com.daltano.watercat.dialog

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.watercat.R
import com.daltano.watercat.model.DownloadTask
import com.google.android.material.textfield.TextInputLayout
import com.sun.net.httpserver.HttpServer
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DialogScratchTest {
    private lateinit var server: HttpServer

    @Before
    fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/file.bin") { ex ->
            ex.responseHeaders.add("Accept-Ranges", "bytes")
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            ex.sendResponseHeaders(200, 1000)
            ex.responseBody.write(ByteArray(1000))
            ex.close()
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun idleUntil(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        throw AssertionError("timeout")
    }

    @Test
    fun newTaskFromDialog() {
        val intent = Intent().putExtra("DialogNewTask", NewTaskDialog.Builder())
        val controller = Robolectric.buildActivity(DialogActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val act = controller.get()
        val f = act.supportFragmentManager.findFragmentByTag("DialogNewTask") as NewTaskDialog
        val d = f.dialog as MaterialDialog
        val v = d.getCustomView()
        val til = v.findViewById<TextInputLayout>(R.id.til_url)
        til.editText!!.setText("not a url")
        v.findViewById<View>(R.id.btnConnect).performClick()
        assertNotNull(til.error)
        assertTrue(!d.getActionButton(WhichButton.POSITIVE).isEnabled)
        val dir = File(Environment.getExternalStorageDirectory(), "Download/x").apply { mkdirs() }
        f.builder.setDirPath(dir.path)
        til.editText!!.setText("http://127.0.0.1:${server.address.port}/file.bin")
        v.findViewById<View>(R.id.btnConnect).performClick()
        idleUntil { d.getActionButton(WhichButton.POSITIVE).isEnabled }
        println("size=" + v.findViewById<TextView>(R.id.tvFileSize).text + " name=" + v.findViewById<TextView>(R.id.inputName).text + " ext=" + v.findViewById<TextView>(R.id.tvExtension).text)
        v.findViewById<CheckBox>(R.id.downloadNow).isChecked = false
        d.getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val t = Realm.getDefaultInstance().use { r -> r.where(DownloadTask::class.java).findAll().map { it.copy() } }
        println("tasks=" + t.map { "${it.id} ${it.name} ${it.folder} flags=${it.flags} label=${it.directory}" })
        assertEquals(1, t.size)
        assertEquals(dir.path, t[0].folder)
        assertTrue(t[0].flags and 16 != 0)
        assertTrue(act.isFinishing)
    }

    @Test
    fun linkPath() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        Robolectric.buildService(com.daltano.watercat.service.DownloadService::class.java).create()
        val url = "http://127.0.0.1:${server.address.port}/file.bin"
        val prefs = com.daltano.watercat.settings.AppSettings(ctx).preferences
        prefs.edit().putStringSet("blockedSites", setOf("http://blocked.example/*")).apply()
        val blocked = Robolectric.buildActivity(DialogActivity::class.java,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://blocked.example/a.zip"))).setup().get()
        assertTrue(blocked.isFinishing)
        val c = Robolectric.buildActivity(DialogActivity::class.java, Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))).setup()
        val act = c.get()
        org.greenrobot.eventbus.EventBus.getDefault().register(object { @org.greenrobot.eventbus.Subscribe fun on(e: DialogActivity.MessageEvent) { val t = e.extras.getParcelable<DownloadTask>("Task"); println("EVT " + e.action + " flags=" + t?.flags + " cookies=" + t?.cookies + " keys=" + e.extras.keySet()) } })
        org.greenrobot.eventbus.EventBus.getDefault().register(object { @org.greenrobot.eventbus.Subscribe fun on(e: org.greenrobot.eventbus.SubscriberExceptionEvent) { e.throwable.printStackTrace(); System.out.println("SUBEXC " + e.throwable) } })
        try { idleUntil { act.supportFragmentManager.findFragmentByTag("DialogNewTask") != null } } catch (e: AssertionError) {
            println("latest=" + (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? MaterialDialog)?.findViewById<TextView>(R.id.md_text_message)?.text)
            println("frags act=" + act.supportFragmentManager.fragments + " blocked=" + blocked.supportFragmentManager.fragments + " active=" + act.isActive); throw e }
        val f = act.supportFragmentManager.findFragmentByTag("DialogNewTask") as NewTaskDialog
        idleUntil { f.dialog != null }
        val d = f.dialog as MaterialDialog
        println("link name=" + d.getCustomView().findViewById<TextView>(R.id.inputName).text + " pos=" + d.getActionButton(WhichButton.POSITIVE).isEnabled)
        d.getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { act.isFinishing }
        val t = Realm.getDefaultInstance().use { r -> r.where(DownloadTask::class.java).findAll().map { it.copy() } }
        println("link tasks=" + t.map { "${it.id} ${it.name} ${it.url} flags=${it.flags}" })
        val c2 = Robolectric.buildActivity(DialogActivity::class.java, Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))).setup()
        val act2 = c2.get()
        idleUntil { act2.findViewById<View>(android.R.id.content) != null && org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true &&
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? MaterialDialog)?.findViewById<TextView>(R.id.md_text_message)?.text?.contains("file") == true }
        println("identical: " + (org.robolectric.shadows.ShadowDialog.getLatestDialog() as MaterialDialog).findViewById<TextView>(R.id.md_text_message).text)
    }

    @Test
    fun detailAndEdit() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        val dir = File(Environment.getExternalStorageDirectory(), "Download").apply { mkdirs() }
        val task = DownloadTask(ctx, com.daltano.watercat.settings.AppSettings(ctx), "movie", "http://127.0.0.1:1/movie.mp4")
        task.id = 5; task.folder = dir.path; task.directory = "work"; task.flags = 4; task.size = 1000
        Realm.getDefaultInstance().use { r -> r.executeTransaction { it.copyToRealmOrUpdate(task) } }
        val c = Robolectric.buildActivity(com.daltano.watercat.activity.ActivityTaskDetail::class.java,
            Intent().putExtra("id", 5)).setup()
        val act = c.get()
        idleUntil { act.findViewById<TextView>(R.id.tv_label)?.text == "work" }
        println("savedir=" + act.findViewById<TextView>(R.id.tv_save_dir).text + " url=" + act.findViewById<TextView>(R.id.tvURL).text)
        com.daltano.watercat.dialog.DialogEditTask.show(act, Realm.getDefaultInstance().where(DownloadTask::class.java).equalTo("id", 5).findFirst())
        idleUntil { act.supportFragmentManager.findFragmentByTag("dlg_edit_task") != null }
        val d = (act.supportFragmentManager.findFragmentByTag("dlg_edit_task") as DialogEditTask).dialog as MaterialDialog
        d.getCustomView().findViewById<TextView>(R.id.inputName).text = "film"
        d.getCustomView().findViewById<TextView>(R.id.inputLabel).text = "home"
        d.getActionButton(WhichButton.POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val t = Realm.getDefaultInstance().use { r -> r.where(DownloadTask::class.java).equalTo("id", 5).findFirst()!!.copy() }
        println("edited name=${t.name} label=${t.directory}")
        assertEquals("film", t.name)
        assertEquals("home", t.directory)
    }
}
