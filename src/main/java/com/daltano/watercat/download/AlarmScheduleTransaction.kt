/*
 * Re-arms, inside one Realm transaction, the alarms of every QueueItem whose running field is
 * true, and records in each item's enabled field whether an alarm was set. When the
 * restart-after-boot setting is off, all running items are only disabled.
 */
package com.daltano.watercat.download

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.settings.AppSettings
import io.realm.Realm

internal class AlarmScheduleTransaction(private val context: Context, private val cls: Class<*>?) : Realm.Transaction {

    override fun execute(realm: Realm) {
        val settings = AppSettings(context)
        val schedules = realm.where(QueueItem::class.java)
            .equalTo("running", true)
            .findAll()

        if (settings.isRestartScheduleAfterBoot) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            for (item in schedules) {
                // Schedules due within the next minute are not re-armed
                if (item.timeMillis <= System.currentTimeMillis() + 59000) {
                    item.enabled = false
                } else {
                    val intent = Intent(context, cls)
                        .putExtra("scheduleId", item.itemId)
                    // The item id is the request code, so each item has its own broadcast, and
                    // FLAG_UPDATE_CURRENT replaces the scheduleId extra on an existing one.
                    val pending = PendingIntent.getBroadcast(context, item.itemId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                    alarmManager.set(AlarmManager.RTC_WAKEUP, item.timeMillis, pending)
                    item.enabled = true
                }
            }
        } else {
            for (item in schedules) {
                item.enabled = false
            }
        }
    }
}
