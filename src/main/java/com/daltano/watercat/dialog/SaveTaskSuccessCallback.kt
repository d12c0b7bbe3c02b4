/*
 * Runs after the save transaction commits. It may notify the download service of the task id,
 * toast when adding, and ask the main activity to show the new task. It then clears the owner's
 * saving flag and dismisses the given dialog.
 */
package com.daltano.watercat.dialog

import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.watercat.R
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.service.DownloadService
import io.realm.Realm
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus

class SaveTaskSuccessCallback(
  private val addTask: NewTaskDialog.AddTaskAction,
  private val isExisting: Boolean,
  private val taskId: Ref.IntRef,
  private val notify: Boolean,
  private val dialog: MaterialDialog
) : Realm.Transaction.OnSuccess {
  override fun onSuccess() {
    if (notify) {
      // The fillers read the id from the shared IntRef that SaveTaskTransaction set during
      // execute.
      EventBus.getDefault().post(
        DownloadService.MessageEvent(
          5,
          extrasFiller = TaskIdsExtrasFiller(taskId)
        )
      )
      if (addTask.owner.builder.isAddTask) {
        Toast.makeText(
          addTask.activity,
          R.string.download_started,
          Toast.LENGTH_SHORT).show()
      }
    }
    // The show-details event is posted only for a new task that is downloaded now with auto-open
    // enabled.
    if (addTask.owner.builder.isDownloadNow && !isExisting) {
      if (addTask.owner.settings.isAutoOpenItemDetailsOnAdded) {
        EventBus.getDefault().post(
          MainActivity.MessageEvent(
            "show_new_added_task",
            extrasFiller = ShowNewTaskExtrasFiller(taskId)
          )
        )
      }
    }
    addTask.owner.isSaving = false
    dialog.dismiss()
  }
}
