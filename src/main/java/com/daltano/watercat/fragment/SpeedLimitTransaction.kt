/*
 * Writes the speed limit for the owner's task inside a Realm transaction; a missing task is
 * skipped.
 */
package com.daltano.watercat.fragment

import io.realm.Realm
import com.daltano.watercat.model.DownloadTask

internal class SpeedLimitTransaction(private val step: Int, private val owner: SeekBarProgressHandler) : Realm.Transaction {

    override fun execute(realm: Realm) {
        realm.where(DownloadTask::class.java).equalTo("id", owner.owner.taskId).findFirst()?.apply {
            // Step 20 maps to 1 MiB; step 3 gives 153600.
            speedLimit = if (step == 20) 1024 * 1024 else step * 1024 * 50
        }
    }
}
