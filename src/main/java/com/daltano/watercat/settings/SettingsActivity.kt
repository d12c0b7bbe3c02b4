/*
 * Hosts the settings preference screens in one fragment container tagged "SettingsActivity" and
 * keeps the account-related preferences in step with the Firebase user. Auth state changes and
 * back-stack changes both lead to refreshAccountPreferences, which sets the visibility, enabled
 * state and summaries of keyed preferences on the current fragment. Opening the web-browser or
 * private-box screen is routed through a password dialog, and onPasswordConfirmed then opens the
 * screen through the superclass. Changes to shared preferences toggle keep-screen-on, warn about
 * relative temp directories and recreate the activity for dark mode. Listeners registered in
 * onCreate and onStart are removed in onDestroy and onStop.
 */
package com.daltano.watercat.settings

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.materialpreference.PreferenceActivity
import com.daltano.materialpreference.PreferenceFragment
import com.daltano.materialpreference.PreferenceScreen
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.dialog.DialogInputPassword
import com.daltano.watercat.preferences.PrefsHelper
import com.daltano.watercat.preferences.StoragePaths
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util.WatercatUpdateManager
import com.daltano.watercat.util2.hasPasswordProvider
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.auth.FirebaseAuth
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

/**
 * Acts as its own password callback, preference-change listener and auth-state listener, and each
 * is registered in the lifecycle methods below.
 */
