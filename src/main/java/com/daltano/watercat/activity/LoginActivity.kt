/*
 * Signs a user in with email and password or a Google account, or, when opened with
 * EXTRA_DELETE_ACCOUNT, reauthenticates the current user and deletes the account. Both buttons
 * start a Firebase auth task: observeSignIn handles sign-in and reauthenticate handles deletion,
 * and the buttons stay disabled until that task completes. On sign-in, the display name and
 * password hash go into an editor that ProfileSaveListener fills with profile fields and applies
 * after a Firestore read. Deletion consumes stored purchase tokens, deletes the Firebase user,
 * clears the saved account settings and returns RESULT_DELETE_ACCOUNT. The two mode flags survive
 * recreation through StateSaver.
 */
package com.daltano.watercat.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG
import android.widget.Toast.LENGTH_SHORT
import androidx.annotation.StringRes
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.daltano.watercat.R
import com.daltano.watercat.billing.listener.PurchaseListener
import com.daltano.watercat.dialog.PasswordResetDialogFragment
import com.daltano.watercat.dialog.SetUserPasswordDialog
import com.daltano.watercat.util2.hasPasswordProvider
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.util2.openWebsite
import com.daltano.watercat.util2.unlockOrientation
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ViewUtils
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.firestore.FirebaseFirestore
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.activity_login.*
import org.koin.android.ext.android.inject

class LoginActivity : ServiceStartingActivity(), PurchaseListener {

  /**
   * Mode flags are read from the launching intent only on first creation and are otherwise
   * restored by StateSaver, so the activity keeps its mode after a rotation.
   */
  @State var requestDeleteAccount = false
  @State var requestSetPassword = false

  private val auth: FirebaseAuth by inject()

  private val firestore: FirebaseFirestore by inject()

  private val crashlytics: FirebaseCrashlytics by inject()

  /**
   * Non-null while a deletion is running; onBackPressed ignores back presses until onDeleteFailed
   * clears it.
   */
  private var loadingDialog: MaterialDialog? = null
  /**
   * Stays null when Play services are missing; the Google button and the sign-out calls depend on
   * it.
   */
  private var googleSignInClient: GoogleSignInClient? = null

  private fun setupGoogleSignIn() {
    val availability = GoogleApiAvailability.getInstance()
    // Without Play services there is no Google sign-in, so a non-cancelable dialog closes the
    // activity.
    if (availability.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      // Configure Google Sign In
      val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(getString(R.string.google_signin_web_client_id))
        .requestEmail()
        .build()
      googleSignInClient = GoogleSignIn.getClient(this, gso)
    } else {
      MaterialDialog(this).apply {
        cancelable(false)
        message(R.string.warning_google_play_required)
        positiveButton { finish() }
      }.show()
    }
  }

