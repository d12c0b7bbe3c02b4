/*
 * A foreground service that owns one QueueManager and keeps the process and CPU alive while
 * downloads, queues, schedules and file joining run. Commands arrive as EventBus MessageEvent
 * posts and as start Intents, each carrying an integer code, and are forwarded to the manager.
 * Results come back through the TaskListener, which reposts progress to EventBus and raises
 * toasts, snackbars, vibration or per-task notifications. Two async Realm queries count active
 * tasks and queues to drive the ongoing notification and a busy flag that autoShutdownIfIdle
 * checks before stopping. onCreate must run first, because it builds the notification builder,
 * handler and manager that the other methods use.
 */
package com.daltano.watercat.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.Process
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.format.Formatter
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.activity.PrivateBoxActivity
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.dialog.DialogActivity
import com.daltano.watercat.download.PartitionAllocator
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.connect.listener.TxtReader
import com.daltano.watercat.progress.DownloadReport
import com.daltano.watercat.download.report.listener.TaskListener
import com.daltano.watercat.util2.noData
import com.daltano.watercat.util2.unregisterReceiverSafely
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.progress.DownloadStatus
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.FormatUtils
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ValueChangeTracker

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.kotlin.oneOf

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.get

/**
 * As a PartitionAllocator.UsageListener it gets speed and progress through onUsageChanged, which
 * rewrites the title and progress bar of the same ongoing notification that updateNotification
 * edits.
 */
class DownloadService : Service(), PartitionAllocator.UsageListener {

  /**
   * Resolved from Koin on first use; mode NONE means the lazy init takes no lock.
   */
  private val settings: AppSettings by lazy(LazyThreadSafetyMode.NONE) { get<AppSettings>() }
  /**
   * Opened on first use by observeDownloadCounts in onCreate and closed in onDestroy; Realm
   * instances are bound to their opening thread, so autoShutdownIfIdle and executeSchedule open
   * their own instead.
   */
  private val realm by lazy { Realm.getDefaultInstance() }
  /**
   * Backed by a background HandlerThread created in onCreate; shared with QueueManager and used to
   * post every toast; its looper is quit in onDestroy.
   */
  private var handler: Handler? = null
  /**
   * Partial lock acquired with no timeout in onCreate and held until onDestroy releases it.
   */
  private var wakeLock: PowerManager.WakeLock? = null
  /**
   * One builder is reused for the foreground notification; each edit plus notify under
   * NOTIFICATION_ID keeps earlier settings unless a later call overwrites them.
   */
  private var notificationBuilder: NotificationCompat.Builder? = null

  /**
   * Null before onCreate and after onDestroy; every command goes through ?. so commands arriving
   * then are dropped silently.
   */
  private var downloadManager: QueueManager? = null
  /**
   * Written by the Realm change listeners; activeQueueCount is also read by onUsageChanged to
   * rebuild the content text.
   */
  private var activeTaskCount = 0
  private var activeQueueCount = 0
  /**
   * Set only by a scheduled start in onStartCommand and consumed once by disableWifiForSchedule.
   */
  private var shouldDisableWifi = false

  /**
   * Assigned in onCreate; its constructor registers it with ConnectivityManager, and onDestroy
   * unregisters it.
   */
  private lateinit var connectivityMonitorCallback: ConnectivityMonitor

  // Live results observed for the notification counters
  private var taskResults: RealmResults<DownloadTask>? = null
  /**
   * Kept as fields so the async results stay strongly reachable while their listeners are
   * attached, and so onDestroy can remove those listeners.
   */
  private var queueResults: RealmResults<Queue>? = null

