/*
 * Runs in-app updates for one activity through the Play Core AppUpdateManager, reporting through
 * toasts and through snackbars anchored to the anchorId view. At construction this object
 * registers itself as the install-state listener, so onStateUpdate receives progress until close
 * unregisters it. As a lifecycle observer it rechecks state on resume and closes on destroy.
 * checkForUpdates is a user-started check, and checkForAppUpdate is a throttled check that stays
 * quiet when nothing is offered.
 */
package com.daltano.watercat.util

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.Toast
import androidx.annotation.IdRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.ActivityResult
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import java.io.Closeable
import java.util.concurrent.TimeUnit

class WatercatUpdateManager(
    private val activity: Activity,
    @IdRes private val anchorId: Int
) : InstallStateUpdatedListener, LifecycleObserver, Closeable {

    /**
     * Registration happens here at construction, so every instance needs close() or ON_DESTROY to
     * remove the listener again.
     */
    private val appUpdateManager = AppUpdateManagerFactory.create(activity).apply {
        registerListener(this@WatercatUpdateManager)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun resumeAppUpdate() {
        // On each resume, a download that has finished brings back the install prompt, and an
        // immediate update the app started but left unfinished is started again.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { updateInfo ->
            if (updateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                showUpdateReadySnackbar()
            } else if (updateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS && updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, activity, RC_APP_UPDATE)
            }
        }
    }

    fun checkForUpdates() {
        val appUpdateInfoTask = appUpdateManager.appUpdateInfo

        // Unlike UpdateResultListener, this path prefers flexible even when the update is already
        // downloaded. In that case it installs straight away. Immediate is used only when flexible
        // is not allowed. Other availability states give no feedback.
        appUpdateInfoTask.addOnSuccessListener { updateInfo ->
            when (updateInfo.updateAvailability()) {
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> Toast.makeText(activity, R.string.no_updates_found, Toast.LENGTH_SHORT).show()
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    if (updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        if (updateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            appUpdateManager.completeUpdate()
                        } else {
                            appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.FLEXIBLE, activity, RC_APP_UPDATE)
                        }
                    } else if (updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        appUpdateManager.startUpdateFlowForResult(updateInfo, AppUpdateType.IMMEDIATE, activity, RC_APP_UPDATE)
                    }
                }
            }
        }

        appUpdateInfoTask.addOnFailureListener {
            Toast.makeText(activity, R.string.error_check_update, Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("SwitchIntDef")
    override fun onStateUpdate(state: InstallState) {
        // The when gives a status word or null, and only a word leads to the short snackbar. For
        // example, DOWNLOADING shows "An update is downloading.", while DOWNLOADED shows the
        // install prompt instead.
        when (state.installStatus()) {
            InstallStatus.DOWNLOADED -> {
                showUpdateReadySnackbar()
                null
            }
            InstallStatus.PENDING -> "pending"
            InstallStatus.DOWNLOADING -> "downloading"
            InstallStatus.INSTALLING -> "installing"
            InstallStatus.INSTALLED -> "installed"
            InstallStatus.FAILED -> "failed"
            InstallStatus.CANCELED -> "canceled"
            InstallStatus.REQUIRES_UI_INTENT -> {
                Snackbar.make(activity.findViewById(anchorId), "To perform the installation, a Play Store UI flow needs to be started.", Snackbar.LENGTH_LONG).show()
                null
            }
            else -> null
        }?.let {
            Snackbar.make(activity.findViewById(anchorId), "An update is $it.", Snackbar.LENGTH_SHORT).show()
        }
    }

    private fun showUpdateReadySnackbar() {
        // LENGTH_INDEFINITE keeps the prompt on screen until it is dismissed or INSTALL is tapped,
        // which calls completeUpdate.
        Snackbar.make(activity.findViewById(anchorId), "An update is ready to install.", Snackbar.LENGTH_INDEFINITE).apply {
            setAction("INSTALL") { appUpdateManager.completeUpdate() }
        }.show()
    }

    fun checkForAppUpdate() {
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)
        // With no stored time the default is 0, so the first call always goes ahead. If the last
        // prompt was 9 days ago the method returns early, and at 10 days or more it checks again.
        val timeOfLastShown = pref.getLong("appUpdateLastShown", 0)

        // only check for updates every 10 days
        if (System.currentTimeMillis() - timeOfLastShown < TimeUnit.DAYS.toMillis(10)) {
            return
        }

        if (NetworkUtils.isConnected(activity)) {
            appUpdateManager.appUpdateInfo.addOnSuccessListener(UpdateResultListener { updateInfo, updateType ->
                appUpdateManager.startUpdateFlowForResult(updateInfo, updateType, activity, RC_APP_UPDATE)
                // The time is saved only after a flow has started. A check that finds no update,
                // or a call made while offline, does not postpone the next check.
                pref.edit().putLong("appUpdateLastShown", System.currentTimeMillis()).apply()
            })
        }
    }

    fun onUpdateFlowResult(requestCode: Int, resultCode: Int) {
        // Only the failure result for this manager's own request code is reported; success and
        // cancellation are ignored.
        if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED && requestCode == RC_APP_UPDATE) {
            Toast.makeText(activity, "Update failed", Toast.LENGTH_SHORT).show()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    override fun close() {
        appUpdateManager.unregisterListener(this)
    }

    companion object {
        /**
         * Every startUpdateFlowForResult call uses this code, and onUpdateFlowResult matches
         * against it, so it must not clash with the activity's other request codes.
         */
        const val RC_APP_UPDATE = 8
    }
}
