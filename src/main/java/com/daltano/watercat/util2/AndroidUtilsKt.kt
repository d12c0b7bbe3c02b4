/*
 * Activity and Context helpers. Orientation calls act only on a non-null activity that isAlive;
 * the extension forms delegate to the top-level ones.
 */
package com.daltano.watercat.util2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.Uri

fun lockCurrentOrientation(activity: Activity?) {
    // Configuration orientation values differ from the screen orientation values
    if (activity != null && activity.isAlive()) activity.requestedOrientation =
        when (activity.resources.configuration.orientation) {
            // Only landscape and portrait lock; any other configuration value maps to unspecified,
            // leaving rotation free.
            Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
}

fun unlockOrientation(activity: Activity?) {
    if (activity != null && activity.isAlive()) activity.requestedOrientation =
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

fun Activity.isAlive() = !isFinishing && !isDestroyed

/**
 * JvmName avoids a JVM signature clash with the top-level function taking the same Activity.
 */
@JvmName("lockOrientation") fun Activity?.lockCurrentOrientation() = lockCurrentOrientation(this)

@JvmName("unlockOrientationOf") fun Activity?.unlockOrientation() = unlockOrientation(this)

fun Context.openWebsite(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Starts only when some activity resolves the intent; otherwise nothing happens.
    if (intent.resolveActivity(packageManager) != null) startActivity(intent)
}

fun Context.unregisterReceiverSafely(receiver: BroadcastReceiver) {
    try {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is swallowed here.
        unregisterReceiver(receiver)
    } catch (e: IllegalArgumentException) {
    }
}
