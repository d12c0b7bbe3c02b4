/*
 * Shows a dialog that either registers a password for a signed-in Firebase user who has none, or
 * asks a user who has one to confirm it. It reports success to the host through PasswordCallback.
 * The companion show() replaces any earlier instance and seeds the arguments Bundle, which then
 * holds the typed text, so input survives recreation. onAttach binds the callback, and
 * onCreateDialog picks a branch by hasPasswordProvider. Registration links an email credential;
 * confirmation checks a salted local digest first, falls back to online reauthentication, and
 * stores a fresh digest on success.
 */
package com.daltano.watercat.dialog

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.util2.hasPasswordProvider
import com.daltano.watercat.util2.isAlive
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.util2.unlockOrientation
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ViewUtils
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoin

class DialogInputPassword : androidx.fragment.app.DialogFragment() {

    companion object {

        /**
         * Any dialog already under the tag dlg_input_pass is dismissed and removed before a new
         * one is shown, so two instances never stack.
         */
        fun show(
            context: androidx.fragment.app.FragmentActivity,
            callbackTag: String,
            title: String,
            description: String
        ) {
            context.supportFragmentManager.findFragmentByTag("dlg_input_pass")?.apply {
                (this as androidx.fragment.app.DialogFragment).dismiss()
                context.supportFragmentManager.beginTransaction().remove(this).commit()
            }
            DialogInputPassword().apply {
                arguments = Bundle().apply {
                    // callbackTag is handed back unchanged to onPasswordConfirmed, so the host can
                    // tell which request was confirmed.
                    putString("DialogInputPassword.key", callbackTag)
                    putString("title", title)
                    putString("desc", description)
                    // Both password keys start as empty strings because later reads of
                    // confirm_password use !! and would throw on a missing key.
                    putString("password", "")
                    putString("confirm_password", "")
                }
            }.show(context.supportFragmentManager, "dlg_input_pass")
        }
    }

