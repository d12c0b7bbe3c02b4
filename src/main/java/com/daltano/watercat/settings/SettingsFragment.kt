package com.daltano.watercat.settings

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import com.daltano.materialpreference.PreferenceManager
import com.daltano.materialpreference.d_2
import com.daltano.watercat.R
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.dialog.ChangePasswordDialog
import com.daltano.watercat.dialog.PasswordResetDialogFragment
import com.daltano.watercat.dialog.SetUserPasswordDialog
import com.daltano.watercat.preferences.PrefsHelper
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.android.inject

class SettingsFragment : d_2() {

    private val auth: FirebaseAuth by inject()
    private val settings: AppSettings by inject()

    val screenTitle: CharSequence? get() = preferenceScreen.G()

    private val settingsActivity get() = activity as SettingsActivity

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setPreferencesFromResource(R.xml.settings, arguments?.getString("screenKey"))
        val preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        for (key in DIRECTORY_KEYS) a(key)?.run {
            a(preferences.getString(key, null))
            onClick = { StorageSettings.pickDirectory(requireActivity(), key) }
        }
        a("blockedSites")?.onClick = { DialogURLBlocker().show11(requireActivity()) }
        a("notificationSoundUri")?.onClick = {
            startActivityForResult(
                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(settings.getNotificationSoundUri())),
                RC_NOTIFICATION_SOUND
            )
        }
        a("checkUpdate")?.onClick = { settingsActivity.updateManager.checkForUpdates() }
        a("account")?.onClick = {
            if (auth.currentUser == null) startActivity(Intent(activity, LoginActivity::class.java))
        }
        a("resendVerificationLink")?.onClick = { settingsActivity.sendVerificationEmail() }
        a("setLoginPassword")?.onClick = { SetUserPasswordDialog.show(requireActivity()) }
        a("changePassword")?.onClick = { ChangePasswordDialog.show(requireActivity()) }
        a("forgotPassword")?.onClick = { PasswordResetDialogFragment.show(requireActivity()) }
        a("logout")?.onClick = {
            settingsActivity.googleSignInClient?.signOut()
            auth.signOut()
            PrefsHelper.clearAccount(preferences)
        }
        a("deleteAccount")?.onClick = {
            startActivity(Intent(activity, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_DELETE_ACCOUNT, true))
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        super.onSharedPreferenceChanged(sharedPreferences, key)
        if (key in DIRECTORY_KEYS) a(key!!)?.a(sharedPreferences.getString(key, null))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_NOTIFICATION_SOUND && resultCode == Activity.RESULT_OK) {
            val uri = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putString("notificationSoundUri", uri?.toString() ?: "").apply()
        }
    }

    companion object {
        private val DIRECTORY_KEYS = arrayOf("saveDir", "tempDir", "privateBoxDir")
        private const val RC_NOTIFICATION_SOUND = 5

        fun newInstance(screenKey: String?) = SettingsFragment().apply {
            arguments = Bundle().apply { putString("screenKey", screenKey) }
        }
    }
}
