/*
 * Lists download tasks from a Realm query built from the filter and sort fields, with
 * multi-select. onViewCreated restores saved settings for the master instance and runs the query
 * once with a one-shot listener. That listener builds the adapter, restores an open action mode,
 * and only then attaches onChange and registers for DownloadReport events. Later filter or sort
 * changes save the choice and call reloadTasks, which swaps in new results. A tap opens details
 * through the activity's navigator or a separate activity. A long press starts the action mode,
 * whose items post events to DownloadService or run async Realm transactions.
 */
package com.daltano.watercat.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.core.view.GestureDetectorCompat
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.ActivityTaskDetail
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.activity.navigator.BaseActivityNavigator
import com.daltano.watercat.adapter.FlingGestureListener
import com.daltano.watercat.adapter.NativeAdViewHolder
import com.daltano.watercat.adapter.TaskListAdapter
import com.daltano.watercat.adapter.TouchListener
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.item.TaskRow
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.preferences.IntPrefs
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.progress.DownloadReport
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.isAlive
import com.daltano.watercat.util2.visible
import com.google.firebase.auth.FirebaseAuth
import com.hannesdorfmann.fragmentargs.annotation.Arg
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import kotlinx.android.synthetic.main.content_recycler_view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

/**
 * Lists download tasks from a live Realm query, filtered by status tab, label and file type, with
 * multi-select through an action mode and live progress from the service's reports.
 */
