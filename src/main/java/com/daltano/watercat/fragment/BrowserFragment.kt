package com.daltano.watercat.fragment

import com.daltano.watercat.model.WebTabRecord
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.download.QueueManager
import io.realm.Realm
import org.koin.android.ext.android.inject

class BrowserFragment : ArgsFragment() {

    private val settings: AppSettings by inject()

    /**
     * Deletes every WebTabRecord after removing each record's queued task by rowId.
     */
    private object MediaInsertTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.where(WebTabRecord::class.java).findAll().let { webMedia ->
                webMedia.forEach { record ->
                    QueueManager.taskManager().removeTask(record.rowId)
                }
                // Tasks are removed first because rowId can't be read once records are deleted.
                webMedia.deleteAllFromRealm()
            }
        }
    }
}
