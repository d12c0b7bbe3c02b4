/*
 * Shows a non-cancelable dialog that asks for an email and sends a Firebase password reset to it.
 * The typed address lives in the fragment arguments under "email", updated on every keystroke, so
 * the click handler reads the latest text and it outlives recreation. The click checks the email
 * format and the network, then locks orientation and disables both buttons while the request runs.
 * Success clears the stored password and web browser protection, can open the account settings
 * screen and dismisses; failure re-enables the buttons, and orientation is unlocked either way.
 */
package com.daltano.watercat.dialog

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.util2.unlockOrientation
import com.daltano.watercat.settings.SettingsActivity
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.isValidEmail
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.android.inject

class PasswordResetDialogFragment : DialogFragment() {

  /**
   * Assigned in onCreateDialog, so setButtonsEnabled is only valid after that.
   */
  private lateinit var dialog: MaterialDialog

  private val auth: FirebaseAuth by inject()

  /**
   * Both buttons are toggled together so neither a second request nor a cancel can happen while
   * one is pending.
   */
  private fun setButtonsEnabled(enabled: Boolean) {
    dialog.getActionButton(WhichButton.POSITIVE).isEnabled = enabled
    dialog.getActionButton(WhichButton.NEGATIVE).isEnabled = enabled
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val layout = LayoutInflater.from(context).inflate(R.layout.dialog_single_input, null)
    with(layout.findViewById<EditText>(android.R.id.input)) {
      setHint(getString(R.string.fui_email_hint))
      inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
      // The first show passes no email argument, so the field starts empty.
      setText(arguments!!.getString("email"))
      addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}

        override fun beforeTextChanged(seq: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(seq: CharSequence?, start: Int, before: Int, count: Int) {
          arguments!!.putString("email", seq?.toString() ?: "")
        }
      })
    }

    dialog = MaterialDialog(context!!).apply {
      // Together these leave the explicit dismiss calls as the only way to close the dialog.
      noAutoDismiss()
      cancelable(false)
      customView(view = layout, noVerticalPadding = true)
      title(R.string.forgot_pass)
      message(R.string.question_reset_password)
      negativeButton(android.R.string.cancel) { it.dismiss() }
      positiveButton it@{ d ->
        if (!arguments!!.getString("email").isValidEmail()) {
          Toast.makeText(this@PasswordResetDialogFragment.context, R.string.not_email, Toast.LENGTH_SHORT).show()
          return@it
        }

        if (!NetworkUtils.isConnected(this@PasswordResetDialogFragment.context!!)) {
          Toast.makeText(this@PasswordResetDialogFragment.context, R.string.no_network, Toast.LENGTH_SHORT).show()
          return@it
        }

        val activity = this@PasswordResetDialogFragment.activity!!
        // Locked so a rotation cannot recreate the activity mid-request; both completion branches
        // unlock it.
        activity.lockCurrentOrientation()

        setButtonsEnabled(false)
        val toast =
            Toast.makeText(activity, "Sending password reset to email...", Toast.LENGTH_SHORT)
        toast.show()

        // Sends the reset email in the app's language.
        auth.useAppLanguage()
        auth.sendPasswordResetEmail(arguments!!.getString("email")!!)
            .addOnCompleteListener(OnCompleteListener {
              toast.cancel()
              if (it.isSuccessful) {
                Toast.makeText(activity, "Check your email's inbox.", Toast.LENGTH_SHORT).show()
                // Only a reset that was sent clears the stored password and turns protectWebBrowser off.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                    .putString("password", null)
                    .putBoolean("protectWebBrowser", false)
                    .apply()
                // The settings screen opens on the account screen before this dialog is dismissed.
                if (arguments!!.getBoolean("redirectToSettings")) {
                  startActivity(
                      Intent(activity, SettingsActivity::class.java)
                          .putExtra("screenKey", "screenAccount")
                  )
                }
                d.dismiss()
              } else {
                Toast.makeText(
                    activity,
                    "Failed to reset password. Try again later.",
                    Toast.LENGTH_SHORT
                ).show()
                setButtonsEnabled(true)
              }
              activity.unlockOrientation()
            })
      }
    }

    return dialog
  }

  companion object {
    /**
     * Any instance under the same tag is dismissed and removed before a new one is shown with the
     * redirect flag.
     */
    fun show(context: FragmentActivity, redirectToSettings: Boolean = false) {
      with(context.supportFragmentManager) {
        val tag = "PasswordResetEmail"
        val fragmentByTag = findFragmentByTag(tag)
        if (fragmentByTag is DialogFragment) {
          fragmentByTag.dismiss()
          beginTransaction().remove(fragmentByTag).commit()
        }

        val bundle = Bundle().apply {
          putBoolean("redirectToSettings", redirectToSettings)
        }
        val dialog = PasswordResetDialogFragment().apply {
          arguments = bundle
        }
        dialog.show(this, tag)
      }
    }
  }
}
