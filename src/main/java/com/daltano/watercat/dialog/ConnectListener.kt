/*
 * Receives connection results from a DownloadThread and hands them to the new-task dialog.
 * Successes and failures are drawn on the dialog's UI coroutine scope through
 * SuccessConnectionUpdate or FailedConnectionUpdate. A removal clears the dialog's connect thread
 * and builder task.
 */
package com.daltano.watercat.dialog

import android.view.View
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.FragmentActivity
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.model.DownloadTask
import io.realm.Realm
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

class ConnectListener(
  val dialog: NewTaskDialog,
  val activity: FragmentActivity,
  val button: AppCompatImageButton,
  val view: View
): DownloadThread.Callback {
  override fun onTaskUpdated(realm: Realm, task: DownloadTask) {
    // The coroutine gets this copy, not the task that arrived with the Realm callback.
    val copy = task.copy()
    dialog.getUiScope().launch {
      SuccessConnectionUpdate(this@ConnectListener, copy).run()
    }
  }

  override fun onTaskFailed(realm: Realm, task: DownloadTask, code: Int, message: String?) {
    // Nothing happens once the dialog reports no activity.
    if (dialog.activity == null) return
    dialog.clearResumableState()
    dialog.builder.setTaskPath("")
    val url = task.url
    // The builder keeps a copy only when the task has a parent task; otherwise its task is
    // cleared.
    dialog.builder.setTask(if (task.hasParentTask()) task.copy() else null)
    dialog.getUiScope().launch {
      FailedConnectionUpdate(this@ConnectListener, message, code, url).run()
    }
  }

  override fun onTaskRemoved(code: Int) {
    dialog.connectThread = null
    dialog.builder.setTask(null)
    // Garbage collection is requested on a new thread, not the callback's thread.
    thread(block = GcAction)
  }
}
