/*
 * Dialog action that saves the chosen seek bar step as the task's speed limit. When the owner's
 * task has flags equal to 3, it then posts DownloadService message event 25 carrying the task id.
 */
package com.daltano.watercat.fragment

import android.widget.SeekBar
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.watercat.service.DownloadService
import org.greenrobot.eventbus.EventBus
import io.realm.Realm
import kotlin.jvm.internal.Ref

class SeekBarProgressHandler(private val seekBarRef: Ref.ObjectRef<SeekBar?>, val owner: TaskDetailFragment) : Function1<MaterialDialog, Unit> {

    private fun saveProgress() {
        val step = seekBarRef.element!!.progress
        // The database is written only when the step differs from the stored limit's step.
        if (step != owner.task!!.speedLimit / 1024 / 50)
            owner.realm.executeTransactionAsync(
                SpeedLimitTransaction(step, this@SeekBarProgressHandler),
                Realm.Transaction.OnSuccess {
                    if (owner.task?.flags == 3)
                        EventBus.getDefault().post(DownloadService.MessageEvent(25) { extras ->
                            extras.putInt("taskId", owner.taskId)
                        })
                }
            )
    }

    override fun invoke(dialog: MaterialDialog) = saveProgress()
}
