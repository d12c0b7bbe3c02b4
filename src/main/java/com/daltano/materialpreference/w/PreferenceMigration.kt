package com.daltano.materialpreference.w

import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * A preference migration: `onUpgrade(plan, oldVersion)` migrates from the stored version,
 * `onOsUpgrade(plan, oldOsVersion)` runs when the OS version changed since the last run, and
 * `onMigrated(preferences)` is called on the main thread when done.
 */
interface PreferenceMigration {

    fun onUpgrade(plan: MigrationEditor, oldVersion: Int)

    fun onOsUpgrade(plan: MigrationEditor, oldOsVersion: Int)

    fun onMigrated(preferences: SharedPreferences)

    companion object {

        /**
         * Runs the migration on a background thread, then stores [newVersion] under [versionKey]
         * and the OS version under "<versionKey>.os".
         */
        fun migrate(migration: PreferenceMigration, preferences: SharedPreferences, newVersion: Int, versionKey: String) {
            val mainHandler = Handler(Looper.getMainLooper())
            Thread {
                val plan = MigrationEditor(preferences)
                val oldVersion = preferences.getInt(versionKey, 0)
                if (oldVersion < newVersion) migration.onUpgrade(plan, oldVersion)
                val osKey = "$versionKey.os"
                val oldOsVersion = preferences.getInt(osKey, Build.VERSION.SDK_INT)
                if (oldOsVersion != Build.VERSION.SDK_INT) migration.onOsUpgrade(plan, oldOsVersion)
                preferences.edit().putInt(versionKey, newVersion).putInt(osKey, Build.VERSION.SDK_INT).apply()
                mainHandler.post { migration.onMigrated(preferences) }
            }.start()
        }
    }
}
