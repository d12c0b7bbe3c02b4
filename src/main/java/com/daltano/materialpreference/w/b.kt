package com.daltano.materialpreference.w

import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.daltano.materialpreference.w.a as MigrationPlan

/**
 * A preference migration: `a(plan, oldVersion)` migrates from the stored version,
 * `b(plan, oldOsVersion)` runs when the OS version changed since the last run, and
 * `a(preferences)` is called on the main thread when done.
 */
interface b {

    fun a(plan: MigrationPlan, oldVersion: Int)

    fun b(plan: MigrationPlan, oldOsVersion: Int)

    fun a(preferences: SharedPreferences)

    companion object {

        /**
         * Runs the migration on a background thread, then stores [newVersion] under [versionKey]
         * and the OS version under "<versionKey>.os".
         */
        fun a(migration: b, preferences: SharedPreferences, newVersion: Int, versionKey: String) {
            val mainHandler = Handler(Looper.getMainLooper())
            Thread {
                val plan = MigrationPlan(preferences)
                val oldVersion = preferences.getInt(versionKey, 0)
                if (oldVersion < newVersion) migration.a(plan, oldVersion)
                val osKey = "$versionKey.os"
                val oldOsVersion = preferences.getInt(osKey, Build.VERSION.SDK_INT)
                if (oldOsVersion != Build.VERSION.SDK_INT) migration.b(plan, oldOsVersion)
                preferences.edit().putInt(versionKey, newVersion).putInt(osKey, Build.VERSION.SDK_INT).apply()
                mainHandler.post { migration.a(preferences) }
            }.start()
        }
    }
}
