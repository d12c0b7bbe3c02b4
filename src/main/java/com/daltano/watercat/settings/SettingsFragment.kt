/*
 * Builds the settings screen, or the sub-screen named by the "screenKey" argument, and wires
 * preference clicks to pickers, dialogs and account actions. Directory summaries show the stored
 * paths. onSharedPreferenceChanged keeps them current and also reschedules or cancels the quota
 * refill alarm. The notification sound picker returns through onActivityResult under
 * RC_NOTIFICATION_SOUND.
 */
package com.daltano.watercat.settings

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.input.input
import com.daltano.materialpreference.PreferenceManager
import com.daltano.materialpreference.PreferenceFragment
import com.daltano.watercat.R
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.dialog.ChangePasswordDialog
import com.daltano.watercat.dialog.PasswordResetDialogFragment
import com.daltano.watercat.dialog.SetUserPasswordDialog
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.receiver.AppReceiver
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.android.inject

class SettingsFragment : PreferenceFragment() {

    private val auth: FirebaseAuth by inject()
    private val settings: AppSettings by inject()

    val screenTitle: CharSequence? get() = preferenceScreen.getTitle()

    /**
     * Assumes the host is SettingsActivity. The update check, verification email and sign-out
     * handlers depend on it.
     */
    private val settingsActivity get() = activity as SettingsActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPreferencesFromResource(R.xml.settings, arguments?.getString("screenKey"))
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Each directory row shows its stored path as its summary and opens the directory picker
        // for its own key. Rows absent from this screen are skipped.
        for (key in DIRECTORY_KEYS) findPreference(key)?.run {
            setSummary(preferences.getString(key, null))
            onClick = { StorageSettings.pickDirectory(requireActivity(), key) }
        }
        findPreference("quotaLimit")?.onClick = {
            MaterialDialog(requireContext()).show {
                title(R.string.pref_quota_limit)
                input(inputType = InputType.TYPE_CLASS_NUMBER) { _, text ->
                    text.toString().toLongOrNull()?.let {
                        // The input is multiplied by 1,000,000. For example, 5 stores 5,000,000
                        // under both keys, so the current quota starts equal to the limit. Text
                        // that is not a number saves nothing.
                        preferences.edit().putLong("quotaLimit", it * 1_000_000).putLong("currentQuota", it * 1_000_000).apply()
                    }
                }
                positiveButton(android.R.string.ok)
            }
        }
        findPreference("blockedSites")?.onClick = { DialogURLBlocker().show(requireActivity()) }
        // The current sound is passed to the picker as its preselected entry.
        findPreference("notificationSoundUri")?.onClick = {
            startActivityForResult(
                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(settings.getNotificationSoundUri())),
                RC_NOTIFICATION_SOUND
            )
        }
        findPreference("checkUpdate")?.onClick = { settingsActivity.updateManager.checkForUpdates() }
        // Only signed-out users are sent to login. For a signed-in user this click does nothing.
        findPreference("account")?.onClick = {
            if (auth.currentUser == null) startActivity(Intent(activity, LoginActivity::class.java))
        }
        findPreference("resendVerificationLink")?.onClick = { settingsActivity.sendVerificationEmail() }
        findPreference("setLoginPassword")?.onClick = { SetUserPasswordDialog.show(requireActivity()) }
        findPreference("changePassword")?.onClick = { ChangePasswordDialog.show(requireActivity()) }
        findPreference("forgotPassword")?.onClick = { PasswordResetDialogFragment.show(requireActivity()) }
        // Signs out of Google if that client exists, then out of Firebase, then clears the stored
        // account data.
        findPreference("logout")?.onClick = {
            settingsActivity.googleSignInClient?.signOut()
            auth.signOut()
            PrefsHelper.clearAccount(preferences)
        }
        findPreference("deleteAccount")?.onClick = {
            startActivity(Intent(activity, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_DELETE_ACCOUNT, true))
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)
        // Keeps each directory summary in step with its key, including values written by the
        // picker.
        if (key in DIRECTORY_KEYS) findPreference(key!!)?.setSummary(sharedPreferences.getString(key, null))
        if (key == "quotaResetPeriod" || key == "quotaLimit") {
            // Request code 0 and this receiver match PrefsHelper's cancel; the extra is the amount refilled.
            val intent = Intent(requireContext(), AppReceiver::class.java).putExtra("quotaLimit", sharedPreferences.getLong("quotaLimit", 0))
            val pendingIntent = PendingIntent.getBroadcast(requireContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Any period not in the map, including the default "disable", cancels the alarm. For
            // example, "weekly" first fires 7 days from now and then repeats every 7 days.
            val period = QUOTA_RESET_PERIODS[sharedPreferences.getString("quotaResetPeriod", "disable")]
            if (period == null) alarmManager.cancel(pendingIntent)
            else alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, pendingIntent)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_NOTIFICATION_SOUND && resultCode == Activity.RESULT_OK) {
            // When no uri is picked, an empty string is saved instead.
            val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putString("notificationSoundUri", uri?.toString() ?: "").apply()
        }
    }

    companion object {
        private val DIRECTORY_KEYS = arrayOf("saveDir", "tempDir", "privateBoxDir")
        private const val RC_NOTIFICATION_SOUND = 5
        /**
         * Intervals are in milliseconds. A key missing from this map means no alarm.
         */
        private val QUOTA_RESET_PERIODS = mapOf("daily" to AlarmManager.INTERVAL_DAY, "weekly" to 7 * AlarmManager.INTERVAL_DAY)

        /**
         * The screen key goes into the fragment's arguments, so onCreate reads it again after
         * recreation.
         */
        fun newInstance(screenKey: String?) = SettingsFragment().apply {
            arguments = Bundle().apply { putString("screenKey", screenKey) }
        }
    }
}
