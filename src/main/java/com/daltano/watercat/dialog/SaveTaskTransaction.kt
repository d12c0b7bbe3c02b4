/*
 * Realm transaction that builds or updates a DownloadTask from the new-task dialog's builder and
 * writes it. The builder's task is reused when it has a positive id; otherwise a new task takes an
 * id from the queue manager's pool. The id is published through the shared IntRef for the success
 * callback. When a queue name is given, the stored task is added to that queue.
 */
package com.daltano.watercat.dialog

import android.os.Handler
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Progress
import com.daltano.watercat.model.Queue
import com.daltano.watercat.util.DocumentFileUtils
import io.realm.Realm
import kotlin.jvm.internal.Ref

class SaveTaskTransaction(
  private val addTask: NewTaskDialog.AddTaskAction,
  private val directory: String?,
  private val createNoMedia: Boolean,
  private val handler: Handler,
  private val taskId: Ref.IntRef,
  private val paused: Boolean,
  private val queueName: String?,
  private val dialog: MaterialDialog
): Realm.Transaction {
  override fun execute(realm: Realm) {
    val builder = addTask.owner.builder
    // A task with id 0 or less counts as unsaved and is replaced by a new DownloadTask below.
    var task = builder.task?.takeIf { it.id > 0 }?.apply {
      folder = builder.dirPath
      if (!builder.fileName.isNullOrEmpty()) {
        name = builder.fileName
      }
    }

    if (task == null) {
      task = DownloadTask(
        addTask.activity, addTask.owner.settings, builder.fileName, builder.url).apply {
        folder = builder.dirPath
        id = QueueManager.idPool.nextTaskId()
        // Example: a name "server-name" with id 7 becomes "server-name 7".
        if (name!!.contains("server-name")) {
          name = "${name} ${id}"
        }
      }
    }
    task.label = directory
    task.pathInfo = builder.dirName
    task.eTag = builder.label
    // Example: a builder speed of 2 gives 1024 * 2 * 50 = 102400.
    task.speedLimit = 1024 * builder.speed * 50

    if (createNoMedia) {
      try {
        task.finalizeDownload(addTask.activity)
        if (addTask.owner.settings.isHideWithNomedia) {
          val value = task.folder!!
          DocumentFileUtils.createFile(addTask.activity, value, ".nomedia")
        }
      } catch (e: StoragePermissionDenialException) {
        DocumentFileUtils.postPermissionDenialToast(addTask.activity, handler)
      }
    }
    // Split progress is attached only to enabled tasks that have no parent task yet.
    if (builder.isSplit && task.enabled && task.parentTask == null) {
      task.parentTask =
        Progress(
          key = task.id,
          percent = builder.partNumber,
          current = builder.startFrom,
          total = builder.endAt
        )
      task.parentTask!!.updateProgress(task.size)
    }
    taskId.element = task.id
    if (paused) {
      task.flags = 4
    }
    if (queueName == null) {
      realm.copyToRealmOrUpdate(task)
    } else {
      task.state = 1
      // The object Realm returns here is the one added to the queue; if no queue matches the name,
      // none is changed.
      task = realm.copyToRealmOrUpdate(task)
      val query = realm.where(Queue::class.java)
      query.equalTo("name", queueName)
      val queue = query.findFirst()
      queue?.addTask(task)
    }
  }
}
