/*
 * Decides whether the app may use the network now. checkNetwork requires the queue manager to be
 * ready, an internet connection and, when the Wi-Fi-only setting is on, a Wi-Fi link, and it shows
 * a toast for whichever check fails. Both probes use the capabilities API on Android 6.0 and later
 * and the older network-info API below that, and they return false on any error.
 */
package com.daltano.watercat.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.widget.Toast
import com.daltano.watercat.R
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.settings.AppSettings

object NetworkUtils {

    fun checkNetwork(context: Context): Boolean {
        // If the queue manager is not ready, the toast still shows the generic no-network message.
        return if (QueueManager.isNetworkReady() && isConnected(context)) {
            // Wi-Fi is checked only when the Wi-Fi-only setting is on; otherwise any internet
            // connection is enough.
            if (!AppSettings(context).isWifiOnly || isWifiConnected(context)) {
                true
            } else {
                Toast.makeText(context, R.string.curr_net_not_wifi, Toast.LENGTH_SHORT).show()
                false
            }
        } else {
            Toast.makeText(context, R.string.no_network, Toast.LENGTH_SHORT).show()
            false
        }
    }

    fun isWifiConnected(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                //Add support for Android 6.0
                val network = connectivityManager.activeNetwork
                if (network != null) {
                    // Needs both internet capability and Wi-Fi transport; null capabilities count
                    // as not connected.
                    connectivityManager.getNetworkCapabilities(network)?.let {
                        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    } ?: false
                } else false
            } else {
                //Support android below 6.0
                val activeNetwork = connectivityManager.activeNetworkInfo
                activeNetwork?.isConnected == true && activeNetwork.type == ConnectivityManager.TYPE_WIFI
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // This line is reached only after an exception, because both branches return.
        return false
    }

    fun isConnected(context: Context): Boolean {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                val network = connectivityManager.activeNetwork
                if (network != null) {
                    connectivityManager.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
                } else false
            } else {
                val activeNetwork = connectivityManager.activeNetworkInfo
                // Below 6.0, only Wi-Fi or mobile types count, so other network types report
                // false.
                activeNetwork?.isConnected == true &&
                        (activeNetwork.type == ConnectivityManager.TYPE_WIFI ||
                                activeNetwork.type == ConnectivityManager.TYPE_MOBILE)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return false
    }
}
