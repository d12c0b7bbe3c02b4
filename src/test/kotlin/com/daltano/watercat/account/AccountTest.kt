/*
 * Drives the account flows through SettingsActivity and LoginActivity: login from settings, input
 * and network checks, Google sign-in failure, password reset, password change and account
 * deletion. Each test creates its user with newUser, then clicks buttons and preference rows and
 * runs the main looper with idleUntil. It then checks toasts, the shared preferences "password",
 * "accountAddress" and "protectWebBrowser", and the auth, Firestore and billing state. Settings
 * activities built here are recorded, so that teardown can pause and stop them before AppTest's
 * own reset.
 */
package com.daltano.watercat.account

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.activity.LoginActivity
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.settings.SettingsActivity
import com.daltano.watercat.settings.SettingsFragment
import com.daltano.watercat.util2.toMap
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Issue 16: the account as Settings and LoginActivity run it over the Firebase Auth/Firestore stand-ins. */
class AccountTest : AppTest() {
    private val auth get() = FirebaseAuth.getInstance()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Every SettingsActivity built by accountSettings, kept so closeSettings can pause and stop it
     * after the test.
     */
    private val settingsOpened = ArrayList<ActivityController<SettingsActivity>>()

    /**
     * Each test starts with an active internet network. A test turns it off only where it needs
     * to.
     */
    @Before
    fun online() = setOnline()

    @After
    fun closeSettings() {
        // Runs before AppTest.stopApp, because JUnit calls a subclass's @After methods before the
        // superclass's.
        settingsOpened.forEach { it.pause().stop() }
    }

    /**
     * Opens Settings directly on the account screen through the screenKey extra. It records the
     * controller for teardown and idles the looper once so that posted work finishes.
     */
    private fun accountSettings() = Robolectric.buildActivity(SettingsActivity::class.java,
        Intent().putExtra("screenKey", "screenAccount")).setup().also { settingsOpened += it; idleUntil { true } }

    /**
     * The cast throws if no fragment is registered under this tag, which fails the test right
     * away.
     */
    private val ActivityController<SettingsActivity>.screen
        get() = get().supportFragmentManager.findFragmentByTag("SettingsActivity") as SettingsFragment

