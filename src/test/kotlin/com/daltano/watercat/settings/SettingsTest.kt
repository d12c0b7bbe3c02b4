/*
 * Exercises the Settings screens as a user reaches them: from `MainActivity`'s drawer into
 * `SettingsActivity`, then through sub-screens, list and input dialogs, and the password gate.
 * Each test checks the effect on preferences, windows, alarms, the drawer and downloads.
 * `openSettings` also keeps the started `MainActivity` in `main`, which the quota test reads
 * later. `tap` clicks a preference on whichever screen is currently shown and idles, so dialogs
 * and fragment changes have settled before the next assertion. The download tests start
 * `DownloadService` and add URLs through `DialogActivity`'s new-task dialog.
 */
package com.daltano.watercat.settings

import android.app.AlarmManager
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.input.getInputField
import com.afollestad.materialdialogs.list.getRecyclerView
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.TestServer
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.dialog.DialogActivity
import com.daltano.watercat.dialog.NewTaskDialog
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.service.DownloadService
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

class SettingsTest : AppTest() {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Set by `openSettings`; tests that read it must call `openSettings` first.
     */
    private lateinit var main: MainActivity

    /** Opens Settings as the user does: MainActivity's drawer, item 4. */
    private fun openSettings(): ActivityController<SettingsActivity> {
        grantStorage()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Selecting with `true` fires the drawer's click handling, which starts
        // `SettingsActivity`. Its intent is then taken from the shadow so that extras are kept.
        main.findViewById<MaterialDrawerSliderView>(ViewIds.mainSlider).setSelection(4L, true)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(SettingsActivity::class.java, next).setup()
    }

    private val ActivityController<SettingsActivity>.screen
        get() = get().supportFragmentManager.findFragmentByTag("SettingsActivity") as SettingsFragment

    /** Taps the row of [key] on the screen shown. */
    private fun ActivityController<SettingsActivity>.tap(key: String) {
        screen.findPreference(key)!!.performClick()
        idleUntil { true }
    }

    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    private fun MaterialDialog.messageText() = findViewById<TextView>(R.id.md_text_message).text.toString()

