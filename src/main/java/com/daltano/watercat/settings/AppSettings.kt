/*
 * Exposes the app's stored preferences as typed read-only values, each tied to one key in the
 * default SharedPreferences with a fallback used when the key is absent. Every property re-reads
 * the store on each access, so a value written elsewhere is seen on the next read. The companion's
 * resetToDefaults writes a fixed set of keys back, and its literals must match the getters'
 * fallbacks for a reset to behave like a fresh install.
 */
package com.daltano.watercat.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.daltano.materialpreference.PreferenceManager

class AppSettings(context: Context) {

    /**
     * Public, and no getter caches, so any edit made through this instance shows up in the getters
     * on their next access.
     */
    val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    val batteryLevelLimit get() = preferences.getInt("batteryLevelLimit", 15)

    val isKeepScreenOn get() = preferences.getBoolean("keepScreenOn", false)

    /**
     * Null when no directory has been stored, so callers must handle the unset case; tempDir and
     * saveDir follow the same rule.
     */
    val privateBoxDir get() = preferences.getString("privateBoxDir", null)

    /**
     * getString is declared to return a nullable String, so the elvis repeats the default to give
     * callers a non-null value.
     */
    val privateFileExtension get() = preferences.getString("privateFileExtension", "wdm") ?: "wdm"

    val isHideFilename get() = preferences.getBoolean("hideFilename", true)

    val isHideWithNomedia get() = preferences.getBoolean("hideWithNomedia", true)

    val isAutoShutdownOnAllCompleted
        get() = preferences.getBoolean(
            "autoShutdownOnAllCompleted",
            true
        )

    /**
     * The fallback set is repeated after the elvis only to make the type non-null. The set
     * returned by getStringSet must not be modified by callers.
     */
    val visibleHomeSlidingMenus: Set<String> get() = preferences.getStringSet("visibleHomeSlidingMenus", setOf("privateBox", "fileJoiner", "taskFromFile", "hashChecker")) ?: setOf("privateBox", "fileJoiner", "taskFromFile", "hashChecker")

    val isEnableQuota get() = preferences.getBoolean("enableQuota", false)

    val isCategorizeSaveDir get() = preferences.getBoolean("categorizeSaveDir", false)

    val isAutoDownloadFromBrowser get() = preferences.getBoolean("autoDownloadFromBrowser", false)

    val maxThread get() = preferences.getInt("maxThread", 8)

    val isLimitBattery get() = preferences.getBoolean("limitBattery", false)

    val isTurnOffNetworkOnScheduleCompleted get() = preferences.getBoolean("turnOffNetworkOnScheduleCompleted", false)

    val isWifiOnly get() = preferences.getBoolean("wifiOnly", false)

    val isUseAvailableNetwork get() = preferences.getBoolean("useAvailableNetwork", true)

    val isRestartScheduleAfterBoot get() = preferences.getBoolean("restartScheduleAfterBoot", true)

    val tempDir get() = preferences.getString("tempDir", null)

    val saveDir get() = preferences.getString("saveDir", null)

    val notifyOnCompleted get() = preferences.getStringSet("notifyOnCompleted", setOf("snackbar", "notification")) ?: setOf("snackbar", "notification")

    val isAutoOpenFileOnComplete get() = preferences.getBoolean("autoOpenFileOnComplete", false)

    val searchEngine get() = preferences.getString("searchEngine", "https://www.google.com/") ?: "https://www.google.com/"

    val isAutoOpenItemDetailsOnAdded get() = preferences.getBoolean("autoOpenItemDetailsOnAdded", false)

    val isProtectWebBrowser get() = preferences.getBoolean("protectWebBrowser", false)

    val isEnableFingerprintWebBrowser get() = preferences.getBoolean("enableFingerprintWebBrowser", false)

    val isEnableFingerprintPrivateBox get() = preferences.getBoolean("enableFingerprintPrivateBox", false)

    /**
     * These are functions rather than properties, but like the getters they read the store on
     * every call. With nothing stored, the limit is 0.
     */
    fun isAutoTerminateEnabled() = preferences.getBoolean("autoTerminate", false)

    fun autoTerminateTaskLimit() = preferences.getInt("autoTerminateTaskLimit", 0)

    fun getNotificationSoundUri(): String = preferences.getString("notificationSoundUri", "content://settings/system/notification_sound") ?: "content://settings/system/notification_sound"

    companion object {

        @SuppressLint("CommitPrefEdits")
        fun resetToDefaults(context: Context) {
            // All defaults go into one editor and are saved with apply(), which updates memory at
            // once and writes to disk asynchronously. Keys not listed here, such as saveDir,
            // tempDir, privateBoxDir and the fingerprint and autoTerminate keys, keep their
            // current values. Some keys written here, like darkMode and scheduleWifiSSID, have no
            // getter in this class.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("enableQuota", false)
                .putString("quotaResetPeriod", "disable")
                .putBoolean("categorizeSaveDir", false)
                .putBoolean("limitBattery", false)
                .putInt("batteryLevelLimit", 15)
                .putBoolean("autoOpenFileOnComplete", false)
                .putBoolean("autoDownloadFromBrowser", false)
                .putInt("maxThread", 8)
                .putBoolean("wifiOnly", false)
                .putBoolean("turnOffNetworkOnScheduleCompleted", false)
                .putBoolean("useAvailableNetwork", true)
                .putString("scheduleWifiSSID", "Unspecified")
                .putBoolean("restartScheduleAfterBoot", true)
                .putString("privateFileExtension", "wdm")
                .putBoolean("hideFilename", true)
                .putBoolean("hideWithNomedia", true)
                .putString("searchEngine", "https://www.google.com/")
                .putBoolean("loadWebImage", true)
                .putBoolean("enableJavascript", true)
                .putBoolean("enableCache", true)
                .putString("darkMode", "disable")
                .putBoolean("keepScreenOn", false)
                .putBoolean("autoShutdownOnAllCompleted", true)
                .putStringSet("visibleHomeSlidingMenus", mutableSetOf("privateBox", "fileJoiner", "taskFromFile", "hashChecker"))
                .putStringSet("notifyOnCompleted", mutableSetOf("snackbar", "notification"))
                .putString("notificationSoundUri", "content://settings/system/notification_sound")
                .apply()
        }

    }

}
