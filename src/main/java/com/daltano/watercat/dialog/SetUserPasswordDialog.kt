/*
 * Lets the signed-in user add an email/password login to their account by linking a password
 * credential. The custom view reuses the change-password layout with the old-password field
 * hidden. Two text watchers check the length and the match and switch the positive button on or
 * off. Typed values are copied into the fragment's arguments so setupInputs can restore them when
 * the dialog is rebuilt. On confirm, the credential is linked through FirebaseAuth. On success, a
 * hash of the password is stored and either the LoginActivity is finished or the settings entries
 * are swapped.
 */
package com.daltano.watercat.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.util2.unlockOrientation
import com.daltano.watercat.settings.SettingsFragment
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.util.NetworkUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import org.koin.android.ext.android.inject

class SetUserPasswordDialog : DialogFragment() {

  private val auth: FirebaseAuth by inject()
  private lateinit var dialog: MaterialDialog
  private lateinit var positiveButton: View

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val d = MaterialDialog(context!!)
    // The button callbacks dismiss the dialog themselves
    d.noAutoDismiss()
    // With auto-dismiss off and cancel disabled, the dialog closes only through the two button
    // callbacks.
    d.cancelable(false)
    d.title(text = auth.currentUser?.email)
    d.negativeButton {
      // Cancelling from the login screen also closes that activity, not just the dialog.
      if (activity is LoginActivity)
        activity!!.finish()
      it.dismiss()
    }
    d.positiveButton {
      // This returns with both buttons still enabled, so the user can retry once the network is
      // back.
      if (!NetworkUtils.isConnected(context!!)) {
        Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show()
        return@positiveButton
      }
      val activity = activity!!
      activity.lockCurrentOrientation()
      applyButtonsEnabled(false)
      // This requires a signed-in user whose email is used for the new credential.
      val user = auth.currentUser!!
      val inputPassword = it.getCustomView().findViewById<TextInputEditText>(R.id.inputPassword)
      val password = inputPassword.text.toString()
      val pref = PreferenceManager.getDefaultSharedPreferences(activity)
      val credential = EmailAuthProvider.getCredential(user.email.toString(),
          password
      )
      // Both failure branches turn the buttons back on for a retry. On success they stay off until
      // the dialog is dismissed.
      user.linkWithCredential(credential).addOnCompleteListener { task ->
        if (task.isSuccessful && task.result != null) {
          if (task.result!!.user != null) {
            Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show()
            // A hash is stored under "password", not the typed text.
            pref.edit().putString("password", PrefsHelper.hashPassword(password)).apply()
            task.result!!.user!!.reload().addOnCompleteListener { update ->
              if (update.isSuccessful) {
                if (activity is LoginActivity)
                  activity.finish()
                else
                  with(activity.supportFragmentManager.findFragmentByTag("SettingsActivity") as? SettingsFragment) {
                    this?.findPreference("setLoginPassword")?.setVisible(false)
                    this?.findPreference("changePassword")?.setVisible(true)
                  }
              }
            }
            // The dismiss runs right after the reload starts, without waiting for its result.
            it.dismiss()
          } else {
            Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show()
            applyButtonsEnabled(true)
          }
        } else {
          Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show()
          applyButtonsEnabled(true)
        }
        activity.unlockOrientation()
      }
    }
    d.customView(R.layout.dialog_change_password, scrollable = true, noVerticalPadding = true)
    dialog = d
    positiveButton = d.getActionButton(WhichButton.POSITIVE)
    // This must run after dialog and positiveButton are assigned, because the watchers' validation
    // reads both.
    setupInputs(dialog.getCustomView())
    return dialog
  }

  private fun setupInputs(view: View) {
    val inputOldPassword = view.findViewById<TextInputEditText>(R.id.inputOldPassword)
    inputOldPassword.visibility = View.GONE
    view.findViewById<TextView>(R.id.summary).setText(R.string.set_password_for_account)
    view.findViewById<TextInputEditText>(R.id.inputPassword).addTextChangedListener(object :
        TextWatcher
    {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        val password = sequence?.toString() ?: ""
        // Mirroring the text into arguments lets it survive recreation of the fragment.
        arguments!!.putString("password", password)
        // For example, a 7-character password shows the minimum-length error, while 8 characters
        // clear it.
        view.findViewById<TextInputLayout>(R.id.til_password).error = if (password.length < 8)
          getString(R.string.min_length_, 8)
        else
          null
        // The confirmation is rechecked because editing the password can break a match, or create
        // one.
        validateConfirmPassword(arguments!!.getString("confirm_password")!!)
        validateInputs()
      }

      override fun afterTextChanged(s: Editable?) {}
    })
    view.findViewById<TextInputEditText>(R.id.inputConfirmPassword).addTextChangedListener(object :
        TextWatcher
    {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        val confirmPassword = sequence?.toString() ?: ""
        validateConfirmPassword(confirmPassword)
      }

      override fun afterTextChanged(s: Editable?) {}
    })
    // The restored values reach the watchers, so validation reflects the restored state.
    view.findViewById<TextInputEditText>(R.id.inputPassword)
        .setText(arguments!!.getString("password"))
    view.findViewById<TextInputEditText>(R.id.inputConfirmPassword)
        .setText(arguments!!.getString("confirm_password"))
  }

  /**
   * This saves the confirmation for restoring later and compares it with the password field's
   * current text. For example, "abc" against "abcd" sets the mismatch error.
   */
  private fun validateConfirmPassword(confirmPassword: String) {
    arguments!!.putString("confirm_password", confirmPassword)
    val view = dialog.getCustomView()
    view.findViewById<TextInputLayout>(R.id.til_confirmPassword).error =
        if (confirmPassword != view.findViewById<TextInputEditText>(R.id.inputPassword).text.toString()
        )
          getString(R.string.pass_not_match)
        else
          null
    validateInputs()
  }

  private fun applyButtonsEnabled(enabled: Boolean) {
    positiveButton.isEnabled = enabled
    dialog.getActionButton(WhichButton.NEGATIVE).isEnabled = enabled
  }

  private fun validateInputs() {
    // The positive button is enabled only when neither field shows an error.
    positiveButton.isEnabled =
        (dialog.getCustomView().findViewById<TextInputLayout>(R.id.til_password).error == null &&
            dialog.getCustomView().findViewById<TextInputLayout>(R.id.til_confirmPassword).error == null)
  }

  companion object {

    fun show(activity: FragmentActivity) {
      val previous = activity.supportFragmentManager.findFragmentByTag("SetUserPassword")
      // Any earlier instance under the same tag is dismissed and removed, so only one is shown.
      if (previous is DialogFragment) {
        previous.dismiss()
        activity.supportFragmentManager.beginTransaction().run {
          remove(previous)
          commit()
        }
      }
      val dialog = SetUserPasswordDialog()
      // Both keys start as empty strings because the watchers read "confirm_password" with a
      // non-null assertion.
      dialog.arguments = Bundle().apply {
        putString("password", "")
        putString("confirm_password", "")
      }
      dialog.show(activity.supportFragmentManager, "SetUserPassword")
    }
  }
}
