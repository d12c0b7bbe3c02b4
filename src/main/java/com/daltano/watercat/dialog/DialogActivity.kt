/*
 * Takes a download link, either an http(s) URL in the intent data or the "url" query parameter of
 * a watercat-scheme URI, checks it against the blocked-site list and hands it to DownloadService
 * while a connecting dialog is shown. The service answers with a MessageEvent whose action selects
 * an error dialog, a NewTaskDialog, or a dialog offering to resume an identical existing task. The
 * fields task, newlyTask and oldTask are filled from the event's extras before the action is
 * handled. pendingTask holds a task that arrived while the activity was inactive, so that it can
 * be reopened after recreation through the saved state.
 */
package com.daltano.watercat.dialog

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.ViewUtils
import com.afollestad.materialdialogs.MaterialDialog
import io.realm.Realm
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.HashSet

class DialogActivity : BaseActivity() {

  private var connectingDialog: MaterialDialog? = null
  private var task: DownloadTask? = null
  private var oldTask: DownloadTask? = null
  private var newlyTask: DownloadTask? = null
  private var pendingTask: DownloadTask? = null
  /**
   * Default Realm used for the oldTaskId lookup and the resume transaction; onDestroy closes it.
   */
  private val realm by lazy { Realm.getDefaultInstance() }

  companion object {

    val httpUrl: Uri = Uri.parse("http://example.com/wdm.zip")!!
    val httpsUrl: Uri = Uri.parse("https://example.com/wdm.zip")!!
    val ftpUrl: Uri = Uri.parse("ftp://example.com/wdm.zip")!!
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setFinishOnTouchOutside(false)

    // After recreation, a saved pendingTask is reopened in a NewTaskDialog and onCreate returns
    // early, so the link is not sent to the service again.
    if (savedInstanceState != null) {
      val task = savedInstanceState.getParcelable<DownloadTask?>("openTaskAfterRotation")
      if (task != null) {
        NewTaskDialog.Builder().apply {
          applyTask(task, this@DialogActivity)
          show(this@DialogActivity)
        }
        pendingTask = null
        return
      }
    }
    // A builder passed in the intent is shown directly, and link handling is skipped.
    intent.getParcelableExtra<NewTaskDialog.Builder>("DialogNewTask")?.let {
      it.show(this)
      return
    }

    var url: String? = null
    // Only schemes starting with "http" are taken as-is; for the watercat scheme, a url parameter
    // that does not start with "http" leaves url null, so nothing is sent to the service.
    intent.data?.let { data ->
      if (data.scheme?.startsWith("http") == true) {
        url = data.toString()
      } else if (data.scheme == "watercat") {
        val queryUrl = data.getQueryParameter("url")
        if (queryUrl != null) {
          if (queryUrl.startsWith("http")) {
            url = queryUrl
          }
        }
      }
    }

    if (savedInstanceState == null) {
      // With auto-terminate on, no suspended task and at most autoTerminateTaskLimit incomplete
      // tasks, the whole task stack is finished before the link is examined; for example, a limit
      // of 2 with 2 incomplete tasks closes the app.
      if (settings.isAutoTerminateEnabled() && !QueueManager.hasSuspendedTask(this) &&
        QueueManager.countIncompleteTasks(this) <= settings.autoTerminateTaskLimit()) {
        Toast.makeText(this, R.string.app_has_terminated, Toast.LENGTH_SHORT).show()
        finishAffinity()
        return
      }
      if (url != null) {
        try {
          val set = settings.preferences
            .getStringSet("blockedSites", emptySet()) ?: emptySet()
          // Exact matches are checked before wildcard entries.
          if (set.contains(url)) {
            Toast.makeText(this, R.string.detected_blocked_url, Toast.LENGTH_SHORT).show()
            finish()
            return
          }
          // Wildcard entries block every URL starting with the part before '*'
          set.forEach {
            if (it.contains("*") && url!!.startsWith(it.substring(0, it.indexOf('*')))) {
              Toast.makeText(this, R.string.detected_blocked_url, Toast.LENGTH_SHORT).show()
              finish()
              return
            }
          }
        } catch (e: ClassCastException) {
          // The stored value is not a string set, so reset it
          settings.preferences.edit().remove("blockedSites").putStringSet("blockedSites", HashSet()).apply()
        }
      }
    }

    if (savedInstanceState == null && url != null) {
      connectingDialog = ViewUtils.showLoadingDialog(this, R.string.connecting_to_server) {
        finish()
      }

      // mengirim link ke service
      if (DownloadService.isServiceRunning()) {
        EventBus.getDefault()
          .post(DownloadService.MessageEvent(1) { it.putString("url", url) })
      } else {
        startService(Intent(this, DownloadService::class.java)
          .putExtra("receive_task_from_activity_to_service", 1).putExtra("url", url))
      }
    }
  }

