/*
 * Shows one download task, chosen by an integer id, in a hosted detail fragment and builds an
 * options menu whose items follow the task's and its queue's state. onCreate queries the task
 * asynchronously from Realm. TaskChangeListener waits for that load, then hands observation to the
 * activity's own onChange and, for queued tasks, also watches the containing Queue. Every change
 * re-runs updateMenu. Menu actions either post numbered DownloadService.MessageEvent objects on
 * EventBus carrying the task id, or write to Realm in async transactions for speed limit, delete
 * and private-box moves. The id survives recreation through saved state, and onDestroy detaches
 * listeners before closing the activity's Realm instance.
 */
package com.daltano.watercat.activity

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.daltano.watercat.R
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.dialog.DialogEditTask
import com.daltano.watercat.dialog.SpeedLabelUpdater
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.fragment.TaskDetailsFragmentArgs
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.util2.unlockOrientation
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.fragment.SeekBarChangeAdapter
import com.daltano.watercat.fragment.TaskDetailFragment
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.FormatUtils
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmObject
import org.greenrobot.eventbus.EventBus

class ActivityTaskDetail : ServiceStartingActivity(), RealmChangeListener<DownloadTask> {

    /**
     * Opened on first use and closed in onDestroy; the task, the queue and the speed-limit and
     * move transactions all go through this instance.
     */
    private val realm by lazy { Realm.getDefaultInstance() }
    /**
     * Holds the result of findFirstAsync, which stays unloaded until the query completes, so
     * readers must check isValid/isLoaded first.
     */
    private var task: DownloadTask? = null
    private var taskId = 0
    /**
     * Set only when the loaded task reports isQueued; until then updateMenu treats the task as not
     * queued.
     */
    private var taskGroup: Queue? = null
    private var groupListener: RealmChangeListener<Queue>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_detail)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle(R.string.general)
        }
        // A saved id takes priority over the launching intent, and the intent falls back to 0 when
        // it has no "id" extra.
        taskId = savedInstanceState?.getInt("id")
            ?: intent.getIntExtra("id", 0)
        // After recreation the fragment manager still holds the fragment under "taskF", so it is
        // reused rather than rebuilt from the arguments.
        val f = supportFragmentManager.findFragmentByTag("taskF") ?: TaskDetailsFragmentArgs(taskId).build()
        supportFragmentManager.beginTransaction().replace(R.id.container, f, "taskF").commit()

        task = realm.where(DownloadTask::class.java).equalTo("id", taskId).findFirstAsync()
        // The listener gets both the activity and the detail reference so it can finish the
        // activity if the loaded result is not a valid task.
        task?.addChangeListener(TaskChangeListener(this, this))
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.list_long_tap, menu)
        menu.findItem(R.id.action_select_all).isVisible = false
        // Kept so that Realm change callbacks can refresh visibility after the menu exists;
        // updateMenu returns early while it is null.
        optionsMenu = menu
        updateMenu()
        return super.onCreateOptionsMenu(menu)
    }

    private fun updateMenu() {
        val menu = optionsMenu ?: return
        var notQueued = true
        // An invalid queue leaves notQueued true, so the menu falls back to the per-task rules.
        taskGroup?.let { group ->
            if (group.isValid) {
                // When the queue's state is exactly 1, pause, resume, restart and edit
                // are hidden and the per-task rules below are skipped.
                notQueued = group.state != 1
                menu.findItem(R.id.action_pause).isVisible = notQueued
                menu.findItem(R.id.action_resume).isVisible = notQueued
                menu.findItem(R.id.action_restart).isVisible = notQueued
                menu.findItem(R.id.action_edit).isVisible = notQueued
            }
        }
        // The per-task rules overwrite the queue-based visibility set just above. Example: flags 3
        // gives isPaused true, so pause is shown and resume hidden. Flags 8 gives isDownloading
        // true, which shows restart, delete and share.
        if (notQueued && task!!.isValid) {
            val status = task!!.flags
            val isInterrupted = task!!.isInterrupted()
            val isPaused = status == 3 || status == 6 || status == 7 || isInterrupted
            menu.findItem(R.id.action_pause).isVisible = isPaused
            menu.findItem(R.id.action_resume).isVisible = !isPaused
            val isDownloading = status == 4 || status == 9 || status == 8
            menu.findItem(R.id.action_restart).isVisible = isDownloading
            menu.findItem(R.id.action_delete).isVisible = isDownloading || !isPaused
            menu.findItem(R.id.action_edit).isVisible = StatusMessages.getStateCodes().contains(status)
            menu.findItem(R.id.action_limit_speed).isVisible = !isInterrupted
            menu.findItem(R.id.action_share).isVisible = status == 8
            // For a task that is not enabled, resume depends only on flags 1, 2 or 5 and ignores
            // isPaused.
            if (!task!!.enabled) {
                menu.findItem(R.id.action_resume).isVisible = status == 1 || status == 2 || status == 5
            }
            // This must stay after the enabled branch so that status 8 always hides both
            // pause and resume.
            if (status == 8) {
                menu.findItem(R.id.action_pause).isVisible = false
                menu.findItem(R.id.action_resume).isVisible = false
            }
            // This reads the task's state field, not flags. State 0 shows only move-to and state 4
            // shows only move-out. Any other state removes both items from this menu instance, so
            // they stay gone until the menu is inflated again.
            if (task!!.state == 0 || task!!.state == 4) {
                menu.findItem(R.id.action_move_to_private_box).isVisible = task!!.state == 0
                menu.findItem(R.id.action_move_out_private_box).isVisible = task!!.state == 4
            } else {
                menu.removeItem(R.id.action_move_to_private_box)
                menu.removeItem(R.id.action_move_out_private_box)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_resume -> {
                // Without a connection, nothing is posted and the selection just goes to the
                // superclass.
                if (!NetworkUtils.isConnected(this)) return super.onOptionsItemSelected(item)
                // Each service event carries the id as a one-element list under "taskId"; event 25
                // below is the exception and sends it as a plain int.
                EventBus.getDefault().post(DownloadService.MessageEvent(5) {
                    it.putIntegerArrayList("taskId", arrayListOf(taskId))
                })
            }
            R.id.action_pause -> {
                // An enabled task is paused at once. A disabled task with flags 3 needs
                // confirmation first, and any other disabled task does nothing.
                if (task!!.enabled) {
                    EventBus.getDefault().post(DownloadService.MessageEvent(6) {
                        it.putIntegerArrayList("taskId", arrayListOf(taskId))
                    })
                } else if (task!!.flags == 3) {
                    MaterialDialog(this).show {
                        message(R.string.unresumable_task_warning)
                        negativeButton(android.R.string.cancel)
                        positiveButton(R.string.stop) {
                            EventBus.getDefault().post(DownloadService.MessageEvent(6) { extras ->
                                extras.putIntegerArrayList("taskId", arrayListOf(taskId))
                            })
                        }
                    }
                }
            }
            R.id.action_restart -> {
                if (!NetworkUtils.isConnected(this)) return super.onOptionsItemSelected(item)
                MaterialDialog(this).show {
                    message(R.string.content_redownload)
                    negativeButton(android.R.string.cancel)
                    positiveButton(R.string.redownload) {
                        EventBus.getDefault().post(DownloadService.MessageEvent(7) { extras ->
                            extras.putIntegerArrayList("taskId", arrayListOf(taskId))
                        })
                    }
                }
            }
            // Both the task and its document file are force-unwrapped here.
            R.id.action_share -> DocumentFileUtils.shareFile(this, task!!.getDocumentFile(this)!!, task!!.contentType)
            R.id.action_edit -> {
                // Editing is refused with a toast while DocumentFileUtils reports a file move in
                // progress.
                if (DocumentFileUtils.isMoving()) Toast.makeText(this, R.string.a_file_moving, Toast.LENGTH_SHORT).show()
                else DialogEditTask.show(this, task)
            }
            R.id.action_limit_speed -> {
                // Converts bytes per second into seek-bar steps of 50 KiB. For example, 512000 /
                // 1024 / 50 gives 10. A stored 1048576 gives 1024 / 50, which truncates to 20, so
                // the 1 MiB value maps back to step 20.
                val currentLimit = task!!.speedLimit / 1024 / 50
                // Assigned once the custom view is inflated below; the positive callback reads it
                // only after the dialog is shown.
                var bar: SeekBar? = null
                val dialog = MaterialDialog(this).apply {
                    title(R.string.speed_limit)
                    customView(R.layout.dialog_speed_limiter, scrollable = true, noVerticalPadding = true)
                    negativeButton(android.R.string.cancel)
                    positiveButton {
                        val progress = bar!!.progress
                        // The write happens only when the bar moved. Step 20 stores exactly
                        // 1048576, and any other step is multiplied out, so step 10 stores 512000.
                        if (progress != currentLimit) {
                            realm.executeTransactionAsync(Realm.Transaction {
                                it.where(DownloadTask::class.java).equalTo("id", taskId).findFirst()?.speedLimit = if (progress == 20) 1024 * 1024 else progress * 50 * 1024
                            }, Realm.Transaction.OnSuccess {
                                // This reads the activity's own task object after the commit, and
                                // only a task with flags 3 gets event 25.
                                if (task?.flags == 3) {
                                    EventBus.getDefault().post(DownloadService.MessageEvent(25) { extras ->
                                        extras.putInt("taskId", taskId)
                                    })
                                }
                            })
                        }
                    }
                }
                dialog.getCustomView().apply {
                    findViewById<TextView>(R.id.progressMin).text = FormatUtils.formatSpeed(this@ActivityTaskDetail, 0)
                    // 1 shl 20 is 1048576, the same value step 20 stores, so the max label matches
                    // the top of the bar.
                    findViewById<TextView>(R.id.progressMax).text = FormatUtils.formatSpeed(this@ActivityTaskDetail, (1L shl 20))
                    val updateLabel: (Int) -> Unit = SpeedLabelUpdater(findViewById<TextView>(R.id.progressValue), this@ActivityTaskDetail)
                    bar = findViewById<SeekBar>(R.id.seekbar).apply {
                        progress = currentLimit
                        updateLabel(progress)
                        // The adapter gets the starting step and the same label updater, so the
                        // label follows the thumb as it moves.
                        setOnSeekBarChangeListener(SeekBarChangeAdapter(currentLimit, updateLabel))
                    }
                }
                dialog.show()
            }
            R.id.action_move_out_private_box -> changePrivateBox(false)
            // Moving into the private box is handled by the hosted fragment's own menu handler
            // rather than by changePrivateBox.
            R.id.action_move_to_private_box -> (supportFragmentManager.findFragmentByTag("taskF") as TaskDetailFragment).onMenuItemClick(item)
            android.R.id.home -> finish()
            R.id.action_delete -> {
                // Toggled by the checkbox list below; the positive callback reads whatever value
                // it has when pressed.
                var alsoDeleteFile = false
                MaterialDialog(this).show {
                    message(R.string.content_delete_task)
                    negativeButton { it.dismiss() }
                    positiveButton(R.string.delete) {
                        it.dismiss()
                        showDeletingDialog()
                        // Paired with unlockOrientation in OnSuccess below.
                        lockCurrentOrientation(this@ActivityTaskDetail)
                        // Created on the main thread so that postPermissionDenialToast, called from the
                        // background transaction, reports to the UI thread.
                        val handler = Handler()
                        // Set from the background transaction and read in OnSuccess. The exception
                        // is caught inside the transaction, so OnSuccess still runs and the dialog
                        // and orientation lock are always released.
                        var deleted = true
                        // This instance only schedules the work; the deletion itself runs on
                        // bgRealm, the background Realm that Realm passes into the transaction.
                        Realm.getDefaultInstance().use { db ->
                            db.executeTransactionAsync(Realm.Transaction { bgRealm ->
                                try {
                                    QueueManager.deleteTasks(this@ActivityTaskDetail, bgRealm, listOf(taskId), alsoDeleteFile)
                                } catch (e: StoragePermissionDenialException) {
                                    DocumentFileUtils.postPermissionDenialToast(this@ActivityTaskDetail, handler)
                                    deleted = false
                                }
                            }, Realm.Transaction.OnSuccess {
                                dismissDeletingDialog()
                                unlockOrientation(this@ActivityTaskDetail)
                                // After a permission denial the activity stays open so the user
                                // can see the toast and retry.
                                if (deleted) finish()
                            })
                        }
                    }
                    // With waitForPositiveButton false, each tap updates alsoDeleteFile
                    // immediately. The initial selection is always empty, because the flag is
                    // still false when the dialog is built.
                    listItemsMultiChoice(
                        items = listOf(getString(R.string.delete_downloaded_file)),
                        initialSelection = if (alsoDeleteFile) intArrayOf(0) else intArrayOf(),
                        waitForPositiveButton = false,
                        allowEmptySelection = true
                    ) { _, indices, _ ->
                        alsoDeleteFile = indices.isNotEmpty()
                    }
                }
            }
        }
        // Every branch, including handled ones, ends by delegating to the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // Both listeners are detached before realm.close, since managed objects of a closed Realm
        // can no longer be used.
        task.removeChangeListenerSafely(this)
        groupListener?.let { taskGroup.removeChangeListenerSafely(it) }
        realm.close()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the activity, not only the first start.
        QueueManager.postUpdateEvent()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Paired with the savedInstanceState lookup in onCreate so that recreation reloads the
        // same task.
        outState.putInt("id", taskId)
        super.onSaveInstanceState(outState)
    }

    private fun changePrivateBox(toPrivate: Boolean) {
        if (toPrivate) moveFiles(true)
        else MaterialDialog(this).show {
            // A quantity of 1 picks the singular form of the warning, since only this one task is
            // moved.
            message(text = resources.getQuantityString(R.plurals.move_out_private_task_warnings, 1))
            negativeButton(android.R.string.cancel)
            positiveButton(R.string.move) {
                moveFiles(false)
            }
        }
    }

    private fun moveFiles(move: Boolean) {
        // Created on the main thread so that a permission-denial toast posted from the background
        // transaction shows on the UI thread.
        val handler = Handler()
        var keepOpen = true
        // With move true the file is finalized; with move false its name is reverted. OnSuccess
        // then finishes the activity unless a storage permission denial cleared keepOpen.
        realm.executeTransactionAsync(Realm.Transaction {
            it.where(DownloadTask::class.java).equalTo("id", taskId).findFirst()?.let { task ->
                if (move) {
                    try { task.finalizeDownload(this) }
                    catch (e: StoragePermissionDenialException) {
                        DocumentFileUtils.postPermissionDenialToast(this, handler)
                        keepOpen = false
                    }
                } else task.revertFileName(this)
            }
        }, Realm.Transaction.OnSuccess { if (keepOpen) finish() })
    }

    override fun onChange(t: DownloadTask) {
        // Deleting the task fires a change with an invalid object, so the guard keeps updateMenu
        // from reading it.
        if (t.isValid && t.isLoaded) updateMenu()
    }

    /**
     * Waits for the asynchronously queried task to load, then refreshes the menu and starts observing
     * the task and its queue. Closes the activity when the task no longer exists.
     */
    private class TaskChangeListener(private val activity: Activity?, private val detail: ActivityTaskDetail) : RealmChangeListener<RealmObject> {
        override fun onChange(t: RealmObject) {
            if (t.isValid && t.isLoaded) {
                // Removing itself makes this a one-shot load listener; ongoing changes are handled
                // by the activity's onChange, registered next.
                t.removeChangeListener(this)
                t as DownloadTask
                detail.updateMenu()
                detail.task?.addChangeListener(detail)

                if (t.isQueued()) {
                    detail.groupListener = RealmChangeListener { detail.updateMenu() }
                    // The queue is found by matching the task id inside its tasks list. Its
                    // listener, kept in groupListener so onDestroy can detach it, reruns
                    // updateMenu whenever the queue changes.
                    val group = detail.realm.where(Queue::class.java).equalTo("tasks.id", detail.taskId).findFirstAsync()
                    group.addChangeListener(detail.groupListener!!)
                    detail.taskGroup = group
                }
            } else activity?.finish()
        }
    }
}