    /**
     * The !! fails the test at once if the key is not on the screen, instead of silently clicking
     * nothing.
     */
    private fun ActivityController<SettingsActivity>.tap(key: String) {
        screen.findPreference(key)!!.performClick()
        idleUntil { true }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The e-mail is typed only when given, so a second call keeps the address already in the field
     * and changes only the password.
     */
    private fun LoginActivity.submit(password: String, email: String? = null) {
        email?.let { findViewById<EditText>(R.id.inputEmail).setText(it) }
        findViewById<EditText>(R.id.inputPassword).setText(password)
        findViewById<View>(R.id.btnLogin).performClick()
        idleUntil { true }
    }

    @Test
    fun loginFromSettingsRefusesAWrongPasswordShowsTheAccountAndLogoutClearsIt() {
        // A verified user whose Firestore document holds an address, then signed out. Settings
        // therefore starts with no account, and a successful login should copy the address into
        // the preferences.
        val email = newUser(verified = true)
        val uid = auth.currentUser!!.uid
        FirebaseFirestore.getInstance().document("users/$uid").set(mapOf("address" to "1 Main St"))
        auth.signOut()
        val settings = accountSettings()
        settings.tap("account")
        // Tapping the account row while signed out starts LoginActivity. Its intent is reused, so
        // the login screen gets the same extras as when started from settings.
        val intent = shadowOf(settings.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

        login.submit("wrong123", email)
        assertEquals(app.getString(R.string.incorrect_email_or_password), toast())
        assertNull(auth.currentUser)
        login.submit("secret12")
        assertEquals(uid, auth.currentUser?.uid)
        assertTrue(login.isFinishing)
        // Checked through PrefsHelper.passwordMatches rather than by equality, so the test does
        // not depend on how the stored value is encoded.
        assertTrue(PrefsHelper.passwordMatches("secret12", prefs.getString("password", null)!!))
        assertEquals("1 Main St", prefs.getString("accountAddress", null))
        // Settings refreshes after the login finishes, so the test polls until the e-mail is among
        // the screen's visible texts.
        idleUntil { email in settings.screen.view!!.shownTexts() }
        assertTrue(app.getString(R.string.pref_logout) in settings.screen.view!!.shownTexts())

        // Logout clears the user and both preferences. The screen then shows the signed-out text
        // and drops the logout entry.
        settings.tap("logout")
        assertNull(auth.currentUser)
        assertNull(prefs.getString("password", null))
        assertNull(prefs.getString("accountAddress", null))
        idleUntil { app.getString(R.string.not_sign_in) in settings.screen.view!!.shownTexts() }
        assertFalse(app.getString(R.string.pref_logout) in settings.screen.view!!.shownTexts())
    }

    @Test
    fun loginChecksTheEmailAndNetworkGoogleSignInFailsAndAPasswordResetIsSent() {
        val email = newUser()
        auth.signOut()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // "a@b" fails the e-mail check, which shows as the field's error, and no sign-in happens.
        login.submit("secret12", "a@b")
        assertEquals(app.getString(R.string.not_email), login.findViewById<TextInputLayout>(R.id.til_Email).error.toString())
        assertNull(auth.currentUser)
        // With no network the e-mail passes its check, so the field error clears and the toast
        // reports the missing network instead.
        setOnline(false)
        login.submit("secret12", email)
        assertNull(login.findViewById<TextInputLayout>(R.id.til_Email).error)
        assertEquals(app.getString(R.string.no_network), toast())
        assertNull(auth.currentUser)
        setOnline()

        // The Google button starts an activity for result with RC_SIGN_IN. Answering RESULT_OK
        // with an empty intent carries no account, so the app reports a failed sign-in.
        login.findViewById<View>(R.id.btnLoginGoogle).performClick()
        val google = shadowOf(login).nextStartedActivityForResult
        assertEquals(LoginActivity.RC_SIGN_IN, google.requestCode)
        shadowOf(login).receiveResult(google.intent, Activity.RESULT_OK, Intent())
        idleUntil { true }
        assertEquals(app.getString(R.string.sign_in_failed), toast())
        assertNull(auth.currentUser)

        // Opens the reset dialog from the forgot-password link, types the address and presses the
        // positive button. It returns the dialog so the caller can check whether it stayed open.
        fun reset(address: String): MaterialDialog {
            login.findViewById<View>(R.id.txtForgotPass).performClick()
            idleUntil { true }
            val dialog = shown(login, "PasswordResetEmail")
            dialog.view<EditText>(android.R.id.input).setText(address)
            dialog.press()
            return dialog
        }
        // Seeds an md5 password and the browser lock, so the failed and the successful reset can
        // be told apart by what happens to these two values.
        prefs.edit().putString("password", md5("secret12")).putBoolean("protectWebBrowser", true).commit()
        assertTrue(reset("nobody@example.com").isShowing)
        assertEquals("Failed to reset password. Try again later.", toast())
        // A reset that failed leaves the stored password and the browser lock as they were.
        assertEquals(md5("secret12"), prefs.getString("password", null))
        assertTrue(prefs.getBoolean("protectWebBrowser", false))
        // For a known address the dialog closes and the account screen of Settings opens. The
        // stored password and the browser lock are both cleared.
        assertFalse(reset(email).isShowing)
        assertEquals("Check your email's inbox.", toast())
        val next = shadowOf(login).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, next.component!!.className)
        assertEquals("screenAccount", next.getStringExtra("screenKey"))
        assertNull(prefs.getString("password", null))
        assertFalse(prefs.getBoolean("protectWebBrowser", true))
    }

    @Test
    fun changingThePasswordWorksWithTheOldOneOnly() {
        val email = newUser(verified = true)
        val settings = accountSettings()
        settings.tap("changePassword")
        val dialog = shown(settings.get(), "ChangeUserPassword")
        val change = dialog.getActionButton(WhichButton.POSITIVE)
        fun fill(old: String, new: String) {
            dialog.view<EditText>(R.id.inputOldPassword).setText(old)
            dialog.view<EditText>(R.id.inputPassword).setText(new)
            dialog.view<EditText>(R.id.inputConfirmPassword).setText(new)
        }
        // The five-character "short" keeps the change button disabled. The nine-character
        // "newpass99" enables it at the next check.
        fill("secret12", "short")
        assertFalse(change.isEnabled)
        // A new password equal to the old one is refused with its own toast.
        fill("secret12", "secret12")
        change.performClick()
        assertEquals(app.getString(R.string.old_pass_equals_new_pass), toast())
        // A wrong old password shows the wrong-password toast and keeps the dialog open for
        // another try.
        fill("wrong123", "newpass99")
        assertTrue(change.isEnabled)
        change.performClick()
        idleUntil { true }
        assertEquals(app.getString(R.string.wrong_pass), toast())
        assertTrue(dialog.isShowing)

        // With the right old password the dialog closes and the stored password matches the new
        // one. A fresh sign-in then works only with the new password.
        fill("secret12", "newpass99")
        change.performClick()
        idleUntil { !dialog.isShowing }
        assertEquals(app.getString(R.string.pass_changed), toast())
        assertTrue(PrefsHelper.passwordMatches("newpass99", prefs.getString("password", null)!!))
        auth.signOut()
        assertFalse(auth.signInWithEmailAndPassword(email, "secret12").isSuccessful)
        assertTrue(auth.signInWithEmailAndPassword(email, "newpass99").isSuccessful)
    }

    @Test
    fun deletingTheAccountNeedsItsPasswordConsumesItsPurchasesAndSignsOut() {
        // Seeds an unverified user who owns one ad_free test purchase, recorded in Firestore under
        // users/uid/purchases/orderId, plus an md5 stored password.
        val email = newUser()
        val purchase = BillingClient.addTestPurchase("ad_free")
        FirebaseFirestore.getInstance().document("users/${auth.currentUser!!.uid}/purchases/${purchase.orderId}").set(purchase.toMap())
        prefs.edit().putString("password", md5("secret12")).commit()
        val settings = accountSettings()
        // Delete account starts LoginActivity with EXTRA_DELETE_ACCOUNT and the user's e-mail
        // already filled in, so submit is called without one.
        settings.tap("deleteAccount")
        val intent = shadowOf(settings.get()).nextStartedActivity
        assertTrue(intent.getBooleanExtra(LoginActivity.EXTRA_DELETE_ACCOUNT, false))
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        assertEquals(email, login.findViewById<EditText>(R.id.inputEmail).text.toString())

        // A wrong password leaves the user signed in and shows the deletion-failure toast.
        login.submit("wrong123")
        assertEquals("Cannot delete account. Try again later.", toast())
        assertEquals(email, auth.currentUser?.email)
        // The right password deletes the user. The activity finishes with RESULT_DELETE_ACCOUNT,
        // the stored password is gone, and the old credentials no longer sign in.
        login.submit("secret12")
        assertNull(auth.currentUser)
        assertEquals(LoginActivity.RESULT_DELETE_ACCOUNT, shadowOf(login).resultCode)
        assertTrue(login.isFinishing)
        assertNull(prefs.getString("password", null))
        assertFalse(auth.signInWithEmailAndPassword(email, "secret12").isSuccessful)
        // A separate billing client finds no in-app purchases, which shows the seeded purchase was
        // consumed along with the account.
        val store = BillingClient.newBuilder(app).setListener { _, _ -> }.enablePendingPurchases().build()
        store.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) = Unit
            override fun onBillingServiceDisconnected() = Unit
        })
        assertEquals(emptyList<Any>(), store.queryPurchases(BillingClient.SkuType.INAPP).purchasesList)
    }
}