class TaskListFragment : ArgsFragment(),
    RealmChangeListener<RealmResults<DownloadTask>>,
    FlingGestureListener,
    TouchListener,
    ActionModeCallback,
    ItemActions,
    Refreshable {

    /**
     * True lists only tasks with groupLevel 4, false lists every other task. It also decides which
     * private box move item the action menu keeps.
     */
    @Arg
    var privateBox = false

    @Arg(required = false)
    var statusFilter = 0

    /**
     * The default of 4 falls through to the else branch in buildTaskQuery, which sorts by
     * ascending dateAdded.
     */
    @Arg(required = false)
    var sortType = 4

    @Arg(required = false)
    var labelFilter: String? = null

    @Arg(required = false)
    var fileTypeFilter = 0

    /**
     * Null until the first async load finishes. onChange, refresh and the report handler all stop
     * early while it is null.
     */
    private var adapter: TaskListAdapter? = null
    private var actionMode: ActionMode? = null
    /**
     * The live results that onChange listens to. reloadTasks replaces them.
     */
    private var tasks: RealmResults<DownloadTask>? = null
    private lateinit var detectorCompat: GestureDetectorCompat
    private val firebaseAuth: FirebaseAuth by inject()
    /**
     * Lazy, so the Realm first opens when onViewCreated builds the query. It is closed in
     * onDestroyView.
     */
    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    /**
     * Status tabs: 1 downloading, 2 paused, 3 completed, 4 error, else all. Sort types as for
     * queues, plus 7 and 8 for size ascending and descending.
     */
    private fun buildTaskQuery(): RealmQuery<DownloadTask> {
        val query = realm.where(DownloadTask::class.java)
        // Each filter narrows the same query in turn. A null label or a fileTypeFilter of 0 leaves
        // that condition out.
        if (privateBox) query.equalTo("groupLevel", 4) else query.notEqualTo("groupLevel", 4)
        labelFilter?.also { query.equalTo("label", it) }
        if (fileTypeFilter != 0) query.equalTo("category", fileTypeFilter)
        when (statusFilter) {
            1 -> query.`in`("state", StatusMessages.getRebuildStateCodes())
            2 -> query.equalTo("state", 4)
            3 -> query.equalTo("state", 8)
            4 -> query.equalTo("state", 9)
        }
        // For example, sortType 5 or 6 reaches the else branch and sorts by ascending dateAdded.
        when (sortType) {
            1 -> query.sort("name")
            2 -> query.sort("name", Sort.DESCENDING)
            3 -> query.sort("dateAdded", Sort.DESCENDING)
            7 -> query.sort("size")
            8 -> query.sort("size", Sort.DESCENDING)
            else -> query.sort("dateAdded")
        }
        return query
    }

    /**
     * The old results are detached first so they stop calling onChange. The new results load
     * asynchronously and arrive through onChange, not the one-shot listener.
     */
    private fun reloadTasks() {
        tasks?.removeChangeListener(this)
        tasks = buildTaskQuery().findAllAsync().also { it.addChangeListener(this) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.content_recycler_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only the master instance on a fresh start reads the saved sort and filters. A recreated
        // or non-master instance keeps the values it already has.
        if (savedInstanceState == null && tag == "tag_master") {
            val settings = PreferenceManager.getDefaultSharedPreferences(context!!)
            sortType = settings.getInt("Task.sortType", 4)
            statusFilter = settings.getInt("Task.statusFilter", 0)
            fileTypeFilter = settings.getInt("Task.fileTypeFilter", 0)
        }
        ViewUtils.setupRecyclerView(recyclerView, this)
        // The detector turns touches passed in by onInterceptTouchEvent into onSingleTapUp and
        // onLongPress calls.
        detectorCompat = GestureDetectorCompat(context, this)
        // The first load builds the adapter; later loads go to onChange.
        tasks = buildTaskQuery().findAllAsync()
        tasks?.addChangeListener(object : RealmChangeListener<RealmResults<DownloadTask>> {
            override fun onChange(t: RealmResults<DownloadTask>) {
                // The listener is kept until the results are loaded and valid, and only then
                // removed, so it runs its body once.
                if (!t.isLoaded || !t.isValid) return
                t.removeChangeListener(this)
                val activity = this@TaskListFragment.activity ?: return
                // The view may already be gone when the load finishes, in which case tvEmpty is
                // null.
                if (!activity.isAlive() || tvEmpty == null) return

                tvEmpty.visible = t.isEmpty()
                // An ad row is requested only in MainActivity's master list while ads are allowed.
                val showAd = activity is MainActivity && activity.allowAds && "tag_master" == tag
                adapter = TaskListAdapter(t.mapTo(ArrayList()) { TaskRow(it) }, recyclerView, null, showAd).apply {
                    // A value of -1 means no row is highlighted.
                    selectedId = savedInstanceState?.getInt("checkedId") ?: -1
                }
                recyclerView.adapter = adapter
                // Restores a multi-select that was open before recreation. The action mode is
                // reopened and each saved key is toggled again.
                if (savedInstanceState != null && savedInstanceState.getBoolean("isActionMode")) {
                    actionMode = (activity as BaseActivity).startSupportActionMode(this@TaskListFragment)
                    savedInstanceState.getIntegerArrayList("selectedItems")?.forEach { adapter!!.toggleSelection(it) }
                    actionMode?.title = getString(R.string.selected_count, adapter!!.selectedCount)
                }
                // onChange is attached only now, so the first load is not handled twice.
                tasks?.addChangeListener(this@TaskListFragment)
                // Report delivery starts only once the adapter exists. onDestroyView unregisters.
                EventBus.getDefault().register(this@TaskListFragment)
            }
        })
    }

    override fun onChange(tasks: RealmResults<DownloadTask>) {
        // A reload can come before the first load has built the adapter.
        if (adapter == null) return
        tvEmpty.visible = tasks.isEmpty()
        // The same tasks in the same order are rebound in place, so the selection stays.
        if (tasks.map { it.id } == adapter!!.values.map { it.id }) {
            // Each row is rebound and redrawn individually instead of being replaced.
            tasks.forEach { task ->
                val position = adapter!!.getPositionForId(task.id)
                adapter!!.getItem(position).bindTask(task)
                adapter!!.notifyItemChanged(position)
            }
            return
        }
        // Otherwise the rows are rebuilt in the new order, reusing the TaskRow of any id already
        // shown. For example, results [5, 2] over rows [2, 9] keep row 2, make a new row for 5 and
        // drop 9.
        val rows = tasks.mapTo(ArrayList()) { task ->
            adapter!!.getItemById(task.id)?.apply { bindTask(task) } ?: TaskRow(task)
        }
        adapter!!.clearItems()
        // When nothing is left to add, a full redraw is done instead of addItems.
        if (rows.isEmpty()) adapter!!.notifyDataSetChanged() else adapter!!.addItems(rows)
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveDownloadReport(report: DownloadReport) {
        // Tasks not in the current results give -1 and are ignored.
        val position = adapter?.getPositionForId(report.taskId) ?: return
        if (position == -1) return
        adapter!!.getItem(position).bindReport(context ?: return, report)
        adapter!!.notifyItemChanged(position)
    }

    override fun refresh() {
        // Only position 0 is redrawn, which is where the ad row sits when there is one.
        adapter?.notifyItemChanged(0)
    }

    private fun postTaskEvent(action: Int) {
        // Nothing is posted without an adapter or a selection. The service gets the action code
        // and the selected ids under "taskId".
        val ids = adapter?.selectedIds ?: return
        if (ids.isEmpty()) return
        EventBus.getDefault().post(DownloadService.MessageEvent(action) { it.putIntegerArrayList("taskId", ids) })
    }

    private fun restartTasks() {
        // Needs a selection and a network connection. The action mode closes only after the user
        // confirms.
        if (adapter?.selectedCount == 0 || !NetworkUtils.isConnected(context!!)) return
        MaterialDialog(context!!).show {
            message(R.string.content_redownload)
            negativeButton(android.R.string.cancel)
            positiveButton(R.string.redownload) {
                postTaskEvent(7)
                actionMode?.finish()
            }
        }
    }

    private fun shareTasks() {
        // Only selected tasks in state 8 are shared, the same state the completed tab filters on.
        // Tasks that return no DocumentFile are left out.
        val files = ArrayList<DocumentFile>()
        realm.where(DownloadTask::class.java)
            .`in`("id", adapter!!.selectedIds.toTypedArray())
            .equalTo("state", 8)
            .findAll()
            .forEach { task -> task.getDocumentFile(context!!)?.let { files.add(it) } }
        if (files.isNotEmpty()) DocumentFileUtils.shareFiles(context!!, files)
    }

    private fun deleteTasks() {
        val count = adapter?.selectedCount ?: return
        if (count == 0) return
        // Updated on every checkbox change (waitForPositiveButton is false), so the delete button
        // reads the latest choice.
        var deleteFile = false
        val activity = context as BaseActivity
        MaterialDialog(activity).show {
            message(R.string.content_delete_task)
            listItemsMultiChoice(
                items = listOf(getString(R.string.delete_downloaded_file)),
                waitForPositiveButton = false,
                allowEmptySelection = true
            ) { _, indices, _ -> deleteFile = indices.isNotEmpty() }
            negativeButton(android.R.string.cancel)
            positiveButton(R.string.delete) {
                // The deleting dialog stays up until the transaction's success callback dismisses
                // it.
                activity.showDeletingDialog()
                val ids = adapter!!.selectedIds
                // Created on the main thread so the background transaction can post its permission
                // toast back to it.
                val handler = Handler()
                // A storage permission denial inside deleteTasks is turned into a toast instead of
                // propagating out of the transaction.
                realm.executeTransactionAsync({ db ->
                    try {
                        QueueManager.deleteTasks(activity, db, ids, deleteFile)
                    } catch (e: StoragePermissionDenialException) {
                        DocumentFileUtils.postPermissionDenialToast(activity, handler)
                    }
                }, {
                    activity.dismissDeletingDialog()
                    actionMode?.finish()
                })
            }
        }
    }

    private fun confirmMovePrivateBox(enable: Boolean) {
        // Moving tasks in needs no confirmation. Moving them out first shows a warning pluralised
        // by the selection count.
        if (adapter?.selectedCount == 0) return
        if (enable) {
            movePrivateBox(true)
            return
        }
        MaterialDialog(context!!).show {
            message(text = resources.getQuantityString(R.plurals.move_out_private_task_warnings, adapter!!.selectedCount))
            negativeButton(android.R.string.cancel)
            positiveButton(R.string.move) { movePrivateBox(false) }
        }
    }

    /**
     * Without a verified "private_box" purchase at most 10 tasks may be in the private box; only
     * as many of the selected tasks as fit are moved.
     */
    private fun movePrivateBox(enable: Boolean) {
        // No limit applies unless a user without the purchase is moving tasks in.
        var room = Int.MAX_VALUE
        if (enable) {
            // A purchase counts only when a user is signed in and a verified PurchaseHistory row
            // exists for that sku.
            val purchased = firebaseAuth.currentUser != null && realm.where(PurchaseHistory::class.java)
                .equalTo("purchase.sku", "private_box")
                .equalTo("verified", true)
                .exists()
            if (!purchased) {
                // For example, 7 tasks already in the box leave room for 3, so of 5 selected tasks
                // only 3 are moved. A box with 10 or more tasks leaves no room.
                room = 10 - realm.where(DownloadTask::class.java).equalTo("groupLevel", 4).count().toInt()
                if (room < 1) {
                    Toast.makeText(context, getString(R.string.private_box_reached_max_free, 10), Toast.LENGTH_SHORT).show()
                    return
                }
            }
        }
        // Captured on the main thread because the transaction body runs on a background thread.
        val context = context!!
        val ids = adapter!!.selectedIds
        val handler = Handler()
        realm.executeTransactionAsync({ db ->
            try {
                // Only the first room results of the id query are changed. finalizeDownload moves
                // a task in and revertFileName moves it out.
                db.where(DownloadTask::class.java).`in`("id", ids.toTypedArray()).findAll().take(room).forEach {
                    if (enable) it.finalizeDownload(context) else it.revertFileName(context)
                }
            } catch (e: StoragePermissionDenialException) {
                DocumentFileUtils.postPermissionDenialToast(context, handler)
            }
        }, { actionMode?.finish() })
    }

    private fun selectAllTasks() {
        adapter!!.selectAll()
        actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedCount)
    }

    /**
     * Clears the old highlight, marks the new id and redraws the list. It then scrolls to that
     * task if the task is listed.
     */
    fun selectPosition(id: Int) {
        clearHighlight()
        adapter?.selectedId = id
        adapter?.notifyDataSetChanged()
        adapter?.getPositionForId(id)?.takeIf { it != -1 }?.let { recyclerView.smoothScrollToPosition(it) }
    }

    override fun onLongPress(e: MotionEvent) {
        val v = recyclerView.findChildViewUnder(e.x, e.y) ?: return
        val p = recyclerView.getChildAdapterPosition(v)
        // The ad row at position 0 cannot start a selection.
        if (adapter!!.hasHeader && p == 0) return
        if (actionMode == null && p >= 0) {
            actionMode = (activity as BaseActivity).startSupportActionMode(this)
            clearHighlight()
            // The press is replayed as a tap so the pressed row becomes the first selected one.
            onSingleTapUp(e)
        }
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        detectorCompat.onTouchEvent(e)
        // Returns false so the RecyclerView keeps handling the touch; the detector only observes
        // it.
        return false
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        val v = recyclerView?.findChildViewUnder(e.x, e.y) ?: return false
        val p = recyclerView.getChildAdapterPosition(v)
        if (p < 0 || adapter == null || adapter!!.hasHeader && p == 0) return false
        // While selecting, a tap only toggles the row and updates the title with the count.
        if (actionMode != null) {
            if (adapter!!.toggleSelection(p)) actionMode!!.finish()
            else actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedCount)
            return false
        }
        val id = adapter!!.getItem(p).id
        val navigator = BaseActivityNavigator.of(activity!!)
        // With a navigator, the id is kept as selectedId and the details are shown through it. In
        // a two-column layout the tapped row is also checked and its pointer shown. Without a
        // navigator, a separate detail activity opens with the id.
        if (navigator != null) {
            if (App.isTwoColumn) {
                clearHighlight()
                (v as Checkable).isChecked = true
                v.findViewById<View>(R.id.tablet_list_pointer)?.visibility = View.VISIBLE
            }
            adapter!!.selectedId = id
            navigator.showTaskDetails(id)
        } else {
            startActivity(Intent(context, ActivityTaskDetail::class.java).putExtra("id", id))
        }
        return false
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.list_long_tap, menu)
        menu.removeItem(R.id.action_edit)
        menu.removeItem(R.id.action_join_tasks)
        // Only the move item that fits this list is kept: moving out inside the private box,
        // moving in elsewhere.
        menu.removeItem(if (privateBox) R.id.action_move_to_private_box else R.id.action_move_out_private_box)
        (activity as ActionModeListener).onPrepareActionMode(mode, menu)
        return true
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                shareTasks()
                mode.finish()
            }
            R.id.action_resume -> {
                if (NetworkUtils.isConnected(context!!)) postTaskEvent(5)
                mode.finish()
            }
            R.id.action_pause -> {
                postTaskEvent(6)
                mode.finish()
            }
            R.id.action_restart -> restartTasks()
            R.id.action_move_to_private_box -> confirmMovePrivateBox(true)
            R.id.action_move_out_private_box -> confirmMovePrivateBox(false)
            R.id.action_delete -> deleteTasks()
            R.id.action_select_all -> selectAllTasks()
        }
        // Restart, move and delete leave the mode open. Their dialogs or transactions finish it
        // later.
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode?) {
        mode?.also { (activity as ActionModeListener).onDestroyActionMode(it) }
        actionMode = null
        // Any way of ending the mode clears both the field and the selection, so isSelectionMode
        // becomes false.
        adapter?.clearSelection()
    }

    override val isSelectionMode get() = actionMode != null

    override fun filterByLabel(label: String?) {
        labelFilter = label
        reloadTasks()
    }

    /**
     * Status, file type and sort are saved under the keys onViewCreated reads, so the master list
     * reopens with them. The label filter is not saved.
     */
    override fun filterByStatus(statusFilter: Int) {
        this.statusFilter = statusFilter
        IntPrefs.saveIntPref(context, "Task.statusFilter", statusFilter)
        reloadTasks()
    }

    override fun highlightItem(id: Int) = selectPosition(id)

    override fun filterByFileType(fileType: Int) {
        fileTypeFilter = fileType
        IntPrefs.saveIntPref(context, "Task.fileTypeFilter", fileType)
        reloadTasks()
    }

    override fun sortBy(sortType: Int) {
        this.sortType = sortType
        IntPrefs.saveIntPref(context, "Task.sortType", sortType)
        reloadTasks()
    }

    override fun clearHighlight() {
        val adapter = adapter ?: return
        // A highlighted row that is off screen has no view holder, so only the id is reset for it.
        val row = recyclerView?.findViewHolderForAdapterPosition(adapter.getPositionForId(adapter.selectedId))?.itemView
        (row as? Checkable)?.isChecked = false
        row?.findViewById<View>(R.id.tablet_list_pointer)?.visibility = View.INVISIBLE
        adapter.selectedId = -1
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The selection is saved only when something is selected.
        adapter?.let { if (it.selectedCount != 0) outState.putIntegerArrayList("selectedItems", it.selectedKeys) }
        val hasDetails = activity?.supportFragmentManager?.findFragmentByTag("details_task") != null
        // The highlighted id is kept only while a task details fragment exists. Otherwise -1 is
        // saved, so no row is highlighted after restore.
        outState.putInt("checkedId", if (adapter != null && hasDetails) adapter!!.selectedId else -1)
        outState.putBoolean("isActionMode", actionMode != null)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        // The listener is removed before the Realm that owns the results is closed.
        tasks.removeChangeListenerSafely(this)
        realm.close()
        // The ad view is destroyed only if its holder is still attached at position 0.
        if (adapter?.hasHeader == true) {
            (recyclerView.findViewHolderForAdapterPosition(0) as? NativeAdViewHolder)?.adView?.destroy()
        }
        super.onDestroyView()
    }
}
