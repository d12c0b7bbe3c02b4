/*
 * Turns each incoming push message into a system notification. The payload's "action" value
 * decides the tap target: 1 opens the app's store page, 2 opens the payload "url", and any other
 * value sets no tap action. The title and body come from the message's notification part when
 * present, otherwise from app strings.
 */
package com.daltano.watercat.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat
import androidx.core.net.toUri

import com.daltano.watercat.R
import com.daltano.watercat.util2.parseIntOrDefault
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage) {

    // Built first so the action branch can add a content intent before the text is set and the
    // notification is built.
    val notificationBuilder = NotificationCompat.Builder(this, "com.example.watercat.info").apply {
      setSmallIcon(R.drawable.ic_stat_watercat_notification_rounded)
      setAutoCancel(true)
      setOnlyAlertOnce(true)
      setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    }

    val data = remoteMessage.data
    when(data["action"].parseIntOrDefault()) {
      1 -> {
        val intent = Intent(Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=$packageName".toUri())
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        notificationBuilder.setContentIntent(pendingIntent)
      }
      2 -> {
        // Declare web intent.
        val intent = Intent(Intent.ACTION_VIEW, data["url"]?.toUri())
        // The link is attached only when "url" is present and an installed activity resolves it,
        // so a tap never fires an unhandled intent.
        if (data.containsKey("url") && intent.resolveActivity(packageManager) != null)
          notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT))
      }
    }

    if (remoteMessage.notification != null) {
      notificationBuilder.setContentTitle(remoteMessage.notification!!.title)
      notificationBuilder.setContentText(remoteMessage.notification!!.body)
    } else {
      notificationBuilder.setContentTitle(getString(R.string.app_name))
      notificationBuilder.setContentText(getString(R.string.tap_to_more_info))
    }

    // The clock modulo 100000 gives an id in 0..99999, e.g. 123456789 ms gives 56789, so later
    // messages usually get new ids instead of replacing earlier notifications.
    val notificationId = (System.currentTimeMillis() % 100000).toInt()
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.notify(notificationId /* ID of notification */, notificationBuilder.build())
  }
}