  // Reports whether nothing is running any more
  private val busyStateObserver = ValueChangeTracker(object : ValueChangeTracker.Listener<Boolean> {
    // Acts only when the pushed value is true, meaning zero active tasks and queues: the title is
    // reset to a speed of 0 so the last reported speed does not linger.
    override fun onValueChanged(old: Boolean, new: Boolean) {
      if (new) {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationBuilder!!.setContentTitle(FormatUtils.formatSpeed(getServiceContext(), 0L))
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder!!.build())
      }
    }
  })

  /**
   * Returns the service itself; used inside anonymous objects where this would mean the object.
   */
  fun getServiceContext(): Context = this

  // ----------------------------------------------------------------
  private val taskListener = object : TaskListener {

    // Posts the report first and the chunk status second, so subscribers see them in that order.
    override fun onReportAndChunksUpdated(report: DownloadReport, chunksMessageEvent: DownloadStatus.ChunkStatus) {
      EventBus.getDefault().post(report)
      EventBus.getDefault().post(chunksMessageEvent)
    }

    override fun onDownloadStarted(task: DownloadTask) {
      Log.d("--------", "onDownloadStarted")
    }

    override fun onConnecting(task: DownloadTask) {
    }

    // Only a failed connect, meaning a non-null message, leads to an idle check; a successful
    // connect does nothing here.
    override fun onConnectFinished(task: DownloadTask, errorMessage: String?) {
      if (errorMessage != null) autoShutdownIfIdle()
    }

    override fun onTaskWarning(task: DownloadTask, message: String?) {
    }

    override fun onTaskProgress(task: DownloadTask, progress: Int) {
    }

    // Toast text is the file name, a space, then the error message.
    override fun onTaskFailed(task: DownloadTask, errorMessage: String?) {
      AppUtils.showToast(
          handler,
          this@DownloadService,
          "${task.buildFileName()} $errorMessage"
      )
      autoShutdownIfIdle()
    }

    override fun onTaskCancelled(task: DownloadTask) {
    }

    // Steps run in order: snackbar, toast, early exit for state 4, then either a plain vibration
    // or a notification, then the idle check. For example, options {"vibration"} give a 200 ms
    // direct vibration, while {"notification","vibration"} build a notification and skip the
    // direct vibration.
    override fun onTaskCompleted(task: DownloadTask) {
      val options = settings.notifyOnCompleted

      // --- Snackbar ---
      if (options.contains("snackbar") && (MainActivity.isForeground || PrivateBoxActivity.isResumed) && !task.isQueued()) {
        // Reached only when MainActivity or PrivateBoxActivity is showing and the task is not part
        // of a queue.
        val extras = Bundle(4).apply {
          putString("file", task.getFilePath())
          putString("name", task.buildFileName())
          putString("action", "task_completed")
          putString("mime", task.contentType)
        }

        // A state 4 task sends its snackbar event to PrivateBoxActivity; every other state sends
        // it to MainActivity.
        EventBus.getDefault().post(if (task.state == 4) {
          PrivateBoxActivity.MessageEvent("openSnackbar", extras)
        } else {
          MainActivity.MessageEvent("openSnackbar", extras)
        })
      }

      // --- Toast ---
      if (options.contains("toast") && !MainActivity.isForeground) {
        AppUtils.showToast(
            handler,
            getServiceContext(),
            getString(R.string.downloaded_successfully, task.buildFileName())
        )
      }

      // --- Private box tasks get no notification ---
      if (task.state == 4) {
        // The snackbar and toast above have already run for these tasks; only vibration and the
        // notification are skipped.
        autoShutdownIfIdle()
        return
      }

      // --- Vibration only ---
      if (!options.contains("notification") && options.contains("vibration")) {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
          // API 26 and up take a VibrationEffect; older releases use the deprecated duration call.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
          } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(200)
          }
        }
      }

      // --- Completion notification ---
      else if (options.contains("notification")) {
        // Throws if the task yields no document file, so a completion notification needs the file
        // to exist.
        val file = task.getDocumentFile(getServiceContext())!!
        val intent = DocumentFileUtils.createViewIntent(getServiceContext(), file)

        // Open the file itself when an app can handle it, otherwise the task details
        val launchActivity: Intent = if (!task.isQueued() && intent.resolveActivity(packageManager) != null) {
          // Auto-open happens only on this branch, so a queued task or a file that no app can open
          // is never started.
          if (settings.isAutoOpenFileOnComplete) {
            startActivity(intent)
          }
          intent
        } else {
          // Fallback for queued tasks or files no app resolves: CLEAR_TOP with SINGLE_TOP reuses a
          // running MainActivity and passes the task id with the detail action.
          Intent(getServiceContext(), MainActivity::class.java)
              .setAction("open_detail_task")
              .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
              .putExtra("taskId", task.id)
        }

        // Using task.id as the request code gives each task its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of one already held for the same id.
        val launchPi = PendingIntent.getActivity(
            getServiceContext(), task.id, launchActivity, PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Posted on the task channel under task.id, so each completed file keeps its own entry
        // apart from the foreground notification.
        with(NotificationCompat.Builder(getServiceContext(), NOTIFICATION_CHANNEL_TASK)) {
          setSmallIcon(R.drawable.ic_stat_done)
          setAutoCancel(true)
          setOngoing(false)
          setOnlyAlertOnce(true)
          setContentIntent(launchPi)
          setWhen(System.currentTimeMillis())

          // Notification title is the file name
          setContentTitle(task.buildFileName())

          // Sound alert
          setSound(Uri.parse(settings.getNotificationSoundUri()), AudioManager.STREAM_NOTIFICATION)

          // Content text shows completion status and total size
          val sizeStr = Formatter.formatFileSize(getServiceContext(), task.getTotalSize())
          setContentText("${getString(R.string.completed)} — $sizeStr")

          setTicker(getString(R.string.downloaded_successfully, task.buildFileName()))

          // Optional vibration
          if (options.contains("vibration")) {
            setVibrate(longArrayOf(200))
          }

          getSystemService(NOTIFICATION_SERVICE)
              .let { it as NotificationManager }
              .notify(task.id, build())
        }
      }
      // Reached for every completion except state 4, which has already returned after its own idle
      // check.
      autoShutdownIfIdle()
    }

    override fun onChunksUpdated(chunksMessageEvent: DownloadStatus.ChunkStatus) {
      EventBus.getDefault().post(chunksMessageEvent)
    }

    override fun onReportUpdated(report: DownloadReport) {
      EventBus.getDefault().post(report)
    }

    override fun onTaskPaused(task: DownloadTask) {
    }

    override fun onTaskRetry(task: DownloadTask) {
    }

    // Each queue task error shows a toast and then triggers an idle check.
    override fun onQueueTaskError(queue: Queue, task: DownloadTask, msg: String?) {
      AppUtils.showToast(handler, this@DownloadService, msg.toString())
      autoShutdownIfIdle()
    }

    // Only shows a summary toast with the queue name and the counts of its tasks in states 8 and
    // 9; unlike the other end events it does not run autoShutdownIfIdle.
    override fun onQueueCompleted(queue: Queue) {
      AppUtils.showToast(
          handler,
          getServiceContext(),
          getString(
              R.string.queue_completed,
              queue.name,
              queue.tasks.where().equalTo("state", 8).count(),
              queue.tasks.where().equalTo("state", 9).count()
          )
      )
    }
  }

  // ----------------------------------------------------------------
  // Notification actions and battery receiver
  // ----------------------------------------------------------------
  private val actionReceiver = object : BroadcastReceiver() {
    // One receiver serves both the global registration and the local registration for
    // NOTIF_SHUTDOWN, and it dispatches on the action string.
    override fun onReceive(context: Context, intent: Intent) {
      when (intent.action) {
        NOTIF_PAUSE    -> downloadManager?.stopAllTransfers()
        "com.example.watercat.core.proc.ACTION_STOP_JOINER" -> downloadManager?.stopJoin()
        NOTIF_SHUTDOWN -> {
          shutdown()
        }
        // ACTION_BATTERY_CHANGED is sticky, so this check also runs as soon as onCreate registers.
        // For example, with the limit on, a level limit of 15 and a reading of 12 while not
        // charging, the service shows a toast and shuts down; while charging it never does.
        Intent.ACTION_BATTERY_CHANGED -> {
          if (!QueueManager.isCharging(context) && settings.isLimitBattery &&
                          QueueManager.getBatteryPercent(intent) <= settings.batteryLevelLimit) {
            Toast.makeText(context, R.string.app_has_terminated, Toast.LENGTH_SHORT).show()
            shutdown()
          }
        }
      }
    }
  }

  // ----------------------------------------------------------------
  // Life‑cycle
  // ----------------------------------------------------------------
  override fun onCreate() {
    // Set before any other setup, so isServiceRunning reports true during the rest of onCreate.
    isRunning = true
    // Keep the CPU awake while the service runs
    wakeLock = (getSystemService(POWER_SERVICE) as PowerManager)
        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
    wakeLock!!.acquire()
    // Set initial network availability
    QueueManager.setNetworkReady(NetworkUtils.isConnected(this) && (!settings.isWifiOnly || NetworkUtils.isWifiConnected(this)))

    // Must run before any broadcast is expected: the notification's pause and shutdown actions,
    // battery changes and the joiner stop action all arrive here.
    registerReceiver(actionReceiver, IntentFilter().apply {
      addAction(NOTIF_PAUSE)
      addAction(NOTIF_SHUTDOWN)
      addAction(Intent.ACTION_BATTERY_CHANGED)
      addAction("com.example.watercat.core.proc.ACTION_STOP_JOINER")
    })
    // Lets senders inside the app request shutdown through LocalBroadcastManager as well.
    LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, IntentFilter(NOTIF_SHUTDOWN))
    // Registers onReceiveMessageEvent; with the default posting mode it runs on whichever thread
    // posts the event.
    EventBus.getDefault().register(this)

    connectivityMonitorCallback = ConnectivityMonitor()

    // Foreground notification
    val intentToRun = Intent(getServiceContext(), MainActivity::class.java)
        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
    // Both broadcast PendingIntents use request code 0 but differ by action, so they stay
    // distinct.
    val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
    val pendingIntent = PendingIntent.getActivity(getServiceContext(), 0, intentToRun, pendingFlags)
    val pendingPause = PendingIntent.getBroadcast(getServiceContext(), 0, Intent(NOTIF_PAUSE).setPackage(packageName), pendingFlags)
    val pendingCancel = PendingIntent.getBroadcast(getServiceContext(), 0, Intent(NOTIF_SHUTDOWN).setPackage(packageName), pendingFlags)
    notificationBuilder = NotificationCompat.Builder(getServiceContext(), NOTIFICATION_CHANNEL_SERVICE).apply {
      setContentIntent(pendingIntent)
      setOngoing(true)
      setAutoCancel(false)
      setOnlyAlertOnce(true)
      setWhen(System.currentTimeMillis())
      setContentTitle(FormatUtils.formatSpeed(getServiceContext(), 0L))
      setContentText(getString(R.string.queue_downloading, 0, 0))
      setSmallIcon(R.drawable.ic_stat_done)
      addAction(R.drawable.baseline_pause_24, getString(R.string.pause_all), pendingPause)
      addAction(R.drawable.baseline_power_settings_new_24, getString(R.string.shutdown), pendingCancel)

      // The accent color is set only above API 23.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
        setColor(ContextCompat.getColor(getServiceContext(), R.color.colorAccent))
      }
    }

    val serviceThread = HandlerThread("LuckNut", Process.THREAD_PRIORITY_BACKGROUND).apply {
      start()
    }
    handler = Handler(serviceThread.looper)

    // Created after the handler exists, since the manager is given that handler and the task
    // listener.
    downloadManager = QueueManager(this, handler!!, taskListener)

    // Promotes the service with the shared builder before the count observers first edit it.
    startForeground(
      NOTIFICATION_ID, notificationBuilder!!.build()
    )

    // Started last; the first counts arrive once the async queries finish, and that first push
    // also sets the busy flag.
    observeDownloadCounts()
  }

  /**
   * The flag is cleared before the settings check, so a schedule gets at most one attempt. From
   * API 29 on nothing is switched off, yet the flag is still cleared.
   */
  private fun disableWifiForSchedule() {
    if (shouldDisableWifi) {
      shouldDisableWifi = false
      if (settings.isTurnOffNetworkOnScheduleCompleted) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          val wifiManager = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
          @Suppress("DEPRECATION")
          wifiManager.isWifiEnabled = false
        }
      }
    }
  }

  /**
   * Needs all three: no activity resumed, the busy flag true, and auto-shutdown on. It then
   * confirms from the database that no queue has state 1 and no task has a rebuild state code or
   * state 16 before it stops.
   */
  private fun autoShutdownIfIdle() {
    // Shut down when no activity is open and no queue or task is left running
    if (!BaseActivity.isResumed && busyStateObserver.getLatest() &&
        settings.isAutoShutdownOnAllCompleted) {
      // Opens and closes its own instance rather than using the field realm, which is bound to the
      // thread that opened it.
      val realm = Realm.getDefaultInstance()
      val activeQueues = realm.where(Queue::class.java).equalTo("state", 1)
      if (activeQueues.noData()) {
        val remainingTasks = realm.where(DownloadTask::class.java)
            .oneOf("state", StatusMessages.getRebuildStateCodes())
            .or()
            .equalTo("state", 16)
        if (remainingTasks.noData()) {
          AppUtils.showToast(handler, this, getString(R.string.notif_auto_shutdown))
          disableWifiForSchedule()
          shutdown()
        }
      }
      realm.close()
    }
  }

  /**
   * Start-only service; binding returns null.
   */
  override fun onBind(intent: Intent): IBinder? = null

  /**
   * Listeners are removed before the manager and realm close, so no change callback runs on a
   * closed realm.
   */
  override fun onDestroy() {
    (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(connectivityMonitorCallback)
    taskResults?.removeAllChangeListeners()
    queueResults?.removeAllChangeListeners()
    downloadManager?.close()
    realm.close()
    unregisterReceiverSafely(actionReceiver)
    LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver)
    EventBus.getDefault().unregister(this)
    wakeLock?.release()
    // quitSafely lets messages already due on the service thread finish, then stops the looper.
    handler?.looper?.quitSafely()
    isRunning = false

    // Cancel foreground notification
    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).apply {
      // The notification is reposted as not ongoing, then removed from the foreground and
      // cancelled.
      notificationBuilder!!.setOngoing(false)
      notify(NOTIFICATION_ID, notificationBuilder!!.build())
      stopForeground(true)
      cancel(NOTIFICATION_ID)
    }
    // Cleared last, so any command posted after destruction finds no manager and is dropped.
    downloadManager = null
  }

  // ----------------------------------------------------------------
  // EventBus handler
  // ----------------------------------------------------------------
  @Subscribe
  fun onReceiveMessageEvent(event: MessageEvent) {
    // Codes not listed here, such as 8, 15, 19, 20, 23 and 26, match no branch and are ignored.
    when(event.action) {
      // ---------- Single tasks ----------
      1 -> downloadManager?.addTask(event.extras.getString("url"))
      2 -> downloadManager?.pauseTasksOutsideBox()
      3 -> downloadManager?.resumeAllTasks()
      4 -> downloadManager?.pauseAllTasks()
      5 -> downloadManager?.resumeTasks(event.extras.getIntegerArrayList("taskId"))
      6 -> downloadManager?.pauseTasks(event.extras.getIntegerArrayList("taskId"))
      7 -> downloadManager?.redownloadTasks(event.extras.getIntegerArrayList("taskId"))

      // ---------- Queues ----------
      9 -> downloadManager?.startQueues(event.extras.getIntegerArrayList("queueId"))
      10 -> downloadManager?.stopQueues(event.extras.getIntegerArrayList("queueId"))
      11 -> downloadManager?.stopQueuesOutsideBox()
      12 -> downloadManager?.stopQueuesInBox()
      13 -> downloadManager?.redownloadQueues(event.extras.getIntegerArrayList("queueId"),
          event.extras.getBoolean("downloadCompletedItem"))
      14 -> downloadManager?.shutdownQueues()

      // ---------- Schedules ----------
      16 -> downloadManager?.scheduleAlarms(event.extras.getIntegerArrayList("scheduleId"))
      17 -> downloadManager?.cancelSchedules(event.extras.getIntegerArrayList("scheduleId"))
      18 -> downloadManager?.stopRunningSchedules()

      // ---------- Import / File joining ----------
      21 -> {
        // Returns silently when no txt extra is given.
        val uriText = event.extras.getString("txt") ?: return
        val listener = object : TxtReader.ProgressListener {
          override fun onCompleted(addedCount: Int) {
            // A count of 0 shows the no-tasks text on both success and error, and the error
            // message is not shown in that case.
            val text = if (addedCount == 0) {
              getServiceContext().getString(R.string.no_tasks_added)
            } else {
              getServiceContext().getString(R.string.added_n_tasks, addedCount)
            }
            AppUtils.showToast(handler, getServiceContext(), text)
          }

          override fun onError(addedCount: Int, message: String) {
            val text = if (addedCount == 0) {
              getServiceContext().getString(R.string.no_tasks_added)
            } else {
              getServiceContext().getString(R.string.added_n_tasks_with_error, addedCount, message)
            }
            AppUtils.showToast(handler, getServiceContext(), text)
          }
        }

        // The reader is started only when the manager exists.
        downloadManager?.let {
          TxtReader(it, uriText,
              event.extras.getBoolean("downloadNow"),
              event.extras.getBoolean("privateBox"),
              listener)
              .start()
        }
      }

      22 -> {
        // File joining needs the task ids and the folder; file_001 is null when joining by task ids.
        val chunkTaskIds = event.extras.getIntegerArrayList("taskId") ?: return
        // May be null, while a missing task id list or folder ends the request at once.
        val outputFileName = event.extras.getString("file_001")
        val saveTo = event.extras.getString("save_to") ?: return

        // Build a notification for the joiner progress
        val stopIntent = PendingIntent.getBroadcast(
            getServiceContext(), 0,
            Intent("com.example.watercat.core.proc.ACTION_STOP_JOINER"),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The builder is passed to joinFiles, not posted here.
        val joinerNotification = NotificationCompat.Builder(getServiceContext(), NOTIFICATION_CHANNEL_SERVICE).apply {
          setOngoing(true)
          setAutoCancel(false)
          setOnlyAlertOnce(true)
          setWhen(System.currentTimeMillis())
          setContentTitle(getString(R.string.file_joiner))
          setSmallIcon(R.drawable.ic_stat_done)
          addAction(R.drawable.baseline_stop_24, getString(R.string.stop), stopIntent)
        }

        // Only a storage permission denial is caught and shown as a toast; any other exception
        // leaves the subscriber.
        try {
          downloadManager?.joinFiles(
              event.extras.getBoolean("deletePartFiles", false),
              outputFileName,
              saveTo,
              chunkTaskIds,
              joinerNotification
          )
        } catch (e: StoragePermissionDenialException) {
          AppUtils.showToast(handler, getServiceContext(), e.message)
        }
      }

      // ---------- Service shutdown ----------
      24 -> shutdown()

      // A missing taskId extra reaches applySpeedLimit as 0.
      25 -> downloadManager?.applySpeedLimit(event.extras.getInt("taskId", 0))

      27 -> {
        // Reports 0 when there is no manager or partition allocator.
        EventBus.getDefault().post(MainActivity.MessageEvent("quota") {
          it.putLong("quotaLeft", downloadManager?.partitionAllocator?.quotaLeft ?: 0L)
        })
      }

      28 -> {
        val qm = downloadManager ?: return
        // Runs as a coroutine in the manager's scope instead of inside the subscriber call.
        qm.coroutineScope.launch {
          qm.partitionAllocator?.publishStorageInfo()
        }
      }
    }
  }

  // ----------------------------------------------------------------
  // Started with an Intent
  // ----------------------------------------------------------------
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent, or one without the extra, gives null or -1, and both fall to the empty else
    // branch.
    val action = intent?.getIntExtra("receive_task_from_activity_to_service", -1)
    when (action) {
      // add a task by URL
      1 -> {
        downloadManager?.addTask(intent!!.getStringExtra("url"))
      }
      // scheduled alarm for queue / task
      16 -> {
        // Only alarm-driven starts arm the Wi-Fi turn-off used when auto-shutdown later runs.
        if (intent!!.hasExtra("scheduleId")) {
          shouldDisableWifi = true
          executeSchedule(intent.getIntExtra("scheduleId", 0))
        }
      }
      else -> {}
    }
    // START_NOT_STICKY: if the system kills the service, it is not recreated until it is started
    // again.
    return START_NOT_STICKY
  }


  /**
   * An inner class so the callbacks can reach the service's context.
   */
  private inner class ConnectivityMonitor : ConnectivityManager.NetworkCallback() {

    init {
      // Two transport types in one request match a network that has either of them.
      val request = NetworkRequest.Builder()
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        .build()
      val manager = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
      manager.registerNetworkCallback(request, this)
    }

    override fun onAvailable(network: Network) {
      // Reads wifiOnly straight from shared preferences, whereas onCreate uses
      // settings.isWifiOnly. For example, with wifiOnly true and only cellular connected, the
      // network is not ready.
      QueueManager.setNetworkReady(NetworkUtils.isConnected(getServiceContext()) && (!PreferenceManager.getDefaultSharedPreferences(getServiceContext())
        .getBoolean("wifiOnly", false) || NetworkUtils.isWifiConnected(getServiceContext())))
    }

    override fun onLost(network: Network) {
      // Any lost matching network sets not ready, even if another one remains; a later onAvailable
      // evaluates again.
      QueueManager.setNetworkReady(false)
    }
  }

  // ----------------------------------------------------------------
  // Shutdown & UI helpers
  // ----------------------------------------------------------------
  private fun shutdown() {
    // Asks open activities to finish, then stops the service; the cleanup itself happens in
    // onDestroy.
    EventBus.getDefault().post(BaseActivity.FinishMessage())
    stopForeground(true)
    stopSelf()
  }

  /**
   * Synchronized because both Realm listeners and any other caller share the builder and the
   * counters.
   */
  @Synchronized
  private fun updateNotification() {
    val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    notificationBuilder!!.setContentText(getString(R.string.queue_downloading, activeQueueCount, activeTaskCount))
    notificationManager.notify(NOTIFICATION_ID, notificationBuilder!!.build())
    // Pushes true only when both counts are zero; for example, 0 tasks and 2 queues pushes false.
    busyStateObserver.push(activeTaskCount == 0 && activeQueueCount == 0)
  }

  // ----------------------------------------------------------------
  // Realm count observers
  // ----------------------------------------------------------------
  private fun observeDownloadCounts() {
    // Counts tasks in state 16 or 3; each change in the result set rewrites the notification text.
    taskResults = realm.where(DownloadTask::class.java)
        .equalTo("state", 16).or()
        .equalTo("state", 3)
        .findAllAsync().apply {
      addChangeListener(object : RealmChangeListener<RealmResults<DownloadTask>> {
        override fun onChange(element: RealmResults<DownloadTask>) {
          activeTaskCount = element.size
          updateNotification()
        }
      })
    }

    // Counts queues in state 1, the same state autoShutdownIfIdle treats as active.
    queueResults = realm.where(Queue::class.java)
        .equalTo("state", 1)
        .findAllAsync().apply {
      addChangeListener(object : RealmChangeListener<RealmResults<Queue>> {
        override fun onChange(element: RealmResults<Queue>) {
          activeQueueCount = element.size
          updateNotification()
        }
      })
    }
  }

  // ----------------------------------------------------------------
  // Speed / usage callback from PartitionAllocator
  // ----------------------------------------------------------------
  override fun onUsageChanged(
    bytesPerSecond: Int,
    minuteHistory: IntArray?,
    overallProgress: Pair<Int, Float>
  ) {
    Log.d(TAG, "onGlobalSpeedChanged: ${overallProgress.first} => ${FormatUtils.formatPercent(overallProgress.second)}")

    // For example, a value of 42.7 shows 42 of 100, while 0 sets max and progress to 0, which
    // hides the bar.
    val isDownloading = overallProgress.second > 0
    notificationBuilder!!.apply {
      setContentTitle(FormatUtils.formatSpeed(this@DownloadService, bytesPerSecond.toLong()))
      setProgress(if (isDownloading) 100 else 0, if (isDownloading) overallProgress.second.toInt() else 0, false)
      // When nothing is downloading, the text is rebuilt with the current queue count and a task
      // count of 0.
      if (!isDownloading) setContentText(getString(R.string.queue_downloading, activeQueueCount, 0))
    }

    (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
        .notify(NOTIFICATION_ID, notificationBuilder!!.build())

    // The history is forwarded to MainActivity only when the allocator supplies one.
    if (minuteHistory != null) {
      EventBus.getDefault().post(MainActivity.MessageEvent("update5MinsSpeed") { it.putIntArray("update5MinsSpeed", minuteHistory) })
    }

    // The ticker stops only when the busy flag is true and every entry in the history is zero.
    if (busyStateObserver.getLatest() && minuteHistory != null && minuteHistory.sum() == 0)
      downloadManager?.partitionAllocator?.stopTicker()
  }

  fun showTaskDialog(currentTask: DownloadTask) {
    // A task whose flags equal 9 opens dialog type 1; any other value opens type 2.
    EventBus.getDefault().post(DialogActivity.MessageEvent(if (currentTask.flags == 9) 1 else 2) {
      it.putParcelable("Task", currentTask)
    })
  }

  /**
   * Dialog type 3 gets the new task as a parcel and only the id of the existing one.
   */
  fun showDuplicateTaskDialog(newTask: DownloadTask, oldTask: DownloadTask) {
    EventBus.getDefault().post(DialogActivity.MessageEvent(3) {
      it.putParcelable("newlyTask", newTask)
      it.putInt("oldTaskId", oldTask.id)
    })
  }

  /**
   * The realm is closed before dispatch because only the id is needed. The item must hold a task
   * or a queue, otherwise the !! throws; an unknown id just returns.
   */
  private fun executeSchedule(scheduleId: Int) {
    Log.d(TAG, "executeSchedule: scheduleId $scheduleId")
    val realm = Realm.getDefaultInstance()
    val queueItem =
        realm.where(QueueItem::class.java).equalTo("id", scheduleId).findFirst() ?: run {
          realm.close()
          return
        }
    val task = queueItem.task
    val id = if (task != null) task.id else queueItem.queue!!.queueId
    realm.close()
    if (task != null) {
      downloadManager?.resumeTasks(ArrayList<Int>(1).apply { add(id) })
    } else {
      downloadManager?.startQueues(ArrayList<Int>(1).apply { add(id) })
    }
  }

  /**
   * Notification ids, action strings and channel ids shared across the service.
   */
  companion object {
    private const val TAG = "example.wdm:Download"
    private const val NOTIFICATION_ID = -1
    private const val NOTIF_PAUSE = "notifPause"
    private const val NOTIF_SHUTDOWN = "notifShutdown"
    private const val NOTIFICATION_CHANNEL_TASK = "com.example.watercat.task"
    private const val NOTIFICATION_CHANNEL_SERVICE = "com.example.watercat.service"

    /**
     * Volatile because other components read it, possibly from other threads, through
     * isServiceRunning.
     */
    @Volatile
    private var isRunning = false

    fun isServiceRunning() = isRunning
  }

  /**
   * The action is one of the integer codes handled in onReceiveMessageEvent; extras default to an
   * empty Bundle.
   */
  data class MessageEvent(val action: Int, val extras: Bundle = Bundle()) {
    /**
     * Lets callers fill the extras inline, for example MessageEvent(1) { it.putString("url", u) }.
     */
    constructor(action: Int, extrasFiller: (Bundle) -> Unit) : this(
            action,
            Bundle().also(extrasFiller)
    )
  }
}
