/*
 * Runs when the delete confirmation is accepted: it shows a deleting dialog, locks screen
 * orientation and deletes one task in an asynchronous Realm transaction. The success callback
 * hides the dialog and unlocks orientation. It closes the options menu only if deletion succeeded
 * and the activity is still active.
 */
package com.daltano.watercat.fragment

import android.os.Handler
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.util2.unlockOrientation
import io.realm.Realm
import kotlin.collections.listOf
import kotlin.jvm.internal.Ref

internal class ConfirmTransactionAction(
    private val activity: BaseActivity,
    private val taskId: Int,
    private val deleteFlag: Ref.BooleanRef
) : Function1<MaterialDialog, Unit> {

    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
        activity.showDeletingDialog()
        lockCurrentOrientation(activity)
        // Created on the calling thread so the permission toast can be posted back from the
        // transaction's background thread.
        val handler = Handler()
        var success = true
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync(
                Realm.Transaction { db ->
                    try {
                        // deleteFlag.element is read when the transaction runs, so it takes that
                        // moment's value.
                        QueueManager.deleteTasks(
                            activity,
                            db,
                            listOf(taskId),
                            deleteFlag.element
                        )
                    } catch (e: StoragePermissionDenialException) {
                        DocumentFileUtils.postPermissionDenialToast(activity, handler)
                        // Cleared so the success callback leaves the options menu open.
                        success = false
                    }
                },
                Realm.Transaction.OnSuccess {
                    activity.dismissDeletingDialog()
                    unlockOrientation(activity)
                    if (activity.isActive && success) {
                        activity.optionsMenu?.close()
                    }
                }
            )
        }
    }
}