    /** Lays the dialog out, so its list rows exist. */
    private fun MaterialDialog.laidOut() = apply {
        window!!.decorView.run {
            // Without a measure and layout pass the dialog's `RecyclerView` creates no rows, so
            // `getChildAt` would return null.
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 1800)
        }
    }

    private fun link(url: String) =
        Robolectric.buildActivity(DialogActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()

    /** Adds [url] from the new-task dialog with "download now" checked. */
    private fun downloadNow(url: String): String {
        // The extra "DialogNewTask" carries the dialog builder, and `DialogActivity` shows the
        // dialog under that tag.
        val act = Robolectric.buildActivity(DialogActivity::class.java, Intent().putExtra("DialogNewTask", NewTaskDialog.Builder())).setup().get()
        val dialog = shown(act, "DialogNewTask")
        val view = dialog.getCustomView()
        view.findViewById<TextInputLayout>(R.id.til_url).editText!!.setText(url)
        view.findViewById<View>(R.id.btnConnect).performClick()
        // The positive button becomes enabled only after the connect check on the URL has
        // finished, so the test polls for it.
        idleUntil { dialog.getActionButton(WhichButton.POSITIVE).isEnabled }
        view.findViewById<CheckBox>(R.id.downloadNow).isChecked = true
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        // Accepting the dialog finishes `DialogActivity`. Its `download now` box decides whether
        // the task starts at once.
        idleUntil { act.isFinishing }
        return url
    }

    @Test
    fun drawerOpensSettingsThenASubScreenAndBackReturns() {
        val settings = openSettings()
        assertEquals("Settings", settings.screen.screenTitle)
        settings.tap("screenNetwork")
        // Opening a sub-screen adds one back-stack entry and sets the activity title to the
        // sub-screen's name.
        assertEquals(1, settings.get().supportFragmentManager.backStackEntryCount)
        assertEquals(app.getString(R.string.pref_network), settings.get().title)
        assertTrue(settings.screen.findPreference("wifiOnly") != null)
        settings.get().onBackPressed()
        idleUntil { settings.get().supportFragmentManager.backStackEntryCount == 0 }
        assertEquals("Settings", settings.get().title)
        assertTrue(settings.screen.findPreference("screenNetwork") != null)
    }

    @Test
    fun darkModeRecreatesTheActivityInNightMode() {
        val settings = openSettings()
        val before = settings.get()
        settings.tap("screenAppearance")
        settings.tap("darkMode")
        // Row 1 of the dark-mode list stores "enable". The change recreates `SettingsActivity`, so
        // the controller returns a new instance.
        latest().laidOut().getRecyclerView().getChildAt(1).performClick()
        idleUntil { settings.get() !== before }
        assertEquals("enable", prefs.getString("darkMode", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val uiMode = settings.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        assertEquals(Configuration.UI_MODE_NIGHT_YES, uiMode)
    }

    @Test
    fun urlBlockerSavesHttpSitesOnlyAndDialogActivityRefusesThem() {
        val settings = openSettings()
        settings.tap("screenWebBrowser")
        settings.tap("blockedSites")
        val dialog = shown(settings.get(), "dlg_blocked_sites")
        fun row(i: Int): EditText {
            // The list is laid out again on each call, because the neutral button adds a row that
            // did not exist before.
            val list = dialog.laidOut().view<RecyclerView>(R.id.recyclerView)
            return (list.getChildAt(i) as ViewGroup).getChildAt(0) as EditText
        }
        row(0).setText("http://a.com")
        // The neutral button adds a second empty row.
        dialog.getActionButton(WhichButton.NEUTRAL).performClick()
        row(1).setText("w.com/*")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals("Invalid URL format: w.com/*", ShadowToast.getTextOfLatestToast())
        assertEquals(emptySet<String>(), prefs.getStringSet("blockedSites", null))
        assertTrue(dialog.isShowing)

        row(1).setText("https://w.com/*")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idleUntil { !dialog.isShowing }
        assertEquals(setOf("http://a.com", "https://w.com/*"), prefs.getStringSet("blockedSites", null))

        // A URL equal to a blocked entry is refused with a toast.
        assertTrue(link("http://a.com").isFinishing)
        assertEquals(app.getString(R.string.detected_blocked_url), ShadowToast.getTextOfLatestToast())
        assertTrue(link("https://w.com/file.zip").isFinishing)
        assertFalse(link("http://a.com/file.zip").isFinishing)
    }

    @Test
    fun privateBoxAndProtectedBrowserScreensAskForThePassword() {
        val auth = FirebaseAuth.getInstance()
        setOnline(transport = NetworkCapabilities.TRANSPORT_CELLULAR)
        val settings = openSettings()
        val fm = settings.get().supportFragmentManager
        settings.tap("screenPrivateBox")
        // With no account signed in, the private-box screen shows a message dialog instead of
        // opening.
        assertEquals(app.getString(R.string.feature_needs_login_password), latest().messageText())
        assertEquals(0, fm.backStackEntryCount)

        // The email is made unique with `nanoTime`, so repeated runs do not reuse an account.
        auth.createUserWithEmailAndPassword("box${System.nanoTime()}@b.com", "secret12")
        idleUntil { true }
        fun enter(key: String, password: String) {
            settings.tap(key)
            val dialog = shown(settings.get(), "dlg_input_pass")
            // The password dialog's arguments name the screen it guards, so the right screen opens
            // after the password is accepted.
            assertEquals(key, (fm.findFragmentByTag("dlg_input_pass") as DialogFragment).requireArguments().getString("DialogInputPassword.key"))
            dialog.view<EditText>(android.R.id.input).setText(password)
            dialog.press()
        }
        enter("screenPrivateBox", "wrong123")
        assertEquals(app.getString(R.string.wrong_pass), ShadowToast.getTextOfLatestToast())
        assertEquals(0, fm.backStackEntryCount)
        enter("screenPrivateBox", "secret12")
        idleUntil { fm.backStackEntryCount == 1 }
        // The stored "password" preference is checked with `PrefsHelper.passwordMatches` rather
        // than compared with the text.
        assertTrue(PrefsHelper.passwordMatches("secret12", prefs.getString("password", null)!!))
        assertEquals(app.getString(R.string.pref_private_box), settings.get().title)
        settings.get().onBackPressed()
        idleUntil { fm.backStackEntryCount == 0 }

        settings.tap("screenWebBrowser")
        // The web-browser screen opens without a password while `protectWebBrowser` is off.
        assertEquals(1, fm.backStackEntryCount)
        settings.tap("protectWebBrowser")
        assertTrue(prefs.getBoolean("protectWebBrowser", false))
        settings.get().onBackPressed()
        idleUntil { fm.backStackEntryCount == 0 }
        // Once protection is on, the same screen asks for the password first.
        enter("screenWebBrowser", "secret12")
        idleUntil { fm.backStackEntryCount == 1 }
        assertEquals(app.getString(R.string.pref_web_browser), settings.get().title)
    }

    @Test
    fun keepScreenOnAppliesLiveAndARelativeTempDirWarns() {
        val settings = openSettings()
        // Reads the live window flags, so each tap must change the window at once, not after a
        // restart.
        fun screenOn() = settings.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        settings.tap("screenAppearance")
        settings.tap("keepScreenOn")
        assertTrue(screenOn())
        settings.tap("keepScreenOn")
        assertFalse(screenOn())
        // `apply` writes asynchronously. A `tempDir` that is a content tree URI makes the screen
        // show a performance warning dialog.
        prefs.edit().putString("tempDir", "content://com.android.externalstorage.documents/tree/primary%3Atemp").apply()
        idleUntil { true }
        assertEquals(app.getString(R.string.warning_performance_reason_temp_dir), latest().messageText())
    }

    @Test
    fun wifiOnlyMakesADownloadWaitOnAMobileNetwork() = TestServer().use { server ->
        setOnline(transport = NetworkCapabilities.TRANSPORT_CELLULAR)
        val settings = openSettings()
        settings.tap("screenNetwork")
        settings.tap("wifiOnly")
        assertTrue(AppSettings(app).isWifiOnly)
        // The service must exist for the new-task dialog's downloads to run.
        Robolectric.buildService(DownloadService::class.java).create()

        // A download counts as done when the task's file holds all 1000 served bytes.
        fun downloaded(url: String) = Realm.getDefaultInstance().use { File(it.where(DownloadTask::class.java).equalTo("url", url).findFirst()!!.getFilePath()).length() == 1000L }
        val started = app.getString(R.string.download_started)
        val waiting = downloadNow(server.serve("/a.bin", ByteArray(1000) { 1 }))
        // On a mobile network with `wifiOnly` on, "download now" does not start the task, so no
        // `download_started` toast appears.
        assertFalse(ShadowToast.showedToast(started))

        setOnline(transport = NetworkCapabilities.TRANSPORT_WIFI)
        // Every registered callback is told that the Wi-Fi network is available, so the readiness
        // check sees the new transport.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        val onWifi = downloadNow(server.serve("/b.bin", ByteArray(1000) { 2 }))
        assertEquals(started, ShadowToast.getTextOfLatestToast())
        idleUntil(30_000) { downloaded(onWifi) }
        // The task added while on mobile is still not complete after the Wi-Fi download finished.
        assertFalse(downloaded(waiting))
    }

    @Test
    fun quotaLimitAndDailyResetGiveTheDrawerABudgetThatDownloadsSpendAndTheAlarmRefills() = TestServer().use { server ->
        setOnline()
        val settings = openSettings()
        settings.tap("screenNetwork")
        settings.tap("enableQuota")
        settings.tap("quotaLimit")
        // Entering 5 sets a budget of 5,000,000 bytes, and the drawer shows it formatted with
        // `formatFileSize`.
        latest().apply { getInputField().setText("5") }.press()
        settings.tap("quotaResetPeriod")
        // Row 1 of the reset-period list schedules a single repeating alarm with an interval of
        // one day.
        latest().laidOut().getRecyclerView().getChildAt(1).performClick()
        fun size(bytes: Long) = Formatter.formatFileSize(app, bytes)
        fun left() = main.drawerHelper.textViewQuota.text.toString()
        assertEquals(app.getString(R.string.budget_, size(5_000_000)), main.drawerHelper.textViewBudgetQuota.text.toString())
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)

        Robolectric.buildService(DownloadService::class.java).create()
        // Slow enough that the download runs through several of the moderator's progress records, as only those spend the quota.
        server.throttleMs = 300
        downloadNow(server.serve("/a.bin", ByteArray(300_000)))
        // The service's thread spends the quota once a second and stores what is left after 5 idle minutes (Robolectric's clock moves only when told).
        idleUntil(60_000) { repeat(60) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(5) }; prefs.getLong("currentQuota", 0) < 5_000_000 }
        val stored = prefs.getLong("currentQuota", 0)
        assertEquals(app.getString(R.string.quota_, size(stored)), left())
        server.throttleMs = 0
        // 6,000,000 bytes is more than the remaining quota. The task is refused with a toast
        // naming the file size and the quota that is left.
        downloadNow(server.serve("/b.bin", ByteArray(6_000_000)))
        idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_quota_left, size(6_000_000), size(stored)) }

        // Firing the daily alarm restores the full 5,000,000-byte quota in the drawer.
        alarms.fireAlarm(alarm)
        idleUntil { left() == app.getString(R.string.quota_, size(5_000_000)) }
        settings.tap("quotaResetPeriod")
        // Row 0 of the reset-period list cancels the alarm.
        latest().laidOut().getRecyclerView().getChildAt(0).performClick()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
