package com.daltano.watercat.connect.listener

import android.util.SparseArray
import com.daltano.watercat.core.report.exceptions.DownloadAllocationException
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.progress.DownloadStatus
import com.daltano.watercat.progress.TaskProgressTracker
import com.daltano.watercat.callback.TickCallback
import com.daltano.watercat.util2.IoUtils
import com.daltano.watercat.util2.commitTransactionIfActive
import com.daltano.watercat.util2.commitAndCallIfNoTransaction
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.model.WaterSession
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.DurationFormatter
import com.daltano.watercat.util.FormatUtils
import io.realm.Realm
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DownloadModerator(
  val manager: QueueManager,
  private val callback: TickCallback? = null
) {

  private val workers = SparseArray<ChunkWorker>()

  val taskStates = SparseArray<TaskProgressTracker>()

  var paused = false

  private fun finishTask(task: DownloadTask) {
    val queue = taskStates.get(task.id)
    if (queue != null) {
      queue.downloadJob?.cancel()
      queue.progressJob?.cancel()
      // Both jobs are cancelled for any tracked task, but final progress is only recorded at flag
      // 4.
      if (task.flags == 4) {
        recordProgress(task.id)
        // At 100% a task below flag 5 moves to 5; otherwise only the percent is stored.
        if (queue.report.percent == 100f && queue.task.flags < 5) {
          task.flags = 5
        } else {
          task.progress = queue.report.percent
        }
      }
    }
  }

  private fun resumeChunks(task: DownloadTask) {
    val queue = taskStates.get(task.id)
    if (queue != null) {
      queue.threads = task.speedLimit
      for (chunk in queue.chunks) {
        // Workers are keyed by the subtask countValue and looked up through the tracker chunk's
        // progress, so both must hold the same number.
        val worker = workers.get(chunk.progress)
        if (worker != null) {
          worker.interrupt()
          workers.remove(chunk.progress)
          chunk.state = -1
        }
      }
      for (chunk in task.subTasks) {
        val chunkSize: Long
        try {
          chunkSize = DocumentFileUtils.getFileSize(manager.service, task.tempPath!!, chunk.countValue.toString())
        } catch (e: StoragePermissionDenialException) {
          manager.speedTracker?.removeTask(task)
          DocumentFileUtils.postOnHandler(manager.service, manager.handler)
          Realm.getDefaultInstance().use {
            it.executeTransaction(object : Realm.Transaction {
              override fun execute(db: Realm) {
                val task = db.where(DownloadTask::class.java)
                  .equalTo("id", queue.task.id)
                  .findFirst() ?: return
                task.flags = 4
                finishTask(task)
                taskStates.remove(queue.task.id)
              }
            })
          }
          return
        }

        // A chunk whose temp file is non-empty and matches its duration needs no worker.
        if (chunkSize != chunk.duration || chunkSize <= 0) {
          val newChunk = chunk.copy()
          // The chunk resumes after the bytes already in the temp file: startTime 1,000 with 400
          // bytes on disk restarts at 1,400.
          newChunk.startTime += chunkSize

          // With enabled and a known duration, every unfinished chunk gets its own worker
          // and an oversized file gets none. Otherwise only the first incomplete chunk gets a
          // worker and the loop stops.
          if (task.enabled && chunk.duration >= 1) {
            if (chunkSize < chunk.duration) {
              workers.put(chunk.countValue, ChunkWorker(task.id, newChunk, this))
            }
          } else {
            workers.put(chunk.countValue, ChunkWorker(task.id, newChunk, this))
            break
          }
        }
      }

      // Only the first started worker keeps restarting unset; every later one starts with
      // restarting set.
      var forceUpdate = true
      for (chunk in queue.chunks) {
        val worker = workers.get(chunk.progress)
        if (worker != null) {
          if (forceUpdate) {
            forceUpdate = false
          } else {
            worker.restarting = true
          }
          IoUtils.startThread(worker)
        }
      }
    }
  }

  /**
   * Re-sends the current progress of every running task to the join listener.
   */
  @Synchronized
  fun notifyAllTasks() {
    for (i in 0 until taskStates.size()) {
      taskStates.keyAt(i)
      val queue = taskStates.valueAt(i)
      manager.joinListener.showMessageWithDialog(queue.report, queue.buildProgressInfo(manager.service))
    }
  }

  /**
   * A positive speedLimit on a task at flag 3 resumes it with that thread count, zero pauses
   * it, and a negative value does nothing.
   */
  fun updateTaskState(task: DownloadTask) {
    Realm.getDefaultInstance().use {
      if (task.speedLimit > 0 && task.flags == 3) {
        resumeChunks(task)
      } else if (task.speedLimit == 0) {
        pauseTask(task.id)
      }
    }
  }

  @Synchronized
  fun cancelTask(task: DownloadTask) {
    val queue = taskStates[task.id]
    if (queue != null && queue.chunks != null) {
      for (chunk in queue.chunks!!) {
        val worker = workers.get(chunk.progress)
        if (worker != null) {
          worker.interrupt()
          queue.status += worker.drainChunkBytes()
          workers.remove(chunk.progress)
          chunk.state = -1
        }
      }
    }

    task.flags = 4
    finishTask(task)

    manager.speedTracker?.removeTask(task)
    if (!task.isQueued()) {
      manager.joinListener.onPurchaseStarted(task)
    }
    taskStates.remove(task.id)
  }

  @Synchronized
  fun stopTask(task: DownloadTask) {
    val queue = taskStates[task.id]
    if (queue == null) return

    for (chunk in queue.chunks) {
      val worker = workers.get(chunk.progress)
      if (worker != null) {
        worker.interrupt()
        workers.remove(chunk.progress)
      }
    }
    queue.downloadJob?.cancel()
    queue.progressJob?.cancel()

    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    recordProgress(queue.task.id)
    task.flags = 9
    task.progress = queue.report.percent
    realm.commitTransaction()

    taskStates.remove(queue.task.id)
    manager.speedTracker?.removeTask(task)
    releaseTask(task, realm)
  }

  // Restarts or retries the next pending worker of the task; returns false when no worker is left.
  private fun allocateNextChunk(queue: TaskProgressTracker, task: DownloadTask): Boolean {
    for (chunk in queue.chunks) {
      val worker = workers.get(chunk.progress)
      if (worker != null) {
        // Any status other than 1, 4 and 12 counts as a running worker and returns true.
        when (worker.status) {
          // The entry is dropped and the search repeats from the first chunk.
          1 -> {
            workers.remove(chunk.progress)
            return allocateNextChunk(queue, task)
          }
          // A new worker replaces this one, resuming from the stored startTime plus the bytes on
          // disk. Without storage permission only the stored startTime is used.
          4 -> {
            workers.remove(chunk.progress)
            worker.chunk.startTime = task.subTasks.where()
              .equalTo("id", worker.chunk.countValue)
              .findFirst()?.startTime ?: 0L

            try {
              worker.chunk.startTime +=
                DocumentFileUtils.getFileSize(manager.service, task.tempPath!!, worker.chunk.countValue.toString())
            } catch (ignored: StoragePermissionDenialException) {
            }
            val w = ChunkWorker(task.id, worker.chunk, this)
            w.start()
            workers.put(chunk.progress, w)
            return true
          }
          // The worker is flagged for retry and its job cancelled instead of being replaced.
          12 -> {
            worker.retryPending = true
            worker.job?.cancel()
            return true
          }
          else -> return true
        }
      }
    }
    return false
  }

  fun markTaskDone(task: DownloadTask, resultCode: Int) {
    manager.speedTracker?.stopTracking(task.id)
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    task.cookies = null
    task.flags = 8
    task.expireDate = Date()
    if (task.state == 4 && task.fileName == null) {
      try {
        task.finalizeDownload(manager.service)
      } catch (e: StoragePermissionDenialException) {
      }
    }
    realm.commitTransaction()
    manager.joinListener.onPurchaseProgress(task, resultCode)
    if (!task.isQueued()) {
      manager.joinListener.onPurchaseConsumed(task)
    }
    releaseTask(task, realm)
  }

  fun startTask(id: Int) {
    synchronized(this) {
      Realm.getDefaultInstance().use { realm ->
        val task = realm.where(DownloadTask::class.java)
          .equalTo("id", id)
          .findFirst()
        if (task != null) {
          realm.beginTransaction()
          task.completionDate = Date()
          // These are written before allocation so that on DownloadAllocationException flag 32 can
          // be cleared again below.
          task.addFlag(32)
          realm.commitAndCallIfNoTransaction()

          try {
            manager.speedTracker?.allocate(task)

            println("Moderator Allocated")
          } catch (e: DownloadAllocationException) {
            AppUtils.instance.showToast(manager.handler, manager.service, e.message)
            task.clearFlag(32)
            // When isCancelled, bit 0x10 of the flags is toggled; otherwise the flags are set to
            // 4.
            task.flags = if (task.isCancelled()) task.flags xor 0x10 else 4
            realm.commitTransaction()
            return
          }

          task.flags = 3
          val queue = TaskProgressTracker(manager.service, task)
          taskStates.put(id, queue)

          for (chunk in task.subTasks) {
            val chunkSize: Long
            try {
              chunkSize = DocumentFileUtils.getFileSize(manager.service, task.tempPath!!, chunk.countValue.toString())
            } catch (e: StoragePermissionDenialException) {
              // Storage permission denial aborts the start with flag 4 and drops the tracker just
              // added.
              task.flags = 4
              realm.commitTransaction()
              taskStates.remove(id)
              DocumentFileUtils.postOnHandler(manager.service, manager.handler)
              return
            }

            if (chunkSize == chunk.duration && chunkSize > 0) {
            } else {
              val newChunk = chunk.copy()
              newChunk.startTime += chunkSize

              if (task.enabled && chunk.duration >= 1) {
                if (chunkSize < chunk.duration) {
                  workers.put(chunk.countValue, ChunkWorker(id, newChunk, this))
                }
              } else {
                workers.put(chunk.countValue, ChunkWorker(id, newChunk, this))
                break
              }
            }
          }
          realm.commitTransaction()

          if (!task.isQueued()) {
            manager.joinListener.onPurchaseAcknowledged(task)
          }
          manager.joinListener.showDialog(queue.buildProgressInfo(manager.service))
          queue.threads = task.speedLimit

          // With threads > 0 the first worker starts normally and later ones start with restarting
          // set. With no thread count every worker starts plainly.
          var forceUpdate = queue.threads > 0
          if (forceUpdate) {
            for (chunk in task.subTasks) {
              val worker = workers.get(chunk.countValue)
              if (worker != null) {
                if (forceUpdate) {
                  forceUpdate = false
                } else {
                  worker.restarting = true
                }
                IoUtils.startThread(worker)
              }
            }
          } else {
            for (chunk in task.subTasks) {
              val worker = workers.get(chunk.countValue)
              if (worker != null) {
                IoUtils.startThread(worker)
              }
            }
          }

          // The job is created once per tracker and loops until finishTask or stopTask cancels it.
          if (queue.downloadJob == null) {
            queue.downloadJob = GlobalScope.launch {
              val interval = 500L
              while (true) {
                // Under the lock the workers' callbacks take, as it reads and changes their maps.
                synchronized(this@DownloadModerator) { recordProgress(id) }
                delay(interval)
              }
            }
          }

          if (task.isFailed()) {
            val queueItem = realm.where(QueueItem::class.java)
              .equalTo("task.id", id)
              .findFirst()!!
            // A failed task must have a QueueItem or the !! throws. A nonzero position stops the
            // task after that many seconds: position 3 cancels it once after 3,000 ms.
            if (queueItem.position != 0) {
              val limit = queueItem.position * 1000L
              val period = 0L
              queue.progressJob = GlobalScope.launch {
                delay(limit)
                if (period <= 0) {
                  Realm.getDefaultInstance().use {
                    val task = it.where(DownloadTask::class.java)
                      .equalTo("id", id)
                      .findFirst() ?: return@use
                    it.beginTransaction()
                    cancelTask(task)
                    it.commitTransaction()
                  }
                  return@launch
                }
                while (true) {
                  Realm.getDefaultInstance().use {
                    val task = it.where(DownloadTask::class.java)
                      .equalTo("id", id)
                      .findFirst() ?: return@use
                    it.beginTransaction()
                    cancelTask(task)
                    it.commitTransaction()
                  }
                  delay(period)
                }
              }
            }
          }
          manager.speedTracker?.startTicker()
        }
      }
    }
  }

  @Synchronized
  fun releaseTask(task: DownloadTask, realm: Realm, direct: Boolean = true) {
    if (task.isFailed()) {
      val queueItem = realm.where(QueueItem::class.java)
        .equalTo("task.id", task.id)
        .findFirst()
      // Only a still-enabled queue item is disabled, both through QueueManager and in the
      // database.
      if (queueItem != null && queueItem.enabled) {
        QueueManager.disableQueueItem(manager.service, queueItem.itemId)
        realm.beginTransaction()
        queueItem.enabled = false
        realm.commitTransaction()
      }
    }

    taskStates.remove(task.id)
    // Usage is reset once the last tracked task is released.
    if (taskStates.size() == 0) {
      manager.speedTracker?.resetUsage()
    }

    // While paused, the tick callback is not fired.
    if (!paused) {
      callback?.onTick(task.id)
    }
    // Pass direct = false to keep the realm open for further use.
    if (direct) {
      realm.close()
    }
  }

  /**
   * Returns the tracked count and the sum, not the average, of their percents: tasks at 40% and
   * 60% give (2, 100f).
   */
  @Synchronized
  fun getProgressSummary(): Pair<Int, Float> {
    var totalPercent = 0f
    for (i in 0 until taskStates.size()) {
      val id = taskStates.keyAt(i)
      totalPercent += taskStates.valueAt(i).report.percent
    }
    return Pair(taskStates.size(), totalPercent)
  }

  private fun pauseTask(taskId: Int) {
    val queue = taskStates.get(taskId)
    if (queue != null) {
      // Zero threads turns off throttling in recordProgress. Workers are flagged for retry and
      // cancelled but stay in the map.
      queue.threads = 0
      for (chunk in queue.chunks) {
        val worker = workers.get(chunk.progress)
        if (worker != null) {
          worker.retryPending = true
          worker.job?.cancel()
        }
      }
    }
  }

  private fun recordProgress(id: Int) {
    val queue = taskStates.get(id)
    if (queue == null) return

    var usage = 0
    for (chunk in queue.chunks) {
      val worker = workers.get(chunk.progress)
      if (worker != null) {
        chunk.state = worker.status
        val downloaded = worker.drainChunkBytes()
        chunk.downloadedBytes += downloaded
        usage += downloaded
      }
    }
    // queue.status holds bytes drained in onChunkCompleted from workers already removed from the
    // map, so they are counted once here and then cleared.
    usage += queue.status
    queue.report.downloadedLength += usage
    manager.speedTracker?.addPendingUsage(usage)
    queue.status = 0
    // Progress is recorded every 500 ms by downloadJob, so doubling one tick's bytes gives bytes
    // per second: 250,000 bytes in a tick reports 500,000.
    queue.report.speed = usage * 2
    if (queue.task.getTotalSize() > 0) {
      // These are only computed for a positive totalSize, so the divisor is never zero: 512 of
      // 2,048 bytes gives 25%.
      queue.report.percent = (queue.report.downloadedLength / queue.task.getTotalSize().toFloat()) * 100f
      queue.report.remainSize = queue.task.getTotalSize() - queue.report.downloadedLength
      if (queue.threads > 0) {
        for (chunk in queue.chunks) {
          val worker = workers.get(chunk.progress)
          // While a worker is throttled (status 13), speed and ETA come from the thread count
          // instead of measured bytes.
          if (worker != null && worker.status == 13) {
            queue.report.speed = queue.threads
            queue.report.eta =
              FormatUtils.formatDuration(manager.service, queue.report.remainSize / queue.threads)
          }
        }
      } else {
        // A speed of 0 is never used as a divisor.
        val eta = if (queue.report.speed == 0) {
          queue.report.remainSize
        } else {
          queue.report.remainSize / queue.report.speed
        }
        queue.report.eta = FormatUtils.formatDuration(manager.service, eta)
      }
    }
    manager.joinListener.showMessageWithDialog(queue.report, queue.buildProgressInfo(manager.service))

    if (queue.threads > 0) {
      // The division happens before the multiplication. 3,000 bytes over 2 threads gives 1,500 *
      // 1000 = 1,500,000. When usage is smaller than threads the result is 0 and no worker is
      // throttled.
      val limitToSevere = usage / queue.threads * 1000L

      if (limitToSevere > 0) {
        for (chunk in queue.chunks) {
          val worker = workers.get(chunk.progress)
          // Only workers in status 2 switch to status 13 with the computed delay.
          if (worker != null && worker.status == 2) {
            worker.status = 13
            worker.throttleDelay = limitToSevere
          }
        }
      }
    }
  }

  @Synchronized
  fun onChunkCompleted(task: DownloadTask, chunk: WaterSession) {
    // This returns when the worker or tracker is already gone, so a repeated completion is
    // ignored.
    val worker = workers.get(chunk.countValue) ?: return
    val queue = taskStates.get(task.id) ?: return
    // Bytes still held by the worker move to queue.status so the next recordProgress counts them.
    queue.status += worker.drainChunkBytes()
    for (item in queue.chunks) {
      if (item.progress == chunk.countValue) {
        item.state = worker.status

        val updatedChunk = task.subTasks.where().also {
          it.equalTo("id", chunk.countValue)
        }.findFirst()
        item.downloadedBytes = updatedChunk?.duration ?: 0L
        manager.joinListener.showDialog(queue.buildProgressInfo(manager.service))
      }
    }
    workers.remove(chunk.countValue)
    // True means some worker is still pending, so the task is left running.
    if (allocateNextChunk(queue, task)) return

    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()

    var hasFailure = false
    for (chunk in queue.chunks) {
      if (chunk.state in DownloadStatus.failedStates) {
        hasFailure = true
      }
    }
    // Any chunk in a failed state ends the whole task with flag 9 and a message; otherwise the
    // task is completed.
    task.flags = if (hasFailure) 9 else 5
    finishTask(task)

    if (hasFailure) {
      manager.speedTracker?.removeTask(task)
      task.cookies = "Some chunks were failed. Try to resume this download or change the URL."
      realm.commitTransaction()
    } else {
      // completeTask commits and closes the realm itself when scheduling succeeds.
      completeTask(this, task, realm)
    }
    taskStates.remove(task.id)
    realm.close()
  }

  @Synchronized
  fun onChunkFailed(task: DownloadTask, chunk: WaterSession) {
    workers.remove(chunk.countValue)
    val queue = taskStates.get(task.id) ?: return
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()

    finishTask(task)

    try {
      val fileSize = DocumentFileUtils.getFileSize(
        manager.service,
        task.tempPath!!,
        chunk.countValue.toString()
      )
      // A nonzero duration takes precedence over the size on disk.
      queue.chunks[0].downloadedBytes = if (chunk.duration != 0L) chunk.duration else fileSize
    } catch (ignored: StoragePermissionDenialException) {
    }
    queue.chunks[0].state = 3
    manager.joinListener.showDialog(queue.buildProgressInfo(manager.service))

    try {
      // releaseTask closes the realm, so it is only called when startDownload left the realm open.
      if (startDownload(this, task, realm)) {
        releaseTask(task, realm)
      }
    } catch (e: StoragePermissionDenialException) {
      DocumentFileUtils.postOnHandler(manager.service, manager.handler)
    }
    realm.commitTransactionIfActive()
    realm.close()
  }

  fun setChunkActive(task: DownloadTask, countValue: Int, pause: Boolean) {
    synchronized(this) {
      val queue = taskStates.get(task.id) ?: return
      // chunks[0] is the fallback when no other chunk matches countValue; the loop starts at 1
      // because index 0 is already the default.
      var chunk = queue.chunks[0]
      for (i in 1 until queue.chunks.size) {
        if (queue.chunks[i].progress == countValue) {
          chunk = queue.chunks[i]
          break
        }
      }

      if (pause) {
        val worker = workers.get(countValue) ?: return
        // Status 4 lets allocateNextChunk later replace this worker with one resuming from the
        // bytes on disk.
        worker.status = 4

        chunk.state = worker.status

        for (config in queue.chunks) {
          val tmpWorker = workers.get(config.progress)
          // If any worker is in status 2, goal is reset to 0 on the chunk of every worker in the
          // task.
          if (tmpWorker != null && tmpWorker.status == 2) {
            for (tmpConfig in queue.chunks) {
              val tmpWorker2 = workers.get(tmpConfig.progress)
              if (tmpWorker2 != null) {
                tmpWorker2.chunk.goal = 0
              }
            }
          }
        }
      } else {
        workers.remove(countValue)
        chunk.state = 1
      }
      try {
        // The size is refreshed from the temp file; without storage permission the old value
        // stays.
        chunk.downloadedBytes = DocumentFileUtils.getFileSize(manager.service, task.tempPath!!, countValue.toString())
      } catch (e: StoragePermissionDenialException) {
      }
    }
  }

  companion object {

    fun finishSinglePart(moderator: DownloadModerator, task: DownloadTask, w: Realm?, postProcessing: Boolean) = startDownload(moderator, task, w, postProcessing)
    fun finishSingle(moderator: DownloadModerator, task: DownloadTask, w: Realm?, postProcessing: Boolean) = startDownload(moderator, task, w, postProcessing)
    fun finishMultiPart(moderator: DownloadModerator, task: DownloadTask, w: Realm?, postProcessing: Boolean) = completeTask(moderator, task, w, postProcessing)
    fun finishMulti(moderator: DownloadModerator, task: DownloadTask, w: Realm?, postProcessing: Boolean) = completeTask(moderator, task, w, postProcessing)

    fun completeTask(moderator: DownloadModerator, task: DownloadTask, w: Realm?, postProcessing: Boolean = true) {
      task.progress = 100f
      task.flags = 5

      if (postProcessing) {
        moderator.manager.speedTracker?.removeTask(task)
      }
      try {
        // reserveRebuild runs before flag 6 is set, so on DownloadAllocationException the task
        // keeps flag 5.
        val needsRebuild = moderator.manager.speedTracker?.reserveRebuild(task) ?: false
        task.flags = 6

        val id = task.id
        w?.commitTransactionIfActive()
        // The realm is committed and closed before JoinProgress is scheduled, so callers must not
        // use it afterwards.
        w?.close()

        moderator.manager.speedTracker?.schedule(JoinProgress(id, moderator, needsRebuild), w != null)
      } catch (e: DownloadAllocationException) {
        AppUtils.instance.showToast(
          moderator.manager.handler,
          moderator.manager.service,
          e.message
        )
        // On allocation failure the realm is committed but left open.
        w?.commitTransactionIfActive()
      }
    }

    @Throws(StoragePermissionDenialException::class)
    fun startDownload(
      moderator: DownloadModerator,
      task: DownloadTask,
      w: Realm?,
      postProcessing: Boolean = true
    ): Boolean {
      task.progress = 100f
      val firstChunk = task.subTasks.first()!!
      val contentKey = firstChunk.countValue.toString()
      if (postProcessing) {
        moderator.manager.speedTracker?.removeTask(task)
      }

      // A first chunk with zero duration takes its size from the temp file.
      if (firstChunk.duration == 0L) {
        task.size =
          DocumentFileUtils.getFileSize(
            moderator.manager.service,
            task.tempPath!!,
            contentKey
          )
      }
      val result = Ref.BooleanRef()
      result.element = true

      val callback = StartDownloadCallback(moderator, task, w, result)

      DocumentFileUtils.moveFile(
        moderator.manager.service,
        DocumentFileUtils.joinPath(task.tempPath!!, contentKey),
        DocumentFileUtils.joinPath(task.folder!!, task.getActualFileName()),
        callback
      )
      // True means the move callback did not schedule JoinProgress and the realm is still open for
      // the caller; false means the callback already committed and closed it.
      return result.element
    }

    private class StartDownloadCallback(
      private val moderator: DownloadModerator,
      private val task: DownloadTask,
      private val realm: Realm?,
      private val result: Ref.BooleanRef
    ) : DocumentFileUtils.MoveCallback {

      override fun isCancelled(): Boolean {
        try {
          val needsRebuild = moderator.manager.speedTracker?.reserveRebuild(task) ?: false
          task.flags = 6

          val id = task.id
          realm?.commitTransactionIfActive()
          realm?.close()

          moderator.manager.speedTracker?.schedule(JoinProgress(id, moderator, needsRebuild), realm != null)
          // Only a successful schedule clears the result, which tells startDownload that the realm
          // is closed.
          result.element = false
        } catch (e: DownloadAllocationException) {
          task.flags = 5
          realm?.commitTransactionIfActive()

          // A queued task with a realm reports through onPurchaseResult and needs a Queue holding
          // it, or the !! throws.
          if (task.isQueued()) {
            if (realm != null) {
              val queueTask = realm.where(Queue::class.java)
                .equalTo("tasks.id", task.id)
                .findFirst()
              moderator.manager.joinListener.onPurchaseResult(
                queueTask!!, task, "No more space available to move the file."
              )
              return true
            }
          }
          moderator.manager.joinListener.onPurchaseVerified(task, "No more space available to move the file.")
        }
        // Returns true on every path.
        return true
      }

      override fun onFinished(message: String, isSuccess: Boolean) {
        if (isSuccess) {
          if (task.state == 4 && task.fileName == null) {
            try {
              task.finalizeDownload(moderator.manager.service)
            } catch (e: StoragePermissionDenialException) {
            }
          }
          task.cookies = null
          task.flags = 8
          task.expireDate = Date()

          moderator.manager.joinListener.onPurchaseProgress(task, 1)
          if (!task.isQueued()) {
            moderator.manager.joinListener.onPurchaseConsumed(task)
          }
        } else {
          task.cookies = message
        }
        realm?.commitTransactionIfActive()
      }
    }
  }
}
