/*
 * Sets up the application process at start and holds process-wide helpers. onCreate runs in a
 * fixed order: crash reporting, device form factor, the Realm database and the Koin container come
 * first. Preference setup follows, then notification channels, homepage seeding, Firebase and ads,
 * and finally dark mode. Preferences either get first-run defaults or are walked through
 * PreferenceMigrator, whose steps can also rewrite download tasks in Realm, so Realm must be
 * configured before that. The companion's permission, battery and premium checks read device state
 * or the database on every call rather than caching it.
 */
package com.daltano.watercat

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication
import com.daltano.materialpreference.w.MigrationEditor
import com.daltano.materialpreference.w.PreferenceMigration
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.model.DatabaseMigration
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.WebHomepage
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.DocumentFileUtils
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.realm.Realm
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin
import org.koin.dsl.module

class App : MultiDexApplication() {

    companion object {
        /**
         * Read from the is_tablet resource in onCreate; false until then.
         */
        var isTablet = false
            private set

        fun isPhone() = !isTablet
        var isTwoColumn = false

        /**
         * Below Android M there is no battery optimization to ignore, so the check reports true
         * without asking PowerManager.
         */
        fun isBatteryOptimizationDisabled(context: Context): Boolean {
            val manager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || manager.isIgnoringBatteryOptimizations(context.packageName)
        }

        /** Premium once any purchase is recorded and verified. */
        fun isPremium(@Suppress("UNUSED_PARAMETER") context: Context) = Realm.getDefaultInstance().use {
            it.where(com.daltano.watercat.model.PurchaseHistory::class.java).equalTo("verified", true).findFirst() != null
        }

        /**
         * Returns true only when the app announces a shutdown; otherwise it makes sure the
         * download service runs and returns false. Example: limit on, not charging, level 15 with
         * limit 20 and the service running gives a toast, a broadcast and true. At level 20 the <=
         * check still triggers.
         */
        fun shutdownIfNeeded(context: Context): Boolean {
            // On M and later, a missing storage read or write permission ends the check early with
            // false, before the service can be started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ) {
                return false
            }

            val settings = AppSettings(context)

            if (settings.isLimitBattery && QueueManager.isCharging(context).not()
                && QueueManager.getBatteryLevel(context) <= settings.batteryLevelLimit
                && DownloadService.isServiceRunning()
            ) {
                Toast.makeText(context, R.string.app_has_terminated, Toast.LENGTH_LONG).show()
                // This method does not stop the service itself; stopping is left to whatever
                // listens for this local broadcast action.
                val notifyShutdownIntent = Intent("notifShutdown")
                LocalBroadcastManager.getInstance(context).sendBroadcast(notifyShutdownIntent)
                return true
            }

            // Reached when the limit is off, the device is charging, the level is above the limit,
            // or the service is not running.
            if (!DownloadService.isServiceRunning()) {
                context.startService(Intent(context, DownloadService::class.java))
            }

            return false
        }
    }

    override fun onCreate() {
        super.onCreate()

        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(true)
        val currentUser = FirebaseAuth.getInstance().currentUser
        // orEmpty means a signed-out user sets an empty ID instead of passing null.
        crashlytics.setUserId(currentUser?.uid.orEmpty())

        isTablet = resources.getBoolean(R.bool.is_tablet)
        DocumentFileUtils.setMoving(false)
        // Realm is initialised and configured before Koin and preference migration, because
        // migration step 3 opens the default Realm instance.
        Realm.init(this)
        Realm.setDefaultConfiguration(DatabaseMigration.configuration)
        initKoin()
        // Needs initKoin to have run; SharedPreferences is a factory definition, so this builds a
        // fresh handle.
        val prefs = getKoin().get<SharedPreferences>()
        // The flag marks an install whose defaults were already written; only such installs go
        // through migration.
        if (prefs.getBoolean("hasSetDefaultValues", false)) {
            val appDir = getExternalFilesDir(null)!!.absolutePath
            PreferenceMigration.migrate(PreferenceMigrator(appDir), prefs, 5, "preferenceVersion")
        } else {
            // First run records version 5 under the same key given to migrate in the other branch,
            // and onUpgrade has no step for version 5.
            prefs.edit()
                .putBoolean("hasSetDefaultValues", true)
                .putInt("preferenceVersion", 5)
                .apply()
            PrefsHelper.resetAll(this)
        }

        // Channels exist only from Android O. Creating a channel whose ID already exists does not
        // add a second one, so this runs again on every launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).run {
                createNotificationChannel(
                    NotificationChannel(
                        "com.example.watercat.service",
                        "App Service",
                        NotificationManager.IMPORTANCE_LOW
                    )
                )
                createNotificationChannel(
                    NotificationChannel(
                        "com.example.watercat.task",
                        "Download Info",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
                createNotificationChannel(
                    NotificationChannel(
                        "com.example.watercat.info",
                        "App Info",
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
        }

        WebHomepage.seedHomepagesOnFirstLaunch(this)

        FirebaseApp.initializeApp(this)
        MobileAds.initialize(this)

        // Runs last so the mode comes from preferences after defaults or migration were applied.
        PrefsHelper.applyDarkMode(prefs)
    }

    private fun initKoin() {
        // createdAtStart false builds each definition on its first request; override false keeps a
        // second definition of the same type from replacing the first.
        startKoin {
            androidContext(this@App)
            modules(module(createdAtStart = false, override = false, moduleDeclaration = KoinModuleInit))
        }
    }

    /**
     * Callback contract for being told whether the app moved to the foreground or the background.
     */
    interface AppStateListener {
        fun onAppStateChanged(isForeground: Boolean)
    }

    /**
     * Upgrades stored preferences step by step; appDir is the app-specific external files path
     * used to rebuild the directory settings.
     */
    private class PreferenceMigrator(val appDir: String) : PreferenceMigration, KoinComponent {

        // Runs every step from the stored version up to the newest one
        override fun onUpgrade(plan: MigrationEditor, oldVersion: Int) {
            // Each block handles one version and then bumps i, so the blocks fall through. A
            // stored version of 2 runs steps 2, 3 and 4, while 5 or higher runs none.
            var i = oldVersion
            if (i == 0) {
                plan.remove("notifyAppUpdates")
                i++
            }
            if (i == 1) {
                // Sets the thread count to 8 whatever value the user had stored.
                plan.putInt("maxThread", 8)
                i++
            }
            if (i == 2) {
                val menu = plan.getPreferences().getStringSet(
                    "visibleHomeSlidingMenus",
                    PrefsHelper.getFeatureNames()
                )?.toHashSet()
                // A copy: the stored set itself must not be changed. A missing set is stored as empty.
                menu?.remove("label")
                plan.putStringSet("visibleHomeSlidingMenus", menu ?: setOf())
                i++
            }
            if (i == 3) {
                // Below Q this step only advances the version, leaving directory settings and
                // tasks unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    plan.putString("tempDir", "$appDir/temp")
                    plan.putString("saveDir", appDir)
                    plan.putString("privateBoxDir", "$appDir/secret")
                    // Every stored download task is pointed at the new folder and temp path in one
                    // transaction; use closes the instance afterward.
                    Realm.getDefaultInstance()
                        .use { realm ->
                            realm.executeTransaction { r ->
                                r.where(DownloadTask::class.java).findAll().forEach { task ->
                                    task.folder = appDir
                                    task.tempPath = "$appDir/temp"
                                }
                            }
                        }
                }
                i++
            }
            // Last step, so no further increment is needed.
            if (i == 4) {
                plan.remove("language")
            }
        }

        override fun onOsUpgrade(plan: MigrationEditor, oldOsVersion: Int) {
            // On Q and later the key is dropped whatever the previous OS version was; oldOsVersion
            // is not consulted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                plan.remove("scheduleWifiSSIDNetID")
            }
        }

        override fun onMigrated(preferences: SharedPreferences) {

        }

    }
}
