/*
 * Shows a dialog in which a signed-in user enters the old password, a new password and its
 * confirmation, with live checks that enable the submit button only when the entries are valid. On
 * submit it rejects an unchanged password or a missing network, re-authenticates with the account
 * email and old password, then updates the password in FirebaseAuth and saves a hash of it in the
 * default shared preferences. All three field values are mirrored into the fragment arguments,
 * which survive fragment recreation, so `setupInputs` can refill the fields. While the requests
 * run, the buttons are disabled and the screen orientation is locked.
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
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.util2.unlockOrientation
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.util.NetworkUtils
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import androidx.fragment.app.FragmentActivity
import org.koin.android.ext.android.inject

class ChangePasswordDialog : DialogFragment() {

    companion object Launcher {

        /**
         * Any fragment already under the same tag is dismissed and removed first, so a single copy
         * is shown. The new one is seeded with empty strings because later code reads these keys
         * with `!!`.
         */
        fun show(context: FragmentActivity) {
            context.supportFragmentManager.findFragmentByTag("ChangeUserPassword")?.let {
                if (it is DialogFragment) {
                    it.dismiss()
                    with(context.supportFragmentManager.beginTransaction()) {
                        remove(it)
                        commit()
                    }
                }
            }

            val dialog = ChangePasswordDialog()
            dialog.arguments = Bundle().apply {
                putString("password", "")
                putString("confirm_password", "")
                putString("oldPassword", "")
            }
            dialog.show(context.supportFragmentManager, "ChangeUserPassword")
        }
    }

    /**
     * Assigned in `onCreateDialog` before `setupInputs` runs, since the text watchers read it.
     */
    private lateinit var dialog: MaterialDialog
    private var positiveButton: View? = null

    /**
     * Requires `onCreateDialog` to have run, or `positiveButton!!` throws.
     */
    private fun setButtonsEnabled(enabled: Boolean) {
        positiveButton!!.isEnabled = enabled
        dialog.getActionButton(WhichButton.NEGATIVE).isEnabled = enabled
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = MaterialDialog(context!!).apply {
            // With auto-dismiss off, a failed check leaves the dialog open. It closes only through
            // the negative button or after a successful update.
            noAutoDismiss()
            cancelable(false)
            title(R.string.change_pass)
            negativeButton { it.dismiss() }
            positiveButton(R.string.change) {
                val newPass = it.getCustomView().findViewById<TextInputEditText>(ViewIds.inputPassword).text.toString()
                val oldPass = it.getCustomView().findViewById<TextInputEditText>(ViewIds.inputOldPassword).text.toString()
                // For example, old "abcdefgh" and new "abcdefgh" shows a toast and returns before
                // any network call.
                if (newPass == oldPass) {
                    Toast.makeText(this@ChangePasswordDialog.context, R.string.old_pass_equals_new_pass, Toast.LENGTH_SHORT).show()
                    return@positiveButton
                }

                if (!NetworkUtils.isConnected(this@ChangePasswordDialog.context!!)) {
                    Toast.makeText(this@ChangePasswordDialog.context, R.string.no_network, Toast.LENGTH_SHORT).show()
                    return@positiveButton
                }

                val currentActivity = activity!!
                // The orientation stays locked until the re-authentication listener finishes.
                currentActivity.lockCurrentOrientation()
                setButtonsEnabled(false)

                // Assumes a signed-in user; `!!` throws if there is none.
                val user = auth.currentUser!!
                val preferences = PreferenceManager.getDefaultSharedPreferences(this@ChangePasswordDialog.context!!)
                // The credential uses `user.email.toString()`, so a null email becomes the text
                // "null" and re-authentication then fails.
                user.reauthenticate(
                    EmailAuthProvider.getCredential(user.email.toString(), oldPass)
                ).addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // The update is only attempted after re-authentication succeeds. Its
                        // result arrives later than the `unlockOrientation` call below, which runs
                        // as soon as the update is started.
                        auth.currentUser?.updatePassword(newPass)?.addOnCompleteListener { updateTask ->
                            Toast.makeText(
                                currentActivity,
                                if (updateTask.isSuccessful) R.string.pass_changed else R.string.pass_change_failed,
                                Toast.LENGTH_SHORT
                            ).show()

                            if (updateTask.isSuccessful) {
                                // Only the hash of the new password is stored, under the key
                                // "password".
                                val password: String = PrefsHelper.hashPassword(newPass)
                                preferences.edit().putString("password", password).apply()

                                it.dismiss()
                            } else
                                setButtonsEnabled(true)
                        }

                    } else {
                        Toast.makeText(currentActivity, R.string.wrong_pass, Toast.LENGTH_SHORT).show()
                        // A failed re-authentication is reported as a wrong password, whatever the
                        // cause.
                        setButtonsEnabled(true)
                    }
                    currentActivity.unlockOrientation()
                }
            }
            customView(
                R.layout.dialog_change_password,
                noVerticalPadding = true, scrollable = true
            )
        }
        this.dialog = dialog
        positiveButton = dialog.getActionButton(WhichButton.POSITIVE)
        // Runs only after `dialog` and `positiveButton` are set, because the watchers and
        // `setText` calls in `setupInputs` use both.
        setupInputs(dialog.getCustomView())

        return dialog
    }

    private fun setupInputs(view: View) {
        view.findViewById<TextView>(ViewIds.summary).visibility = View.GONE

        view.findViewById<TextInputEditText>(ViewIds.inputPassword)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val password = s?.toString() ?: ""
                    // Arguments act as the store for typed text, so the restore step can refill
                    // the fields.
                    arguments!!.putString("password", password)

                    // Validate entered password
                    view.findViewById<TextInputLayout>(ViewIds.til_password).error = if (password.length < 8)
                        // For example, "abc1234" (7 characters) sets this error, while "abc12345"
                        // clears it.
                        getString(R.string.min_length_, 8)
                    else
                        null
                    // A match depends on both fields, so changing the new password re-checks the
                    // stored confirmation.
                    onConfirmPasswordChanged(arguments!!.getString("confirm_password")!!)
                    updateSubmitButton()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {}
            })

        view.findViewById<TextInputEditText>(ViewIds.inputConfirmPassword)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    onConfirmPasswordChanged(s?.toString() ?: "")
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })

        view.findViewById<TextInputEditText>(ViewIds.inputOldPassword)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    arguments!!.putString("oldPassword", s?.toString() ?: "")
                    updateSubmitButton()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })

        // Restore saved input to fields
        view.findViewById<TextInputEditText>(ViewIds.inputPassword)
            .setText(arguments!!.getString("password"))
        // Restoring the new password first re-runs the match check with the stored confirmation.
        // Restoring the confirmation then runs the check again against the restored password.
        view.findViewById<TextInputEditText>(ViewIds.inputConfirmPassword)
            .setText(arguments!!.getString("confirm_password"))
        view.findViewById<TextInputEditText>(ViewIds.inputOldPassword)
            .setText(arguments!!.getString("oldPassword"))
    }

    /**
     * Saves the value and compares it with the current text of the new-password field. For
     * example, "abcdefgh" against "abcdefg" sets "pass_not_match".
     */
    private fun onConfirmPasswordChanged(confirmPassword: String) {
        arguments!!.putString("confirm_password", confirmPassword)

        // Validate entered confirm password
        dialog.getCustomView().findViewById<TextInputLayout>(ViewIds.til_confirmPassword).error =
            if (confirmPassword != dialog.getCustomView().findViewById<TextInputEditText>(ViewIds.inputPassword).text.toString())
                getString(R.string.pass_not_match)
            else
                null
        updateSubmitButton()
    }

    /**
     * Resolved lazily through Koin the first time the submit handler uses it.
     */
    private val auth: FirebaseAuth by inject()

    /**
     * Enables submit only when neither layout shows an error and the old password is not empty.
     * For example, a matching 8-character new password with an empty old password leaves the
     * button disabled.
     */
    private fun updateSubmitButton() {
        val view = dialog.getCustomView()
        // Skipped while the button is null, which is the case before `onCreateDialog` assigns it.
        positiveButton?.run {
            isEnabled = view.findViewById<TextInputLayout>(ViewIds.til_password).error == null
                    && view.findViewById<TextInputLayout>(ViewIds.til_confirmPassword).error == null
                    && view.findViewById<TextInputEditText>(ViewIds.inputOldPassword).text.toString().isNotEmpty()
        }
    }
}
