/*
 * Entry screen that takes one of three paths in onCreate, based on whether both storage
 * permissions are granted and whether DownloadService is running. With permissions and no running
 * service, it shows a themed splash and forwards to MainActivity after a one-second delay managed
 * in onResume and onPause. Without permissions, it shows a permission screen and requests them.
 * With permissions and the service running, it forwards immediately. Intent extras are passed on
 * in both forwarding paths but not after a permission grant.
 */
package com.daltano.watercat.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.ViewUtils

class SplashActivity : Activity() {

    /**
     * Bound to the constructing thread's looper, so the delayed redirect runs on the main thread.
     */
    private val handler = Handler()
    private var savedExtras: Bundle? = null
    /**
     * True only on the splash path. onResume reads it to decide whether to schedule the redirect.
     */
    private var delayRedirect = false

    /**
     * CLEAR_TOP removes any activities above an existing MainActivity. finish() then drops the
     * splash so Back does not return to it.
     */
    private val redirectRunnable = Runnable {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        savedExtras?.let { intent.putExtras(it) }
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Orientation is fixed before super.onCreate: tablets keep their current orientation,
        // phones are forced to portrait.
        if (App.isTablet) {
            lockCurrentOrientation(this)
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val havePermissions = hasStoragePermissions()
        delayRedirect = havePermissions && !DownloadService.isServiceRunning()

        if (delayRedirect) {
            // The theme has to be applied before super.onCreate and setContentView for the splash
            // layout to use it.
            setTheme(R.style.SplashTheme)
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_splash)

            // Stopping the service here does not clear delayRedirect, so the redirect is still
            // scheduled on resume.
            if (App.shutdownIfNeeded(this)) {
                stopService(Intent(this, DownloadService::class.java))
            }
            savedExtras = intent.extras
        } else if (!havePermissions) {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_permission)
            findViewById<View>(R.id.button1).setOnClickListener { requestStoragePermissions() }
            // The request fires at once; the button lets the user ask again after a denial.
            requestStoragePermissions()
        } else {
            super.onCreate(savedInstanceState)
            launchMain(intent.extras)
        }
    }

    override fun onPause() {
        super.onPause()
        // Removing on pause and re-posting on resume restarts the full second each time. Leaving
        // after 0.6 s and coming back waits another 1 s.
        handler.removeCallbacks(redirectRunnable)
    }

    override fun onResume() {
        super.onResume()
        if (delayRedirect) {
            handler.postDelayed(redirectRunnable, 1000)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.isNotEmpty() && permissions.indices.all { grantResults[it] == PackageManager.PERMISSION_GRANTED }) {
            val materialDialog = ViewUtils.showLoadingDialog(this)
            Toast.makeText(this, R.string.perm_granted, Toast.LENGTH_SHORT).show()
            if (App.shutdownIfNeeded(this)) {
                materialDialog.dismiss()
                // release service
                stopService(Intent(this, DownloadService::class.java))
            } else {
                materialDialog.dismiss()
                // No extras are forwarded on this path, so the original intent's extras are lost.
                launchMain()
            }
        } else {
            Toast.makeText(this, R.string.perm_denied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun requestStoragePermissions() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE),
                REQUEST_STORAGE_PERMISSIONS)
    }

    private fun hasStoragePermissions(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun launchMain(savedExtras: Bundle? = null) {
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (savedExtras != null) intent.putExtras(savedExtras)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        finish()
    }

    companion object {
        private const val REQUEST_STORAGE_PERMISSIONS = 1
    }

}
