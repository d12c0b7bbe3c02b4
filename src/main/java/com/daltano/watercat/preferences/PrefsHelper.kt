/*
 * Holds app-wide preference routines: a full reset of the default preferences, clearing the
 * account, applying the dark-mode choice, and hashing passwords. resetAll reads the old quota
 * limit before it writes anything, cancels any pending quota alarm, and then rewrites the
 * directories, counters and block list. On Android Q and later, a second write on the same editor
 * replaces the three directory paths with paths under the app-specific external files directory.
 * hashPassword and passwordMatches share one "salt:digest" hex format, so a stored value can be
 * checked only by re-hashing it with its own salt.
 */
package com.daltano.watercat.preferences

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.receiver.AppReceiver
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.settings.AppSettings
import org.apache.commons.codec.binary.Hex
import java.security.SecureRandom
import java.util.HashSet
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PrefsHelper {

    fun resetAll(context: Context) {
        val pref = PreferenceManager.getDefaultSharedPreferences(context)
        // This value is read first because the batch below sets quotaLimit to 0.
        val oldQuotaLimit = pref.getLong("quotaLimit", 0)
        val e = pref.edit()
        // The partition set is seeded only when it is missing, so a list the user already has
        // survives the reset.
        if (pref.getStringSet("partitions", null) == null) {
            e.putStringSet("partitions", setOf(StoragePaths.defaultPartition()))
        }
        if (oldQuotaLimit > 0) {
            // Intent matching ignores extras, so the cancel targets the AppReceiver broadcast
            // PendingIntent with request code 0, whatever quota the extra holds.
            val intent = Intent(context, AppReceiver::class.java).putExtra("quotaLimit", oldQuotaLimit)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .cancel(PendingIntent.getBroadcast(context, 0, intent, 0))
        }
        AppSettings.resetToDefaults(context)
        // The network id -1 is stored only below Android Q.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) e.putInt("scheduleWifiSSIDNetID", -1)
        // The interstitial timestamp is set to now, and the quota, directories and blocked-site
        // set are restored in one apply.
        e.putLong("last_shown_interstitial_ad", System.currentTimeMillis())
            .putLong("currentQuota", 0)
            .putString("privateBoxDir", StoragePaths.defaultPrivateBoxDir(context))
            .putLong("quotaLimit", 0)
            .putString("saveDir", StoragePaths.defaultSaveDir())
            .putString("tempDir", StoragePaths.defaultTempDir(context))
            .putStringSet("blockedSites", HashSet()).apply()
        // The same editor is applied again here, so these paths overwrite the defaults written
        // just above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // getExternalFilesDir can return null when shared storage is unavailable, and then !!
            // throws.
            val externalStoragePath: String = context.getExternalFilesDir(null)!!.absolutePath
            e.putString("privateBoxDir", "$externalStoragePath/secret")
                .putString("saveDir", externalStoragePath)
                .putString("tempDir", "$externalStoragePath/temp")
                .apply()
        }
    }

    fun clearAccount(sharedPreferences: SharedPreferences) {
        // Putting null for a string key removes that key.
        sharedPreferences.edit()
            .putString("accountName", null)
            .putString("accountAddress", null)
            .putString("accountGender", null)
            .putLong("accountBirthDate", 0)
            .putString("password", null)
            .putBoolean("protectWebBrowser", false)
            .apply()
        PurchaseHistory.clearPurchases()
    }

    fun applyDarkMode(pref: SharedPreferences) {
        // A missing or unrecognized value selects MODE_NIGHT_NO.
        when (pref.getString("darkMode", null)) {
            "followSystem" ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            "enable" ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            "dayBased" ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME)
            "batteryBased" ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY)
            else ->
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * The account password as the "password" preference keeps it: "salt:digest" in hex, a salted
     * PBKDF2 digest with a new random salt unless [salt] is given.
     */
    fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also { SecureRandom().nextBytes(it) }): String {
        // PBKDF2 runs 10000 iterations and yields 256 bits. With the default 16-byte salt the
        // result is 32 hex chars, a colon and 64 hex chars, 97 chars in all.
        val digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded
        return String(Hex.encodeHex(salt)) + ":" + String(Hex.encodeHex(digest))
    }

    /** Whether [password] gives the [stored] "salt:digest" of [hashPassword]. */
    fun passwordMatches(password: String, stored: String): Boolean =
        hashPassword(password, Hex.decodeHex(stored.substringBefore(':').toCharArray())) == stored

    /**
     * Returns a fixed set of four feature keys.
     */
    fun getFeatureNames(): Set<String> = setOf("privateBox", "fileJoiner", "taskFromFile", "hashChecker")
}