class SettingsActivity : PreferenceActivity(), DialogInputPassword.PasswordCallback,
    SharedPreferences.OnSharedPreferenceChangeListener, FirebaseAuth.AuthStateListener {

    private val settings: AppSettings by inject()
    private val auth: FirebaseAuth by inject()
    lateinit var updateManager: WatercatUpdateManager
    /**
     * Tracks whichever SettingsFragment is on screen and is reassigned on creation and on every
     * back-stack change; preference lookups use ?. because it can be null.
     */
    private var fragment: SettingsFragment? = null
    /**
     * Remains null unless Play Services reports SUCCESS in setupGoogleSignIn; other classes can
     * read it but only this class assigns it.
     */
    var googleSignInClient: GoogleSignInClient? = null
        private set

    private fun setupGoogleSignIn() {
        val googleAvailability = GoogleApiAvailability.getInstance()
        val result = googleAvailability.isGooglePlayServicesAvailable(this)
        if (result == ConnectionResult.SUCCESS) {
            // Asks for an ID token for the configured web client id and for the email address, on
            // top of the default sign-in scopes.
            val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_signin_web_client_id))
                .requestEmail()
                .build()

            googleSignInClient = GoogleSignIn.getClient(this, gso)
        }
    }

    override fun createFragment(screenKey: String?): PreferenceFragment {
        return SettingsFragment.newInstance(screenKey)
    }

    override fun onBackStackChanged() {
        // After a pop or push, the fragment found under the shared tag is the one now showing, so
        // its title and account preferences are refreshed; the cast throws if nothing carries that
        // tag.
        fragment = supportFragmentManager.findFragmentByTag("SettingsActivity") as SettingsFragment
        setTitle(fragment!!.screenTitle)
        refreshAccountPreferences()
    }

    fun showSettingsFragment() {
        setTitle(R.string.settings)

        // Replaces whatever screen is shown with the root screen, a null key, and then recreates
        // the activity so the dark-mode setting just applied takes effect.
        fragment = SettingsFragment.newInstance(null)
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment!!, "SettingsActivity")
            .commit()

        PrefsHelper.applyDarkMode(settings.preferences)
        recreate()
    }

    fun sendVerificationEmail() {
        // The network check comes first, so offline users get a toast and no request is made.
        if (!NetworkUtils.isConnected(this)) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show()
            return
        }

        // If auth.currentUser or sendEmailVerification() yields null, the chain stops silently and
        // no toast appears.
        auth.currentUser?.sendEmailVerification()?.addOnCompleteListener(this, OnCompleteListener<Void> {
            val res = if (it.isSuccessful) {
               "Email sent. Check your inbox."
            } else {
                "Cannot send verification link. Try again later."
            }
            Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.base_container_activity)
        setHomeButtonEnabled(true)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Starts DownloadService only when its own running check reports false, which avoids a
        // second start request.
        if (!DownloadService.isServiceRunning()) {
            startService(Intent(this, DownloadService::class.java))
        }

        // Reads the resource-qualified flag so App.isTwoColumn matches the current configuration
        // each time the activity is created.
        App.isTwoColumn = resources.getBoolean(R.bool.two_column)

        val myPref = get<SharedPreferences>()
        // Sets the initial keep-screen-on state; later toggles go through
        // onSharedPreferenceChanged.
        val keepScreenOn = myPref.getBoolean("keepScreenOn", false)
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // On a fresh start this adds the fragment for the optional "screenKey" extra, where null
        // opens the root screen. commitNow attaches it synchronously. On restore, the framework
        // has already re-created the fragment, so it is looked up by tag instead of being added a
        // second time.
        if (savedInstanceState == null) {
            fragment = SettingsFragment.newInstance(intent.getStringExtra("screenKey"))
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment!!, "SettingsActivity")
                .commitNow()
        } else {
            fragment = supportFragmentManager.findFragmentByTag("SettingsActivity") as SettingsFragment
            setTitle(fragment!!.screenTitle)
        }

        setupGoogleSignIn()
        EventBus.getDefault().register(this)
        settings.preferences.registerOnSharedPreferenceChangeListener(this)

        // The update manager is tied to the mainContent view id and follows this activity's
        // lifecycle as an observer.
        updateManager = WatercatUpdateManager(this, R.id.mainContent)
        // Undone with lifecycle.removeObserver in onDestroy.
        lifecycle.addObserver(updateManager)
    }

    override fun onStart() {
        super.onStart()
        setHomeButtonEnabled(true)
        // Paired with auth.removeAuthStateListener(this) in onStop, so account callbacks stop while
        // the activity is not visible.
        auth.addAuthStateListener(this)
    }

    override fun onStop() {
        auth.removeAuthStateListener(this)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Shared static flag: true from onResume until onPause sets it back to false.
        BaseActivity.isResumed = true
        setHomeButtonEnabled(true)
    }

    override fun onPause() {
        BaseActivity.isResumed = false
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        setHomeButtonEnabled(false)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        setHomeButtonEnabled(false)
        lifecycle.removeObserver(updateManager)
        EventBus.getDefault().unregister(this)
        settings.preferences.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }

    fun setHomeButtonEnabled(enabled: Boolean) {}

    override fun onAuthStateChanged(firebaseAuth: FirebaseAuth) {
        refreshAccountPreferences()

        // Logs the verification state and each provider id to standard output.
        firebaseAuth.currentUser?.let {
            println("SettingsActivity EMAIL VERIFIED ${it.isEmailVerified}")
            for (userInfo in it.providerData) {
                println("SettingsActivity PROVIDER ID ${userInfo.providerId}")
            }
        }
    }

    /**
     * Derives every account toggle from auth.currentUser. Example: a user who is signed in but
     * unverified and has no password provider sees logout, deleteAccount and a disabled
     * screenEditAccount, plus resendVerificationLink. protectWebBrowser is disabled with the
     * login-password summary, and forgotPassword, changePassword and setLoginPassword are all
     * hidden.
     */
    fun refreshAccountPreferences() {
        val isSignedIn = auth.currentUser != null
        // Always equal to isSignedIn; it is kept as a separate name in the conditions below.
        val isConnectedToProvider = isSignedIn
        val emailVerified = isSignedIn && auth.currentUser!!.isEmailVerified
        val hasLoginPassword = auth.currentUser.hasPasswordProvider()
        var fallbackSummary: CharSequence? = null

        fragment?.findPreference("logout")?.setVisible(isSignedIn)
        fragment?.findPreference("deleteAccount")?.setVisible(isSignedIn)
        fragment?.findPreference("screenEditAccount")?.run {
            setVisible(isSignedIn)
            setEnabled(emailVerified)
        }

        fragment?.findPreference("resendVerificationLink")?.setVisible(!emailVerified && isConnectedToProvider)

        // Verified users see auth.currentUser!!.email, signed-in unverified users see the
        // check-inbox text, and signed-out users see not_sign_in.
        fragment?.findPreference("account")?.setSummary(
            if (isSignedIn) {
                if (auth.currentUser!!.isEmailVerified) {
                    auth.currentUser!!.email
                } else {
                    if (isSignedIn) getText(R.string.email_not_verified_check_inbox)
                    else getString(R.string.not_sign_in)
                }
            } else {
                if (isSignedIn) getText(R.string.email_not_verified_check_inbox)
                else getString(R.string.not_sign_in)
            }
        )
        // Shows the email when signed in and clears the summary when signed out.
        fragment?.findPreference("screenAccount")?.setSummary(if (isSignedIn) auth.currentUser!!.email else null)

        fragment?.findPreference("protectWebBrowser")?.run {
            // fallbackSummary is never reassigned, so once a login password exists the summary is
            // set to null.
            setSummary(if (!hasLoginPassword) getText(R.string.login_pass_to_enable_protection) else fallbackSummary)
            setEnabled(hasLoginPassword)
        }

        // Visible when a password provider exists, or whenever no one is signed in, because the
        // second operand is then true.
        fragment?.findPreference("forgotPassword")?.setVisible(hasLoginPassword || !isConnectedToProvider)
        fragment?.findPreference("changePassword")?.setVisible(hasLoginPassword && emailVerified)
        fragment?.findPreference("setLoginPassword")?.setVisible(emailVerified && !hasLoginPassword)
    }

    /**
     * Calls super.onPreferenceStartScreen directly, skipping this class's override, so the password prompt is not shown
     * again for the screen just unlocked. Keys other than these two are ignored.
     */
    override fun onPasswordConfirmed(screenKey: String?) {
        // Both keys make the same call with the current fragment; a null fragment or a preference
        // that is not a PreferenceScreen throws here.
        when (screenKey) {
            "screenWebBrowser" -> {
                super.onPreferenceStartScreen(fragment!!, fragment!!.findPreference(screenKey) as PreferenceScreen)
            }
            "screenPrivateBox" -> {
                super.onPreferenceStartScreen(fragment!!, fragment!!.findPreference(screenKey) as PreferenceScreen)
            }
        }
    }

    /**
     * Returning true consumes the click. screenWebBrowser is intercepted only when protection is
     * on and auth.currentUser is non-null; otherwise it falls through to super. screenPrivateBox is
     * always consumed.
     */
    override fun onPreferenceStartScreen(preferenceFragment: PreferenceFragment, preference: PreferenceScreen): Boolean {
        when (preference.getKey()) {
            "screenWebBrowser" -> {
                // With protection off or no user signed in, control leaves the when and the screen
                // opens normally through super.
                if (settings.isProtectWebBrowser && auth.currentUser != null) {
                    val title = preference.getTitle().toString()
                    val message = getString(R.string.feature_needs_login_password)
                    DialogInputPassword.show(this, preference.getKey()!!, title, message)
                    return true
                }
            }
            "screenPrivateBox" -> {
                // With no user signed in there is no password to check, so a password-required
                // dialog is shown instead; either way the screen is not opened here.
                if (auth.currentUser == null) {
                    ViewUtils.showPasswordRequiredDialog(this)
                } else {
                    val title = preference.getTitle().toString()
                    val message = getString(R.string.feature_needs_login_password)
                    DialogInputPassword.show(this, preference.getKey()!!, title, message)
                }
                return true
            }
        }
        return super.onPreferenceStartScreen(preferenceFragment, preference)
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, and finishAffinity then closes this
     * activity together with the activities below it in the task that share its affinity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveFinishMessage(message: BaseActivity.FinishMessage) {
        finishAffinity()
    }

    /**
     * Only three keys are handled; every other key is ignored.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        when (key) {
            "keepScreenOn" -> {
                val keepScreenOn = sharedPreferences.getBoolean(key, false)
                if (keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
            "tempDir" -> {
                val pathDir =
                    sharedPreferences.getString(key, StoragePaths.defaultTempDir(this))
                // A value not starting with "/" is treated as relative and triggers a warning. The
                // positive button re-opens the preference by clicking it, so the user can pick
                // again, while cancel keeps the stored value.
                if (pathDir != null && !pathDir.startsWith("/")) {
                    MaterialDialog(this)
                        .title(R.string.warning)
                        .message(R.string.warning_performance_reason_temp_dir)
                        .negativeButton(android.R.string.cancel)
                        .positiveButton { fragment?.findPreference(key)?.performClick() }
                        .show()
                }
            }
            "darkMode" -> {
                // Applies the new night mode and then recreates the activity so it is inflated
                // with the new theme.
                PrefsHelper.applyDarkMode(sharedPreferences)
                recreate()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the update manager after super, so it can react to the result
        // of its update flow.
        updateManager.onUpdateFlowResult(requestCode, resultCode)
    }
}
