/*
 * Checks the preference migration that `App.onCreate` runs: a fresh install ends at
 * `preferenceVersion` 5 with its defaults. An install left at an older version gets only the steps
 * from that version on, and the results are also written to the preferences XML file.
 * `restartWith` stores the old values, clears Koin, runs `onCreate` again and waits until version
 * 5 appears. The version-3 test also stores a download task beforehand, because migration rewrites
 * the task's folder and temp path along with the preferences.
 */
package com.daltano.watercat.settings

import android.content.SharedPreferences
import android.os.Build
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.App
import com.daltano.watercat.AppTest
import com.daltano.watercat.model.DownloadTask
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.stopKoin
import java.io.File

class MigrationTest : AppTest() {

    private val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * The app's external files directory, which the defaults use as the save directory and as the
     * parent of "temp" and "secret".
     */
    private val appDir get() = app.getExternalFilesDir(null)!!.absolutePath
    /**
     * The XML file where the default shared preferences are kept on disk, read to check what was
     * persisted.
     */
    private val file get() = File(app.applicationInfo.dataDir, "shared_prefs/${app.packageName}_preferences.xml")

    /** Stores what an older install left, starts the App again and waits for its migrator to store version 5. */
    private fun restartWith(old: SharedPreferences.Editor.() -> Unit) {
        // `commit` writes synchronously and returns false on failure, so the old state is on disk
        // before the restart.
        assertTrue(prefs.edit().apply(old).commit())
        // `stopKoin` clears the global Koin context so that `onCreate` can start it again.
        stopKoin()
        (app as App).onCreate()
        // The migrator may finish after `onCreate` returns, so the test polls for version 5.
        idleUntil { prefs.getInt("preferenceVersion", 0) == 5 }
    }

    @Test
    fun freshInstallStoresVersion5AndDefaults() {
        assertEquals(5, prefs.getInt("preferenceVersion", 0))
        assertTrue(prefs.getBoolean("hasSetDefaultValues", false))
        val settings = AppSettings(app)
        assertEquals(8, settings.maxThread)
        assertEquals("disable", prefs.getString("darkMode", null))
        assertEquals(setOf("privateBox", "fileJoiner", "taskFromFile", "hashChecker"), settings.visibleHomeSlidingMenus)
        assertEquals(emptySet<String>(), prefs.getStringSet("blockedSites", null))
        assertEquals(appDir, settings.saveDir)
        assertEquals("$appDir/temp", settings.tempDir)
        assertEquals("$appDir/secret", settings.privateBoxDir)
    }

    @Test
    fun storedVersion0RunsSteps0To4AndPersistsThem() {
        restartWith {
            // Starting from version 0, every step runs. `notifyAppUpdates` and `language` are
            // removed, `maxThread` 4 becomes 8, "label" is dropped from the menus and `tempDir` is
            // filled in.
            putInt("preferenceVersion", 0).putBoolean("notifyAppUpdates", true).putInt("maxThread", 4)
                .putStringSet("visibleHomeSlidingMenus", setOf("privateBox", "label", "fileJoiner")).putString("language", "en")
        }
        assertFalse(prefs.contains("notifyAppUpdates"))
        assertEquals(8, prefs.getInt("maxThread", 0))
        assertEquals(setOf("privateBox", "fileJoiner"), prefs.getStringSet("visibleHomeSlidingMenus", null))
        assertFalse(prefs.contains("language"))
        assertEquals("$appDir/temp", prefs.getString("tempDir", null))
        // The file may be written after the in-memory values change, so the test waits until the
        // file shows version 5 before reading it.
        idleUntil { file.readText().contains("name=\"preferenceVersion\" value=\"5\"") }
        val stored = file.readText()
        assertFalse(stored.contains("<string>label</string>"))
        assertTrue(stored.contains("<int name=\"maxThread\" value=\"8\" />"))
    }

    @Test
    fun storedVersion3OnNewOsRunsSteps3And4AndTheOsStep() {
        Realm.getDefaultInstance().use { realm ->
            realm.executeTransaction { it.copyToRealmOrUpdate(DownloadTask(id = 3, url = "http://127.0.0.1/a.bin", folder = "/old", tempPath = "/old/temp")) }
        }
        restartWith {
            // Starting from version 3, `notifyAppUpdates`, `maxThread` 4 and the "label" menu
            // survive, so the earlier steps that changed them are skipped. `language` and the old
            // `saveDir` are still rewritten.
            putInt("preferenceVersion", 3).putInt("preferenceVersion.os", 28).putInt("scheduleWifiSSIDNetID", 7)
                .putBoolean("notifyAppUpdates", true).putInt("maxThread", 4)
                .putStringSet("visibleHomeSlidingMenus", setOf("privateBox", "label")).putString("language", "en")
                .putString("saveDir", "/old")
        }
        assertTrue(prefs.contains("notifyAppUpdates"))
        assertEquals(4, prefs.getInt("maxThread", 0))
        assertEquals(setOf("privateBox", "label"), prefs.getStringSet("visibleHomeSlidingMenus", null))
        assertFalse(prefs.contains("language"))
        assertEquals(appDir, prefs.getString("saveDir", null))
        assertEquals("$appDir/secret", prefs.getString("privateBoxDir", null))
        Realm.getDefaultInstance().use { realm ->
            val task = realm.where(DownloadTask::class.java).equalTo("id", 3).findFirst()!!
            assertEquals(appDir, task.folder)
            assertEquals("$appDir/temp", task.tempPath)
        }
        assertFalse(prefs.contains("scheduleWifiSSIDNetID"))
        // A stored OS version of 28 is replaced by the running SDK level, and the OS step removes
        // `scheduleWifiSSIDNetID`.
        assertEquals(Build.VERSION.SDK_INT, prefs.getInt("preferenceVersion.os", 0))
    }
}
