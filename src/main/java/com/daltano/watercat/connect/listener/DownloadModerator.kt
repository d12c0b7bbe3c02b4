/*
 * Runs the chunked downloads of Realm-stored tasks: startTask reserves space, builds a ChunkWorker
 * for each chunk whose temp file is still short, starts them, and launches a coroutine that calls
 * recordProgress every 500 ms. Two SparseArrays are the shared state: workers keyed by chunk id
 * and taskStates keyed by task id, changed under the instance lock by the public entry points and
 * by the workers' completion callbacks. recordProgress drains the bytes each worker has read into
 * the tracker's report, derives percent, speed, ETA and throttling, and pushes the report to the
 * task listener. When a worker ends, onChunkCompleted or onSingleChunkCompleted starts the next
 * pending worker or hands the task to finishMultiPart or finishSinglePart. releaseTask drops the
 * tracker, and cancelTask and stopTask tear down workers and jobs after recording final progress.
 */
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
import com.daltano.watercat.util2.commitAndBeginTransaction
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.model.WaterSession
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.FormatUtils
import io.realm.Realm
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * manager supplies the service context, handler, task listener and optional partitionAllocator
 * used throughout; callback, when given, receives the id of each task passed to releaseTask while
 * paused is false.
 */
class DownloadModerator(
  val manager: QueueManager,
  private val callback: TickCallback? = null
) {

  /**
   * Keyed by a chunk's countValue when inserted and looked up by the tracker chunk's chunkId, so
   * the two ids must agree; removing an entry is how a chunk stops being treated as running.
   */
  private val workers = SparseArray<ChunkWorker>()

  /**
   * One tracker per started task id; when releaseTask empties it, allocator usage is reset, and
   * getProgressSummary and notifyAllTasks iterate it.
   */
  val taskStates = SparseArray<TaskProgressTracker>()

  /**
   * Only read by releaseTask, where true suppresses callback.onTick.
   */
  var paused = false

  /**
   * Cancels both coroutines of the tracker. Only when task.flags is 4 does it take a last sample:
   * exactly 100 percent with tracker.task.flags below 5 sets flag 5, otherwise the percent (say
   * 62.5) is saved to task.progress. Callers set flags first, and with no tracker nothing happens.
   */
  private fun finishTask(task: DownloadTask) {
    val tracker = taskStates.get(task.id)
    if (tracker != null) {
      tracker.downloadJob?.cancel()
      tracker.progressJob?.cancel()
      if (task.flags == 4) {
        recordProgress(task.id)
        if (tracker.report.percent == 100f && tracker.task.flags < 5) {
          task.flags = 5
        } else {
          task.progress = tracker.report.percent
        }
      }
    }
  }

  /**
   * Interrupts and drops every current worker of the task, marks those chunks state -1, rebuilds
   * workers from the temp files with the same selection rule as startTask, and starts them so a
   * new speed limit takes effect.
   */
  private fun resumeChunks(task: DownloadTask) {
    val tracker = taskStates.get(task.id)
    if (tracker != null) {
      // Copied before workers restart so recordProgress throttles with the new value.
      tracker.speedLimit = task.speedLimit
      for (chunk in tracker.chunks) {
        val worker = workers.get(chunk.chunkId)
        if (worker != null) {
          worker.interrupt()
          workers.remove(chunk.chunkId)
          chunk.state = -1
        }
      }
      for (chunk in task.subTasks) {
        val chunkSize: Long
        try {
          // The size of the chunk's temp file, named by its countValue, is the number of bytes
          // already downloaded for that chunk.
          chunkSize = DocumentFileUtils.getFileSize(manager.service, task.tempPath!!, chunk.countValue.toString())
        } catch (e: StoragePermissionDenialException) {
          // With storage access denied, the workers interrupted above stay stopped; the task is
          // set to flag 4, finished and dropped from taskStates in its own transaction, and no
          // worker starts.
          manager.partitionAllocator?.removeTask(task)
          DocumentFileUtils.postPermissionDenialToast(manager.service, manager.handler)
          Realm.getDefaultInstance().use {
            it.executeTransaction(object : Realm.Transaction {
              override fun execute(db: Realm) {
                val task = db.where(DownloadTask::class.java)
                  .equalTo("id", tracker.task.id)
                  .findFirst() ?: return
                task.flags = 4
                finishTask(task)
                taskStates.remove(tracker.task.id)
              }
            })
          }
          return
        }

        // A chunk is skipped only when its file already equals a positive expected duration:
        // duration 1,000 with 1,000 bytes on disk is complete, while 400 bytes on disk gives a
        // worker that starts 400 bytes past the chunk's start.
        if (chunkSize != chunk.duration || chunkSize <= 0) {
          // The copy moves the start offset while the stored chunk keeps its original startTime.
          val newChunk = chunk.copy()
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

      // The first worker found in tracker.chunks order starts plainly; each later one starts with
      // restarting set.
      var forceUpdate = true
      for (chunk in tracker.chunks) {
        val worker = workers.get(chunk.chunkId)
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
   * Re-sends the current progress of every running task to the task listener.
   */
  @Synchronized
  fun notifyAllTasks() {
    for (i in 0 until taskStates.size()) {
      val tracker = taskStates.valueAt(i)
      manager.taskListener.onReportAndChunksUpdated(tracker.report, tracker.buildProgressInfo(manager.service))
    }
  }

  /**
   * A positive speed limit on a task at flag 3 restarts its workers under that limit, zero lifts
   * the limit, and a negative value does nothing.
   */
  fun applySpeedLimit(task: DownloadTask) {
    Realm.getDefaultInstance().use {
      if (task.speedLimit > 0 && task.flags == 3) {
        resumeChunks(task)
      } else if (task.speedLimit == 0) {
        clearSpeedLimit(task.id)
      }
    }
  }

  @Synchronized
  fun cancelTask(task: DownloadTask) {
    val tracker = taskStates[task.id]
    if (tracker != null && tracker.chunks != null) {
      for (chunk in tracker.chunks!!) {
        val worker = workers.get(chunk.chunkId)
        if (worker != null) {
          worker.interrupt()
          tracker.drainedBytes += worker.drainChunkBytes()
          workers.remove(chunk.chunkId)
          chunk.state = -1
        }
      }
    }

    // Flag 4 makes finishTask record progress and keep the percent instead of marking the task
    // done.
    task.flags = 4
    finishTask(task)

    manager.partitionAllocator?.removeTask(task)
    // The pause event goes only to tasks that are not queued.
    if (!task.isQueued()) {
      manager.taskListener.onTaskPaused(task)
    }
    // Removed after finishTask because recordProgress returns early when no tracker is found,
    // which would lose the final sample.
    taskStates.remove(task.id)
  }

  @Synchronized
  fun stopTask(task: DownloadTask) {
    val tracker = taskStates[task.id]
    if (tracker == null) return

    for (chunk in tracker.chunks) {
      val worker = workers.get(chunk.chunkId)
      if (worker != null) {
        worker.interrupt()
        workers.remove(chunk.chunkId)
      }
    }
    tracker.downloadJob?.cancel()
    tracker.progressJob?.cancel()

    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()
    // Sampled while the tracker still exists so the saved percent includes the latest bytes.
    recordProgress(tracker.task.id)
    task.flags = 9
    task.progress = tracker.report.percent
    realm.commitTransaction()

    taskStates.remove(tracker.task.id)
    manager.partitionAllocator?.removeTask(task)
    releaseTask(task, realm)
  }

  // Restarts or retries the next pending worker of the task; returns false when no worker is left.
  private fun allocateNextChunk(tracker: TaskProgressTracker, task: DownloadTask): Boolean {
    // Acts on the first chunk in order that still has a worker. Status 1 removes it and recurses,
    // so a run of status-1 workers is cleared until another worker or none remains. Any status
    // other than 1, 4 or 12 leaves the worker running and reports true.
    for (chunk in tracker.chunks) {
      val worker = workers.get(chunk.chunkId)
      if (worker != null) {
        when (worker.status) {
          1 -> {
            workers.remove(chunk.chunkId)
            return allocateNextChunk(tracker, task)
          }
          4 -> {
            workers.remove(chunk.chunkId)
            // The offset is rebuilt from the stored subTask start (0 if not found) plus the bytes
            // on disk: a start of 2,000 with 500 bytes on disk resumes at 2,500. With storage
            // denied, only the stored start is used.
            worker.chunk.startTime = task.subTasks.where()
              .equalTo("id", worker.chunk.countValue)
              .findFirst()?.startTime ?: 0L

            try {
              worker.chunk.startTime +=
                DocumentFileUtils.getFileSize(manager.service, task.tempPath!!, worker.chunk.countValue.toString())
            } catch (ignored: StoragePermissionDenialException) {
            }
            val newWorker = ChunkWorker(task.id, worker.chunk, this)
            newWorker.start()
            workers.put(chunk.chunkId, newWorker)
            return true
          }
          12 -> {
            // Marks the worker for retry and cancels its job but keeps it in the map, like
            // clearSpeedLimit does.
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

  /**
   * Stops allocator tracking, then in one transaction clears cookies, sets flag 8 and expireDate,
   * and finalizes the file when state is 4 and no fileName is set, ignoring denied storage. It
   * then reports resultCode, and releaseTask closes the realm.
   */
  fun markTaskDone(task: DownloadTask, resultCode: Int) {
    manager.partitionAllocator?.stopTracking(task.id)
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
    manager.taskListener.onTaskProgress(task, resultCode)
    if (!task.isQueued()) {
      manager.taskListener.onTaskCompleted(task)
    }
    releaseTask(task, realm)
  }

  fun startTask(id: Int) {
    // The whole start runs under the instance lock, so worker callbacks and the polling job wait
    // until setup ends; an unknown id does nothing.
    synchronized(this) {
      Realm.getDefaultInstance().use { realm ->
        val task = realm.where(DownloadTask::class.java)
          .equalTo("id", id)
          .findFirst()
        if (task != null) {
          realm.beginTransaction()
          task.completionDate = Date()
          task.addFlag(32)
          // The completion date and flag 32 are committed first; the remaining setup runs in a
          // second transaction that is committed below or on each early return.
          realm.commitAndBeginTransaction()

          try {
            manager.partitionAllocator?.allocate(task)

            println("Moderator Allocated")
          } catch (e: DownloadAllocationException) {
            AppUtils.showToast(manager.handler, manager.service, e.message)
            task.clearFlag(32)
            // A cancelled task has bit 0x10 toggled, for example 0x13 becomes 0x03; any other task
            // gets flag 4. No tracker is registered on this path.
            task.flags = if (task.isCancelled()) task.flags xor 0x10 else 4
            realm.commitTransaction()
            return
          }

          task.flags = 3
          val tracker = TaskProgressTracker(manager.service, task)
          // Registered before the workers exist so recordProgress and worker callbacks can find
          // the tracker once threads run.
          taskStates.put(id, tracker)

          for (chunk in task.subTasks) {
            val chunkSize: Long
            try {
              chunkSize = DocumentFileUtils.getFileSize(manager.service, task.tempPath!!, chunk.countValue.toString())
            } catch (e: StoragePermissionDenialException) {
              // Storage denial leaves the task at flag 4, drops the tracker and returns before any
              // worker starts.
              task.flags = 4
              realm.commitTransaction()
              taskStates.remove(id)
              DocumentFileUtils.postPermissionDenialToast(manager.service, manager.handler)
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
          // Committed before the listener is told and before any worker thread starts.
          realm.commitTransaction()

          if (!task.isQueued()) {
            manager.taskListener.onDownloadStarted(task)
          }
          manager.taskListener.onChunksUpdated(tracker.buildProgressInfo(manager.service))
          tracker.speedLimit = task.speedLimit

          // With a speed limit the first worker starts normally and later ones start with
          // restarting set. With no limit every worker starts plainly.
          var forceUpdate = tracker.speedLimit > 0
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

          // Created once per tracker; it runs until finishTask or stopTask cancels downloadJob,
          // and its 500 ms period is why recordProgress doubles each sample to get bytes per
          // second.
          if (tracker.downloadJob == null) {
            tracker.downloadJob = GlobalScope.launch {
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
              tracker.progressJob = GlobalScope.launch {
                delay(limit)
                if (period <= 0) {
                  // The coroutine opens its own realm; cancelTask then takes the moderator lock
                  // and changes the task inside this transaction.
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
          // Called after every successful start, including ones with no worker to run.
          manager.partitionAllocator?.startTicker()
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
      if (queueItem != null && queueItem.enabled) {
        QueueManager.cancelAlarm(manager.service, queueItem.itemId)
        realm.beginTransaction()
        queueItem.enabled = false
        realm.commitTransaction()
      }
    }

    taskStates.remove(task.id)
    // Allocator usage is reset only after the last running task is released.
    if (taskStates.size() == 0) {
      manager.partitionAllocator?.resetUsage()
    }

    if (!paused) {
      callback?.onTick(task.id)
    }
    if (direct) {
      realm.close()
    }
  }

  @Synchronized
  fun getProgressSummary(): Pair<Int, Float> {
    var totalPercent = 0f
    for (i in 0 until taskStates.size()) {
      totalPercent += taskStates.valueAt(i).report.percent
    }
    return Pair(taskStates.size(), totalPercent)
  }

  private fun clearSpeedLimit(taskId: Int) {
    val tracker = taskStates.get(taskId)
    if (tracker != null) {
      // A zero limit turns off throttling in recordProgress. Workers are flagged for retry and
      // cancelled but stay in the map.
      tracker.speedLimit = 0
      for (chunk in tracker.chunks) {
        val worker = workers.get(chunk.chunkId)
        if (worker != null) {
          worker.retryPending = true
          worker.job?.cancel()
        }
      }
    }
  }

  /**
   * Runs every 500 ms from the polling job and once from finishTask or stopTask. It moves each
   * worker's drained bytes into its chunk and into the report, and speed is usage * 2: 3,000 bytes
   * in a sample reads as 6,000 per second.
   */
  private fun recordProgress(id: Int) {
    val tracker = taskStates.get(id)
    if (tracker == null) return

    var usage = 0
    for (chunk in tracker.chunks) {
      val worker = workers.get(chunk.chunkId)
      if (worker != null) {
        chunk.state = worker.status
        val downloaded = worker.drainChunkBytes()
        chunk.downloadedBytes += downloaded
        usage += downloaded
      }
    }
    // tracker.drainedBytes holds bytes drained in onChunkCompleted from workers already removed
    // from the map, so they are counted once here and then cleared.
    usage += tracker.drainedBytes
    tracker.report.downloadedLength += usage
    // The allocator is charged the same byte count that was added to the report.
    manager.partitionAllocator?.addPendingUsage(usage)
    tracker.drainedBytes = 0
    tracker.report.speed = usage * 2
    if (tracker.task.getTotalSize() > 0) {
      // 2,500 of 10,000 bytes gives 25 percent and 7,500 remaining; a total size of 0 or less
      // skips percent, remainSize and ETA, but the listener is still notified.
      tracker.report.percent = (tracker.report.downloadedLength / tracker.task.getTotalSize().toFloat()) * 100f
      tracker.report.remainSize = tracker.task.getTotalSize() - tracker.report.downloadedLength
      if (tracker.speedLimit > 0) {
        for (chunk in tracker.chunks) {
          val worker = workers.get(chunk.chunkId)
          // While a worker is throttled (status 13), speed and ETA come from the speed limit
          // instead of measured bytes.
          if (worker != null && worker.status == 13) {
            tracker.report.speed = tracker.speedLimit
            tracker.report.eta =
              FormatUtils.formatDuration(manager.service, tracker.report.remainSize / tracker.speedLimit)
          }
        }
      } else {
        // At speed 0 the remaining size itself is passed to formatDuration; otherwise 7,500
        // remaining at 1,500 per second passes 5.
        val eta = if (tracker.report.speed == 0) {
          tracker.report.remainSize
        } else {
          tracker.report.remainSize / tracker.report.speed
        }
        tracker.report.eta = FormatUtils.formatDuration(manager.service, eta)
      }
    }
    manager.taskListener.onReportAndChunksUpdated(tracker.report, tracker.buildProgressInfo(manager.service))

    if (tracker.speedLimit > 0) {
      // The division happens before the multiplication. 3,000 bytes with a limit of 2 gives
      // 1,500 * 1000 = 1,500,000. When usage is smaller than the limit the result is 0 and no worker is
      // throttled.
      val throttleDelay = usage / tracker.speedLimit * 1000L

      // Only workers at status 2 switch to status 13 with the computed delay; workers at any other
      // status keep theirs.
      if (throttleDelay > 0) {
        for (chunk in tracker.chunks) {
          val worker = workers.get(chunk.chunkId)
          if (worker != null && worker.status == 2) {
            worker.status = 13
            worker.throttleDelay = throttleDelay
          }
        }
      }
    }
  }

  @Synchronized
  fun onChunkCompleted(task: DownloadTask, chunk: WaterSession) {
    // Callbacks for a worker or task already removed, for example by cancelTask, are ignored.
    val worker = workers.get(chunk.countValue) ?: return
    val tracker = taskStates.get(task.id) ?: return
    // Bytes still held by the worker move to tracker.drainedBytes so the next recordProgress
    // counts them.
    tracker.drainedBytes += worker.drainChunkBytes()
    for (item in tracker.chunks) {
      if (item.chunkId == chunk.countValue) {
        item.state = worker.status

        val updatedChunk = task.subTasks.where().also {
          it.equalTo("id", chunk.countValue)
        }.findFirst()
        item.downloadedBytes = updatedChunk?.duration ?: 0L
        manager.taskListener.onChunksUpdated(tracker.buildProgressInfo(manager.service))
      }
    }
    workers.remove(chunk.countValue)
    if (allocateNextChunk(tracker, task)) return

    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()

    var hasFailure = false
    for (chunk in tracker.chunks) {
      if (chunk.state in DownloadStatus.failedStates) {
        hasFailure = true
      }
    }
    task.flags = if (hasFailure) 9 else 5
    // With flags now 9 or 5, finishTask only cancels the tracker's jobs and takes no sample.
    finishTask(task)

    if (hasFailure) {
      manager.partitionAllocator?.removeTask(task)
      task.cookies = "Some chunks were failed. Try to resume this download or change the URL."
      realm.commitTransaction()
    } else {
      // finishMultiPart commits and closes the realm itself when scheduling succeeds.
      finishMultiPart(this, task, realm)
    }
    taskStates.remove(task.id)
    realm.close()
  }

  @Synchronized
  fun onSingleChunkCompleted(task: DownloadTask, chunk: WaterSession) {
    workers.remove(chunk.countValue)
    val tracker = taskStates.get(task.id) ?: return
    val realm = Realm.getDefaultInstance()
    realm.beginTransaction()

    finishTask(task)

    try {
      val fileSize = DocumentFileUtils.getFileSize(
        manager.service,
        task.tempPath!!,
        chunk.countValue.toString()
      )
      tracker.chunks[0].downloadedBytes = if (chunk.duration != 0L) chunk.duration else fileSize
    } catch (ignored: StoragePermissionDenialException) {
    }
    tracker.chunks[0].state = 3
    manager.taskListener.onChunksUpdated(tracker.buildProgressInfo(manager.service))

    try {
      // releaseTask closes the realm, so it is only called when finishSinglePart left the realm
      // open.
      if (finishSinglePart(this, task, realm)) {
        releaseTask(task, realm)
      }
    } catch (e: StoragePermissionDenialException) {
      // Storage denial from finishSinglePart only posts a toast; the transaction is still
      // committed and the realm closed below.
      DocumentFileUtils.postPermissionDenialToast(manager.service, manager.handler)
    }
    realm.commitTransactionIfActive()
    realm.close()
  }

  /**
   * The tracker chunk is searched from index 1 and defaults to index 0: with ids 7, 8, 9 and
   * countValue 5, index 0 is updated. Pausing with no worker returns before the file size is read.
   * Resuming only drops the worker and sets state 1.
   */
  fun setChunkActive(task: DownloadTask, countValue: Int, pause: Boolean) {
    synchronized(this) {
      val tracker = taskStates.get(task.id) ?: return
      var chunk = tracker.chunks[0]
      for (i in 1 until tracker.chunks.size) {
        if (tracker.chunks[i].chunkId == countValue) {
          chunk = tracker.chunks[i]
          break
        }
      }

      if (pause) {
        val worker = workers.get(countValue) ?: return
        worker.status = 4

        chunk.state = worker.status

        // While any worker sits at status 2, every worker's chunk goal is set to 0.
        for (config in tracker.chunks) {
          val tmpWorker = workers.get(config.chunkId)
          if (tmpWorker != null && tmpWorker.status == 2) {
            for (tmpConfig in tracker.chunks) {
              val tmpWorker2 = workers.get(tmpConfig.chunkId)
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
        // Both branches refresh downloadedBytes from the temp file; with storage denied it keeps
        // its old value.
        chunk.downloadedBytes = DocumentFileUtils.getFileSize(manager.service, task.tempPath!!, countValue.toString())
      } catch (e: StoragePermissionDenialException) {
      }
    }
  }

  companion object {

    /**
     * Sets progress 100 and flag 5, reserves the rebuild step, sets flag 6, commits and closes the
     * realm, then registers a JoinProgress. Its second argument says whether a realm was given. If
     * reserveRebuild throws, the flag stays 5 and the realm is committed but left open.
     */
    fun finishMultiPart(moderator: DownloadModerator, task: DownloadTask, realm: Realm?, postProcessing: Boolean = true) {
      task.progress = 100f
      task.flags = 5

      if (postProcessing) {
        moderator.manager.partitionAllocator?.removeTask(task)
      }
      try {
        val needsRebuild = moderator.manager.partitionAllocator?.reserveRebuild(task) ?: false
        task.flags = 6

        val id = task.id
        realm?.commitTransactionIfActive()
        realm?.close()

        moderator.manager.partitionAllocator?.addRebuilder(JoinProgress(id, moderator, needsRebuild), realm != null)
      } catch (e: DownloadAllocationException) {
        AppUtils.showToast(
          moderator.manager.handler,
          moderator.manager.service,
          e.message
        )
        realm?.commitTransactionIfActive()
      }
    }

    /**
     * Expects a non-empty subTasks list and non-null tempPath and folder. It moves the first
     * chunk's temp file to the task folder under its actual file name and returns false only when
     * the callback scheduled the rebuild and closed the realm.
     */
    @Throws(StoragePermissionDenialException::class)
    fun finishSinglePart(
      moderator: DownloadModerator,
      task: DownloadTask,
      realm: Realm?,
      postProcessing: Boolean = true
    ): Boolean {
      task.progress = 100f
      val firstChunk = task.subTasks.first()!!
      val contentKey = firstChunk.countValue.toString()
      if (postProcessing) {
        moderator.manager.partitionAllocator?.removeTask(task)
      }

      // A duration of 0 means the size was not known up front, so the moved file's size becomes
      // the task size.
      if (firstChunk.duration == 0L) {
        task.size =
          DocumentFileUtils.getFileSize(
            moderator.manager.service,
            task.tempPath!!,
            contentKey
          )
      }
      val result = Ref.BooleanRef()
      // Starts true and stays true unless isCancelled schedules the rebuild.
      result.element = true

      val callback = FinishSinglePartCallback(moderator, task, realm, result)

      DocumentFileUtils.moveFile(
        moderator.manager.service,
        DocumentFileUtils.buildPath(task.tempPath!!, contentKey),
        DocumentFileUtils.buildPath(task.folder!!, task.getActualFileName()),
        callback
      )
      return result.element
    }

    private class FinishSinglePartCallback(
      private val moderator: DownloadModerator,
      private val task: DownloadTask,
      private val realm: Realm?,
      private val result: Ref.BooleanRef
    ) : DocumentFileUtils.MoveCallback {

      /**
       * Tries to schedule the rebuild: on success it sets flag 6, commits and closes the realm and
       * registers a JoinProgress. On allocation failure flag 5 is restored, changes are committed
       * and the failure reported. Every path returns true.
       */
      override fun isCancelled(): Boolean {
        try {
          val needsRebuild = moderator.manager.partitionAllocator?.reserveRebuild(task) ?: false
          task.flags = 6

          val id = task.id
          realm?.commitTransactionIfActive()
          realm?.close()

          moderator.manager.partitionAllocator?.addRebuilder(JoinProgress(id, moderator, needsRebuild), realm != null)
          // Only a successful schedule clears the result, which tells finishSinglePart that the
          // realm is closed.
          result.element = false
        } catch (e: DownloadAllocationException) {
          task.flags = 5
          realm?.commitTransactionIfActive()

          // A queued task with a realm reports through onQueueTaskError and needs a Queue holding
          // it, or the !! throws.
          if (task.isQueued()) {
            if (realm != null) {
              val queueTask = realm.where(Queue::class.java)
                .equalTo("tasks.id", task.id)
                .findFirst()
              moderator.manager.taskListener.onQueueTaskError(
                queueTask!!, task, "No more space available to move the file."
              )
              return true
            }
          }
          moderator.manager.taskListener.onTaskFailed(task, "No more space available to move the file.")
        }
        return true
      }

      /**
       * On success the file is finalized when state is 4 and no fileName is set, cookies are
       * cleared, flag 8 and expireDate set, and progress 1 reported. On failure the message is
       * kept in cookies, and both paths commit any open transaction.
       */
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

          moderator.manager.taskListener.onTaskProgress(task, 1)
          if (!task.isQueued()) {
            moderator.manager.taskListener.onTaskCompleted(task)
          }
        } else {
          task.cookies = message
        }
        realm?.commitTransactionIfActive()
      }
    }
  }
}
