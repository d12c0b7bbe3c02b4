/*
 * Handles a schedule alarm carrying a schedule id, a quota update, and boot completion. A schedule
 * alarm keeps the broadcast open with goAsync. It then disables the stored schedule in an async
 * Realm transaction and checks the battery and network settings. Finally it either starts
 * DownloadService or reports a failure. Both startDownload and showFailure finish the pending
 * result.
 */
package com.daltano.watercat.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.model.DatabaseMigration
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.NetworkUtils

import io.realm.Realm

/**
 * Runs scheduled downloads, stores quota limits and handles boot completion.
 */
class AppReceiver : BroadcastReceiver() {

    // Keeps a schedule's broadcast alive until its download starts or its failure is shown, as
    // the start can wait 25 seconds for Wi-Fi.
    private var pendingResult: PendingResult? = null

    override fun onReceive(context: Context, intent: Intent) {
        // Realm is configured on every broadcast so that getDefaultInstance works even if this
        // receiver runs in a freshly started process.
        Realm.init(context)
        Realm.setDefaultConfiguration(DatabaseMigration.configuration)
        val scheduleId = intent.getIntExtra("scheduleId", 0)
        // A scheduleId of 0, the default when the extra is absent, means the broadcast is not a
        // schedule alarm.
        if (scheduleId != 0) {
            pendingResult = goAsync()
            // Single-element arrays let the transaction lambda pass its results to the success
            // callback. If no schedule matches, asTask stays true, id stays 0, and the checks
            // still run.
            val asTask = booleanArrayOf(true)
            val id = arrayOf(0)
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction { transactionRealm ->
                    val schedule = transactionRealm.where(QueueItem::class.java).equalTo("id", scheduleId).findFirst()
                    if (schedule != null) {
                        // Disabling the schedule here makes each alarm run it only once.
                        schedule.enabled = false
                        asTask[0] = schedule.task != null
                        if (asTask[0]) id[0] = schedule.task!!.id else id[0] = schedule.queue!!.queueId
                    }
                }, Realm.Transaction.OnSuccess {
                    checkAndRunSchedule(context, asTask[0], scheduleId, id[0])
                })
            }
        } else if (intent.hasExtra("quotaLimit")) {
            val quota = intent.getLongExtra("quotaLimit", 0)
            // A new quota also resets the remaining quota to the full limit.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("quotaLimit", quota).putLong("currentQuota", quota).apply()
        } else if (intent.action == Intent.ACTION_BOOT_COMPLETED) QueueManager.onBootCompleted(context, AppReceiver::class.java)
    }

    private fun checkAndRunSchedule(context: Context, asTask: Boolean, scheduleId: Int, id: Int) {
        Log.d("AppReceiver", "doSchedule: checking requirements " + scheduleId)
        val settings = AppSettings(context)
        // Fails only when the battery limit is on, the device is not charging, and the level is at
        // or below the limit. With a limit of 20, an unplugged device at 15 fails, while one at 25
        // goes ahead.
        if (settings.isLimitBattery && !QueueManager.isCharging(context) && QueueManager.getBatteryLevel(context) <= settings.batteryLevelLimit) {
            showFailure(context, asTask, scheduleId, id, context.getString(R.string.low_batt) + ".")
            return
        }
        val wifiManager = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE) as WifiManager
        var wifiEnabled = false
        var wifiOnly = false
        // When any network is allowed, only a live connection is needed. Otherwise, below Android
        // Q with Wi-Fi only set, Wi-Fi is switched on and the saved network id is joined, which
        // triggers a delayed recheck. On Android Q and later, or without Wi-Fi only, nothing is
        // checked and the download starts at once.
        if (!settings.isUseAvailableNetwork) {
            wifiOnly = settings.isWifiOnly
            if (wifiOnly) if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            } else if (!NetworkUtils.isWifiConnected(context)) {
                if (!wifiManager.isWifiEnabled) {
                    wifiManager.isWifiEnabled = true
                    wifiEnabled = true
                }
                val wifiId = settings.preferences.getInt("scheduleWifiSSIDNetID", -1)
                if (wifiId != -1) {
                    wifiManager.enableNetwork(wifiId, true)
                    wifiEnabled = true
                }
            }
        } else if (!NetworkUtils.isConnected(context)) {
            showFailure(context, asTask, scheduleId, id, context.getString(R.string.no_network) + ".")
            return
        }
        if (wifiEnabled) {
            // give the Wi-Fi connection time to come up before checking again
            val checkRunnable = object : Runnable {
                override fun run() {
                    // After the wait, Wi-Fi-only mode needs a Wi-Fi connection, and the other mode
                    // accepts any connection.
                    if (wifiOnly && NetworkUtils.isWifiConnected(context) || !wifiOnly && NetworkUtils.isConnected(context)) {
                        Log.d("AppReceiver", "doSchedule: starting scheduleId $scheduleId")
                        startDownload(context, scheduleId)
                    } else
                        showFailure(context, asTask, scheduleId, id, context.getString(R.string.no_network) + ".")
                }
            }
            // Handler() binds to the current thread's looper, which the transaction success
            // callback runs on. 25000 ms gives the network 25 seconds to come up.
            Handler().postDelayed(checkRunnable, 25000)
        } else {
            Log.d("AppReceiver", "doSchedule: starting scheduleId $scheduleId")
            startDownload(context, scheduleId)
        }
    }

    private fun showFailure(context: Context, asTask: Boolean, scheduleId: Int, id: Int, message: String) {
        // Failures always use notification id -3, so a later failure replaces the earlier
        // notification.
        showNotification(context, asTask, scheduleId, id, context.getString(R.string.failed_run_sch) + " " + message, -3)
        pendingResult?.finish()
    }

    private fun showNotification(context: Context, asTask: Boolean, scheduleId: Int, id: Int, message: String, notificationId: Int) {
        // While an activity is resumed, only a short toast is shown, without the specific reason.
        if (BaseActivity.isResumed)
            Toast.makeText(context, R.string.failed_run_sch, Toast.LENGTH_SHORT).show()
        else {
            val intent = Intent(context, MainActivity::class.java)
                    .setAction("open_detail_schedule")
                    .putExtra("asTask", asTask)
                    .putExtra("scheduleId", scheduleId)
                    .putExtra("id", id)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // Request code 0 with FLAG_UPDATE_CURRENT means the newest failure's extras replace
            // those of any earlier pending intent.
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val builder = NotificationCompat.Builder(context, "com.example.watercat.task")
            builder.setContentIntent(pendingIntent)
            builder.setSmallIcon(R.drawable.yc_popup_icon)
            builder.setContentTitle(context.getString(R.string.schedule))
            builder.setContentText(message)
            builder.setWhen(System.currentTimeMillis())
            builder.setAutoCancel(true)
            builder.setOnlyAlertOnce(true)
            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(notificationId, builder.build())
        }
    }

    private fun startDownload(context: Context, scheduleId: Int) {
        // The service receives the schedule id together with a fixed command code. Finishing the
        // pending result afterwards ends the broadcast.
        context.startService(
                Intent(context, DownloadService::class.java).putExtra("scheduleId", scheduleId).putExtra("receive_task_from_activity_to_service", 16)
        )
        pendingResult?.finish()
    }

    companion object
}