  private fun deleteAccount() {
    // The editor is built now but applied only after the Firebase user is deleted, so a failed
    // deletion leaves local account data as it was. Putting a null string removes that key.
    val editor = settings.preferences
      .edit()
      .putString("accountName", null)
      .putString("accountAddress", null)
      .putString("accountGender", null)
      .putLong("accountBirthDate", 0)
      .putString("password", null)
      .putBoolean("protectWebBrowser", false)

    // A failed read leaves tokens empty, so no consumption is attempted, but the deletion below
    // still goes ahead.
    firestore.collection("users/${auth.currentUser!!.uid}/purchases")
      .get().addOnCompleteListener { task ->
        val tokens = ArrayList<String>()
        task.takeIf { it.isSuccessful }?.result?.documents?.forEach {
          it.getString("token")?.also(tokens::add)
        }
        if (tokens.isNotEmpty()) {
          // Consumption runs on its own billing connection and is not awaited, so deletion of the
          // user starts at once. Each result goes to ConsumeResultLogger.
          val billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build()
          billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() = Unit

            override fun onBillingSetupFinished(result: BillingResult) {
              if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                tokens.forEach {
                  billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(it).build(), ConsumeResultLogger)
                }
              }
            }
          })
        }

        // With no signed-in user nothing is deleted and the activity stays open.
        auth.currentUser?.also { user ->
          user.delete()?.also { task ->
            task.addOnCompleteListener(object : OnCompleteListener<Void> {

              override fun onComplete(task: Task<Void>) {
                if (task.isSuccessful) {
                  // On success the cleared settings are saved, the Google and crash-report
                  // identities are dropped, and the caller receives RESULT_DELETE_ACCOUNT.
                  editor.apply()
                  googleSignInClient?.signOut()
                  crashlytics.setUserId("")
                  Toast.makeText(this@LoginActivity, "Account has been deleted permanently.", LENGTH_LONG).show()
                  setResult(RESULT_DELETE_ACCOUNT)
                  finish()
                } else {
                  onDeleteFailed()
                }
              }
            })
          }
        }

        // Runs as soon as the purchases read completes, while the user deletion may still be
        // pending, whatever its outcome.
        PurchaseHistory.clear()
      }
  }

  /**
   * Restores the screen after a failed reauthentication or deletion: removing the loading dialog
   * also lets back work again, and the orientation locked in reauthenticate is released.
   */
  private fun onDeleteFailed() {
    Toast.makeText(this, "Cannot delete account. Try again later.", LENGTH_SHORT).show()
    loadingDialog?.dismiss()
    loadingDialog = null
    unlockOrientation()
  }

  private fun showLoadingDialog() {
    // Dismissing first keeps only one loading dialog on screen even if this is called twice.
    loadingDialog?.dismiss()
    loadingDialog = ViewUtils.showLoadingDialog(this, R.string.deleting)
  }

  /**
   * The purchase callbacks do nothing, because billing is used here only to consume tokens during
   * deletion.
   */
  override fun onPurchasesUpdated(purchases: List<Purchase>) = Unit

  override fun onDisconnected() = Unit

  private fun attemptEmailLogin() {
    // A field already flagged by EmailWatcher or PasswordWatcher stops the attempt before any
    // input is read.
    if (til_Email.error != null || til_password.error != null) {
      return
    }

    // The email is trimmed, but the password is used exactly as typed.
    val email = inputEmail.text?.toString()?.trim()
    val password = inputPassword.text?.toString()

    if (email.isNullOrEmpty() || password.isNullOrEmpty()) {
      Toast.makeText(this, "Please fill email and password", LENGTH_SHORT).show()
      return
    }
    if (!NetworkUtils.isConnected(this)) {
      Toast.makeText(this, R.string.no_network, LENGTH_SHORT).show()
      return
    }

    // Both buttons stay disabled until the completion listener in observeSignIn or reauthenticate
    // turns them back on.
    btnLogin.isEnabled = false
    btnLoginGoogle.isEnabled = false

    // In delete mode the typed credentials prove the user's identity for reauthentication instead
    // of starting a new sign-in.
    if (requestDeleteAccount) {
      val credential = EmailAuthProvider.getCredential(email, password)
      reauthenticate(credential)
    } else {
      observeSignIn(auth.signInWithEmailAndPassword(email, password), R.string.incorrect_email_or_password, password)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)
    setupGoogleSignIn()
    // Restores the @State flags before the code below reads them.
    StateSaver.restoreInstanceState(this, savedInstanceState)

    val label = SpannableStringBuilder(getText(R.string.is_new_user))
    // Bolds the text from two characters after the first '?' to the end. With '?' at index 9, the
    // span starts at 11; with no '?', indexOf gives -1 and the span starts at 1.
    label.setSpan(StyleSpan(Typeface.BOLD), label.indexOf('?') + 2, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    txtSignUp.text = label

    til_Email.editText?.addTextChangedListener(EmailWatcher(til_Email, getText(R.string.not_email)))
    til_password.editText?.addTextChangedListener(PasswordWatcher(til_password, getText(R.string.empty)))

    btnLoginGoogle.setOnClickListener(object : View.OnClickListener {
      override fun onClick(v: View) {
        if (NetworkUtils.isConnected(this@LoginActivity)) {
          // Relies on setupGoogleSignIn having created the client; the result comes back to
          // onActivityResult under RC_SIGN_IN.
          startActivityForResult(googleSignInClient!!.signInIntent, RC_SIGN_IN)
        } else {
          Toast.makeText(this@LoginActivity, R.string.no_network, LENGTH_SHORT).show()
        }
      }
    })

    btnLogin.setOnClickListener { attemptEmailLogin() }

    txtPrivacy.setOnClickListener { openWebsite("https://www.notion.so/sampledev/Privacy-Policy") }

    // Extras are read only on first creation, so restored flags are not overwritten.
    if (savedInstanceState == null) {
      requestDeleteAccount = intent.getBooleanExtra(EXTRA_DELETE_ACCOUNT, false)
      requestSetPassword = intent.getBooleanExtra(EXTRA_SET_PASSWORD, false)
    }

    // Delete mode hides sign-up and password reset, fills in the current email, and enables the
    // email form only for users with a password provider; other users must reauthenticate with
    // Google.
    if (requestDeleteAccount) {
      txtSignUp.visibility = View.GONE
      txtForgotPass.visibility = View.GONE
      inputEmail.setText(auth.currentUser?.email ?: "")
      txtOpenApps.setText(R.string.login_to_delete_account)
      val isPasswordUser = auth.currentUser.hasPasswordProvider()
      btnLogin.isEnabled = isPasswordUser
      til_Email.isEnabled = isPasswordUser
      til_password.isEnabled = isPasswordUser
    } else {
      // Sign-up goes through the same Google sign-in flow.
      txtSignUp.setOnClickListener { btnLoginGoogle.performClick() }
      txtForgotPass.setOnClickListener { PasswordResetDialogFragment.show(this@LoginActivity, true) }
      txtOpenApps.setOnClickListener { openWebsite("https://play.google.com/store/apps/developer?id=SampleDev") }
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == RC_SIGN_IN) {
      // A cancelled or failed Google flow only shows a toast, because the buttons were never
      // disabled on this path.
      if (resultCode != Activity.RESULT_OK) {
        Toast.makeText(this, R.string.sign_in_failed, LENGTH_SHORT).show()
        return
      }
      try {
        // getResult throws ApiException for a failed sign-in, and the catch below handles it.
        val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)!!
        val credential = GoogleAuthProvider.getCredential(account.idToken, null)

        val token = account.id!!
        Log.d("LoginActivity", "firebaseAuthWithGoogle:$token")

        if (requestDeleteAccount) {
          reauthenticate(credential)
        } else {
          btnLogin.isEnabled = false
          btnLoginGoogle.isEnabled = false
          // No password is passed, so observeSignIn stores no hash and may ask the user to set a
          // password.
          observeSignIn(auth.signInWithCredential(credential), R.string.sign_in_failed)
        }
      } catch (e: ApiException) {
        Log.w("LoginActivity", "signInResult:failed code=" + e.statusCode)
        Toast.makeText(this, R.string.sign_in_failed, LENGTH_SHORT).show()
      }
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    StateSaver.saveInstanceState(this, outState)
    super.onSaveInstanceState(outState)
  }

  private fun reauthenticate(credential: AuthCredential) {
    // Orientation stays locked until onDeleteFailed unlocks it or the activity finishes after a
    // successful deletion.
    lockCurrentOrientation()
    showLoadingDialog()

    // The listener is tied to this activity, so it is removed if the activity stops first. With no
    // current user, no task starts at all.
    auth.currentUser?.reauthenticate(credential)?.also { task ->
      task.addOnCompleteListener(this@LoginActivity, object : OnCompleteListener<Void> {

        override fun onComplete(it: Task<Void>) {
          btnLogin.isEnabled = true
          btnLoginGoogle.isEnabled = true

          if (it.isSuccessful) {
            deleteAccount()
          } else {
            onDeleteFailed()
          }
        }
      })
    }
  }

  /**
   * password holds the plain text from the email form, or null for a Google sign-in.
   */
  private fun observeSignIn(task: Task<AuthResult>, @StringRes errorMessage: Int, password: String? = null) {
    task.addOnCompleteListener(this, object : OnCompleteListener<AuthResult> {

      override fun onComplete(it: Task<AuthResult>) {
        btnLogin.isEnabled = true
        btnLoginGoogle.isEnabled = true

        if (it.isSuccessful) {
          // Nothing is written yet: ProfileSaveListener adds the fields from the user's Firestore
          // document and then applies the editor. A null password removes any stored hash.
          val editor = settings.preferences.edit()
            .putString("accountName", it.result!!.user!!.displayName)
            .putString("password", password?.let { PrefsHelper.hashPassword(it) })

          firestore.document("users/${it.result!!.user!!.uid}").get().addOnCompleteListener(ProfileSaveListener(editor))

          PurchaseHistory.clear()
          it.result?.user?.uid?.also { crashlytics.setUserId(it) }

          Toast.makeText(this@LoginActivity, "Logged in", LENGTH_SHORT).show()
          // A Google sign-in opened with EXTRA_SET_PASSWORD stays open to show
          // SetUserPasswordDialog; any other successful sign-in closes the activity.
          if (requestSetPassword && password == null) {
            SetUserPasswordDialog.show(this@LoginActivity)
          } else {
            finish()
          }
        } else {
          Toast.makeText(this@LoginActivity, errorMessage, LENGTH_SHORT).show()
          // A failed sign-in also signs out of Google, which clears the account chosen for this
          // attempt.
          googleSignInClient?.signOut()
          crashlytics.setUserId("")
        }
      }
    })
  }

  override fun onBackPressed() {
    if (loadingDialog == null) super.onBackPressed()
  }

  companion object {
    const val EXTRA_DELETE_ACCOUNT = "LoginActivity.deleteAccount"
    const val EXTRA_SET_PASSWORD = "LoginActivity.setPassword"
    /**
     * The caller receives RESULT_DELETE_ACCOUNT after a successful deletion; RC_SIGN_IN marks the
     * Google sign-in request in onActivityResult.
     */
    const val RESULT_DELETE_ACCOUNT = 2
    const val RC_SIGN_IN = 3
  }
}