    /**
     * Assigned only in the registration branch; updateButtonState and onConfirmPasswordChanged
     * dereference it, so they may run only there and only after assignment.
     */
    private var materialDialog: MaterialDialog? = null
    private var callback: PasswordCallback? = null
    /**
     * Resolved from Koin on first use, without synchronization.
     */
    private val firebaseAuth by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<FirebaseAuth>() }

    private var positiveButton: View? = null
    /**
     * Saved by StateSaver in onSaveInstanceState and restored at the start of onCreateDialog, so
     * the count of wrong local attempts carries across recreation.
     */
    @State var wrongPasswordCount = 0

    /**
     * Register is enabled only when neither field shows an error; a five-character password, or a
     * mismatched confirmation, disables it.
     */
    private fun updateButtonState() {
        val view = materialDialog!!.getCustomView()
        positiveButton!!.isEnabled = view.findViewById<TextInputLayout>(R.id.til_password)!!.error == null
                && view.findViewById<TextInputLayout>(R.id.til_confirmPassword)!!.error == null
    }

    /**
     * Listeners are attached before the fields are filled from arguments, so the setText calls
     * below fire them and validate restored values immediately.
     */
    private fun View.initViews() {
        findViewById<TextInputEditText>(R.id.inputPassword).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // A password change also revalidates the confirmation, since a match depends on both
            // fields. For example, "12345" gets the minimum-length error and "123456" clears it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val password = s?.toString() ?: ""
                arguments!!.putString("password", password)
                findViewById<TextInputLayout>(R.id.til_password)!!.error =
                    if (password.length < 6) getString(R.string.pass_min_length) else null
                // The stored confirmation equals what the confirm field holds, so it is rechecked
                // against the new password without reading that view.
                onConfirmPasswordChanged(arguments!!.getString("confirm_password")!!)
                updateButtonState()
            }
        })

        findViewById<TextInputEditText>(R.id.inputConfirmPassword).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // This watcher does not write to arguments itself; onConfirmPasswordChanged stores the
            // value.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val confirmPassword = s?.toString() ?: ""
                onConfirmPasswordChanged(confirmPassword)
            }
        })

        findViewById<TextView>(R.id.summary)!!.text = arguments!!.getString("desc")

        // On a fresh dialog this sets an empty password, which triggers the length error and
        // leaves Register disabled until six characters are typed.
        findViewById<TextInputLayout>(R.id.til_password)!!.editText!!
            .setText(arguments!!.getString("password"))

        findViewById<TextInputLayout>(R.id.til_confirmPassword)!!.editText!!
            .setText(arguments!!.getString("confirm_password"))
    }

    /**
     * Stores the confirmation, compares it with the live password field and refreshes the button.
     * For example, "secret1" against "secret" sets the mismatch error and disables Register.
     */
    private fun onConfirmPasswordChanged(confirmPassword: String) {
        arguments!!.putString("confirm_password", confirmPassword)
        val view = materialDialog!!.getCustomView()
        view.findViewById<TextInputLayout>(R.id.til_confirmPassword)!!.error =
            if (confirmPassword == view.findViewById<TextInputLayout>(R.id.til_password)!!.editText!!.text.toString()) null
            else getString(R.string.pass_not_match)
        updateButtonState()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Runs before super so the @State fields land in the same Bundle that onCreateDialog
        // restores from.
        StateSaver.saveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Restoring first makes wrongPasswordCount valid before any button can be clicked.
        StateSaver.restoreInstanceState(this, savedInstanceState)
        val context = context!!
        val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        if (!firebaseAuth.currentUser.hasPasswordProvider()) {
            val dialog = MaterialDialog(context).apply {
                // Buttons dismiss the dialog themselves
                noAutoDismiss()
                title(R.string.register_pass)
                negativeButton { it.dismiss() }
                // Without a connection, the click only shows a toast and the dialog stays open for
                // another try.
                positiveButton(R.string.register) {
                    if (!NetworkUtils.isConnected(this@DialogInputPassword.context!!)) {
                        Toast.makeText(this@DialogInputPassword.context, R.string.no_network, Toast.LENGTH_SHORT).show()
                        return@positiveButton
                    }

                    val pass = it.getCustomView().findViewById<TextInputEditText>(R.id.inputPassword)
                        .text.toString()
                    // The password is kept locally as a salted digest
                    val passHash = PrefsHelper.hashPassword(pass)

                    val activity = this@DialogInputPassword.activity!!
                    // Orientation stays locked while the asynchronous link runs and is unlocked in
                    // the completion listener whatever the outcome.
                    activity.lockCurrentOrientation()

                    val loadingDialog = ViewUtils.showLoadingDialog(activity)

                    val user = firebaseAuth.currentUser!!
                    // The user's existing email is paired with the new password, so linking adds
                    // password sign-in to the same account.
                    val cred = EmailAuthProvider.getCredential(user.email.toString(), pass)
                    user.linkWithCredential(cred).addOnCompleteListener { task ->
                        loadingDialog.dismiss()
                        // Success requires a completed task with a non-null result and user. Only
                        // then is the digest saved, the host notified and the dialog closed; on
                        // failure the dialog stays open.
                        if (task.isSuccessful && task.result != null && task.result!!.user != null) {
                            firebaseAuth.currentUser?.reload()
                            prefs.edit {
                                putString("password", passHash)
                            }
                            Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show()
                            callback?.onPasswordConfirmed(arguments!!.getString("DialogInputPassword.key"))
                            it.dismiss()
                        } else {
                            Toast.makeText(activity, R.string.failed, Toast.LENGTH_SHORT).show()
                        }
                        activity.unlockOrientation()
                    }
                }
                // Declared inside apply so that getCustomView below returns the inflated
                // registration layout.
                customView(R.layout.dialog_register_password, scrollable = true, noVerticalPadding = true)
            }
            materialDialog = dialog
            // Captured here so updateButtonState can toggle Register without looking it up again.
            positiveButton = dialog.getActionButton(WhichButton.POSITIVE)
            // Must follow both assignments above, because the setText calls inside initViews
            // trigger watchers that dereference materialDialog and positiveButton.
            materialDialog!!.getCustomView().initViews()
            return dialog
        } else {
            // Here materialDialog stays null, which is why this branch's watcher only stores text
            // and never calls updateButtonState.
            return MaterialDialog(context).apply {
                // Buttons dismiss the dialog themselves
                noAutoDismiss()
                val dlgView = LayoutInflater.from(context).inflate(R.layout.dialog_single_input, null)
                val input = dlgView.findViewById<EditText>(android.R.id.input)
                input.hint = getText(R.string.fui_password_hint)
                input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                // The saved text is restored before the watcher is added, so the restore writes
                // nothing back.
                input.setText(arguments!!.getString("password"))

                input.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {}

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val password = s?.toString() ?: ""
                        arguments!!.putString("password", password)
                    }
                })

                customView(view = dlgView, noVerticalPadding = true)

                title(text = arguments!!.getString("title")!!)
                message(R.string.enter_pass)
                negativeButton(res = null) { it.dismiss() }
                // Reads the password from arguments, which the watcher keeps in step with the
                // field.
                positiveButton(R.string.enter) { d ->

                    val passStr = arguments!!.getString("password") ?: ""

                    val localPassHash = prefs.getString("password", null)

                    // A digest of an older form, without its salt, is checked again online like a missing one.
                    if (localPassHash?.contains(':') == true) {
                        // A salted digest allows a check with no network call; a match notifies
                        // the host and closes the dialog.
                        if (PrefsHelper.passwordMatches(passStr, localPassHash)) {
                            callback?.onPasswordConfirmed(arguments!!.getString("DialogInputPassword.key"))
                            d.dismiss()
                        } else {
                            // Each local mismatch increments the counter: the first shows a toast,
                            // the second offers a re-login, and the third and later show toasts
                            // again, because only the value 2 matches.
                            val activity = this@DialogInputPassword.activity!!

                            // Offer a re-login after the second wrong attempt
                            if (++wrongPasswordCount == 2) {
                                MaterialDialog(activity).apply {
                                    title(R.string.forgot_pass)
                                    message(R.string.forgot_pass_need_relogin)
                                    negativeButton(android.R.string.cancel)
                                    // Logging out signs out of Firebase, clears the stored
                                    // account, signs out of Google when possible, opens
                                    // LoginActivity and closes the password dialog.
                                    positiveButton(text = "Logout") {
                                        firebaseAuth.signOut()
                                        PrefsHelper.clearAccount(prefs)

                                        // Google sign-out is attempted only when Play services
                                        // report SUCCESS.
                                        if (GoogleApiAvailability.getInstance()
                                                .isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
                                            val gso =
                                                GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                                    .requestIdToken(getString(R.string.google_signin_web_client_id))
                                                    .requestEmail()
                                                    .build()
                                            GoogleSignIn.getClient(activity, gso).signOut()
                                        }

                                        startActivity(Intent(activity, LoginActivity::class.java))
                                        d.dismiss()
                                    }
                                    show()
                                }
                            } else {
                                Toast.makeText(activity, R.string.wrong_pass, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        // With no salted digest stored, the password must be non-blank and is
                        // checked online by reauthentication.
                        val activity = this@DialogInputPassword.activity!!
                        if (passStr.isBlank()) {
                            Toast.makeText(activity, "Empty password", Toast.LENGTH_SHORT).show()
                            return@positiveButton
                        }
                        // Offline, the attempt only shows a toast and the dialog stays open.
                        if (!NetworkUtils.isConnected(activity)) Toast.makeText(activity, R.string.no_network, Toast.LENGTH_SHORT).show()
                        else {
                            val waitWindow = ViewUtils.showLoadingDialog(activity)
                            firebaseAuth.currentUser!!.reauthenticate(
                                EmailAuthProvider.getCredential(
                                    firebaseAuth.currentUser!!.email!!,
                                    passStr
                                )
                            ).addOnCompleteListener {
                                waitWindow.dismiss()
                                // Success stores a freshly salted digest, so later confirmations
                                // take the local path. Failure shows a toast only while the
                                // activity is alive.
                                if (it.isSuccessful) {
                                    firebaseAuth.currentUser?.reload()
                                    prefs.edit {
                                        putString("password", PrefsHelper.hashPassword(passStr))
                                    }
                                    callback?.onPasswordConfirmed(arguments!!.getString("DialogInputPassword.key"))
                                    d.dismiss()
                                } else if (activity.isAlive()) {
                                    Toast.makeText(activity, R.string.wrong_pass, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement PasswordCallback; any other context makes this cast
        // throw.
        callback = context as PasswordCallback
    }

    /**
     * keyTag is the callbackTag that show() received, stored as DialogInputPassword.key.
     */
    interface PasswordCallback {
        fun onPasswordConfirmed(keyTag: String?)
    }
}