  override fun onDestroy() {
    realm.close()
    super.onDestroy()
  }

  /**
   * MAIN_ORDERED delivers on the main thread after the posting call returns, so dialogs can be
   * shown here.
   */
  @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
  fun onReceiveMessageEvent(event: MessageEvent) {
    connectingDialog?.dismiss()
    connectingDialog = null
    // Each field is overwritten only when its key is present, so values from earlier events
    // otherwise remain.
    if (event.extras.containsKey("Task")) {
      task = event.extras.getParcelable("Task")
    }
    if (event.extras.containsKey("newlyTask")) {
      newlyTask = event.extras.getParcelable("newlyTask")
    }
    if (event.extras.containsKey("oldTaskId")) {
      oldTask = realm.where(DownloadTask::class.java).apply {
        equalTo("id", event.extras.getInt("oldTaskId", 0))
      }.findFirst()
    }
    println("DialogNewTask, TASK onReceive ${task?.url}")
    when (event.action) {
      1 -> {
        showErrorDialog()
      }
      2 -> {
        // When the activity is inactive, the task is kept in pendingTask, which
        // onSaveInstanceState writes out for onCreate to reopen.
        if (settings.isAutoDownloadFromBrowser) {
          Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
          finish()
        } else if (isActive) {
          NewTaskDialog.Builder().apply {
            applyTask(this@DialogActivity.task!!, this@DialogActivity)
            show(this@DialogActivity)
          }
        } else {
          pendingTask = task
        }
      }
      3 -> {
        showIdenticalTaskDialog()
      }
    }
  }

  /**
   * Requires task to have been set by an event; the message shows the task's cookies and url
   * fields, and the only button closes the activity.
   */
  private fun showErrorDialog() {
    MaterialDialog(this).apply {
      noAutoDismiss()
      cancelable(false)
      message(null, "Error: ${task!!.cookies}\nURL: ${task!!.url}")
      positiveButton {
        finish()
      }
      show()
    }
  }

  private fun showIdenticalTaskDialog() {
    // The id is copied out as a plain value because the managed oldTask belongs to this thread's
    // Realm and cannot be read inside the background transaction.
    val oldTaskId = oldTask!!.id
    MaterialDialog(this).apply {
      noAutoDismiss()
      cancelable(false)
      message(null, getString(R.string.content_identical_task, newlyTask!!.buildFileName(), oldTask!!.buildFileName()))
      positiveButton(R.string.resume) {
        // Resuming rewrites the old task's flags and url in the background and releases the newly
        // assigned id back to the pool. On success, the service is sent an action-5 event with the
        // old id, and the activity finishes.
        realm.executeTransactionAsync(Realm.Transaction { bgRealm ->
          bgRealm.where(DownloadTask::class.java).apply {
            equalTo("id", oldTaskId)
          }.findFirst()?.apply {
            flags = 4
            url = newlyTask!!.url
          }
          QueueManager.idPool.releaseTaskIds(arrayOf(newlyTask!!.id))
        }, Realm.Transaction.OnSuccess {
          EventBus.getDefault().post(DownloadService.MessageEvent(5) {
            it.putIntegerArrayList("taskId", ArrayList(listOf(oldTaskId)))
          })

          finish()
        })
      }
      // Declining treats the link as a separate new task and opens NewTaskDialog for it.
      neutralButton(android.R.string.no) {
        it.dismiss()
        NewTaskDialog.Builder().apply {
          applyTask(newlyTask!!, this@DialogActivity)
          show(this@DialogActivity)
        }
      }
      show()
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // A null pendingTask makes onCreate fall through to normal intent handling after recreation.
    outState.putParcelable("openTaskAfterRotation", pendingTask)
    super.onSaveInstanceState(outState)
  }

  data class MessageEvent(val action: Int, val extras: Bundle) {

    /**
     * Lets callers fill a fresh Bundle in a lambda, as the url post to the service does.
     */
    constructor(action: Int, initializer: (Bundle) -> Unit) : this(action, Bundle().also { initializer(it) })
  }
}
