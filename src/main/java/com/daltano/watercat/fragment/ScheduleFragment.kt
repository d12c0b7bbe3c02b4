/*
 * Shows scheduled tasks or queues stored in Realm as a selectable list and rebuilds the rows
 * whenever the live query changes. onViewCreated opens a Realm and runs an asynchronous query
 * built from the filter, label and sort fields. A one-shot listener builds the adapter on the
 * first load, restores any saved selection, then hands later updates to onChange and starts a
 * once-a-minute refresh. Taps and long presses go through a gesture detector to toggle selection
 * inside an action mode, whose menu pauses, resumes, edits or deletes the selected schedules.
 * Filter and sort changes rerun the query through reloadSchedules, and onDestroyView stops the
 * refresh loop and the listeners before closing the Realm.
 */
package com.daltano.watercat.fragment

import android.os.Bundle
import android.os.Handler
import android.content.Intent
import android.text.format.DateFormat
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
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.ActivityQueueDetail
import com.daltano.watercat.activity.ActivityTaskDetail
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.adapter.FlingGestureListener
import com.daltano.watercat.adapter.NativeAdViewHolder
import com.daltano.watercat.adapter.ScheduleAdapter
import com.daltano.watercat.adapter.TouchListener
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.dialog.DialogNewSchedule
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.util2.isAlive
import com.daltano.watercat.util2.noData
import com.daltano.watercat.util2.setVisible
import com.daltano.watercat.item.ScheduleItem
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.preferences.IntPrefs
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.widget.CheckableLinearLayout
import com.google.firebase.auth.FirebaseAuth
import com.hannesdorfmann.fragmentargs.annotation.Arg

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort

import kotlinx.android.synthetic.main.content_recycler_view.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject

import java.util.Calendar

class ScheduleFragment : ArgsFragment(),
    RealmChangeListener<RealmResults<QueueItem>>,
    FlingGestureListener,
    ItemActions,
    TouchListener,
    ScheduleAdapter.OnItemClickListener,
    ActionModeCallback,
    MasterDetailListener {

    /**
     * A value of 0 limits the list to items that have a task and sorts by task name; any other
     * value limits it to items that have a queue. filterByStatus saves it under
     * "Schedule.categoryFilter".
     */
    @Arg(required = false)
    var categoryFilter = 0

    /**
     * Started by startMinuteTicker after the first load and cancelled in onDestroyView.
     */
    private var minuteTicker: Job? = null

    /**
     * Selects the sort order in buildScheduleQuery. The value 4, and any value outside 1..6, falls
     * through to dateAdded ascending.
     */
    @Arg(required = false)
    var sortType = 4

    private var adapter: ScheduleAdapter? = null

    /**
     * The current live result set. Each reload replaces it and moves the fragment's change
     * listener onto the new set.
     */
    private var schedules: RealmResults<QueueItem>? = null

    /**
     * Non-null only while the selection action mode is shown, and read elsewhere as the
     * selection-mode flag.
     */
    private var actionMode: ActionMode? = null

    /**
     * Receives every touch from onInterceptTouchEvent and calls back onSingleTapUp and
     * onLongPress.
     */
    private lateinit var detectorCompat: GestureDetectorCompat

    private val firebaseAuth: FirebaseAuth by inject()

    /**
     * Opened in onViewCreated and closed in onDestroyView. It is also used for the purchase lookup
     * that decides whether an ad is shown.
     */
    private lateinit var realm: Realm

    /**
     * Builds the query without running it. Example: categoryFilter 1, label null and sortType 2
     * give items with a non-null queue, sorted by queue.name descending, with no label condition.
     */
    private fun buildScheduleQuery(): RealmQuery<QueueItem> {
        realm.where(QueueItem::class.java).let {
            val isTask = categoryFilter == 0
            it.isNotNull(if (isTask) "task" else "queue")
            // A null label adds no condition, so items with any label are listed.
            label?.let { label -> it.equalTo("label", label) }
            val sortKey = if (isTask) "task.name" else "queue.name"
            when (sortType) {
                1 -> it.sort(sortKey)
                2 -> it.sort(sortKey, Sort.DESCENDING)
                3 -> it.sort("dateAdded", Sort.DESCENDING)
                5 -> it.sort("when")
                6 -> it.sort("when", Sort.DESCENDING)
                else -> it.sort("dateAdded")
            }
            return it
        }
    }

    /**
     * Aligns refreshes to wall-clock minute boundaries so that relative times shown in rows roll
     * over close to when the minute changes.
     */
    private fun startMinuteTicker() {
        val rightNow = Calendar.getInstance()
        val currentSecInRegularMinute =
            (rightNow.get(Calendar.SECOND) * 1000 + rightNow.get(Calendar.MILLISECOND)).toLong()
        // Example: at 45 s and 300 ms past the minute the offset is 45300 ms, so the first refresh
        // waits 14700 ms.
        val delayUntilNextMinute = 60000L - currentSecInRegularMinute
        val repeatMillis = 60000L
        // First refresh at the start of the next minute, then once every minute
        minuteTicker = GlobalScope.launch {
            delay(delayUntilNextMinute)
            if (repeatMillis > 0) {
                while (true) {
                    // The loop runs on GlobalScope, but the adapter is only touched through the
                    // main-thread scope. Cancelling the children of that scope's job also drops
                    // refreshes that are already queued.
                    scope.launch { adapter?.notifyDataSetChanged() }
                    delay(repeatMillis)
                }
            } else {
                scope.launch { adapter?.notifyDataSetChanged() }
            }
        }
    }

    @Arg(required = false)
    var label: String? = null

    /**
     * As a supervisor job, a failing refresh does not cancel its sibling coroutines.
     */
    private val job = SupervisorJob()

    /**
     * Main-thread scope for adapter updates. onDestroyView cancels its children.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    /**
     * Detaches from the old results first so that only the newest query reports to onChange. The
     * new results arrive asynchronously, so the list keeps its old rows until then.
     */
    private fun reloadSchedules() {
        schedules?.removeChangeListener(this)
        val result = buildScheduleQuery().findAllAsync()
        result.addChangeListener(this)
        schedules = result
    }

    /**
     * Asks for confirmation, plus optional extra actions, before updating the selected schedules
     * in a background Realm transaction. It does nothing without an adapter or with an empty
     * selection.
     */
    fun confirmDeleteSelected() {
        val items = adapter ?: return
        val itemSize = items.selectedCount
        if (itemSize == 0) return

        val labelFilter = label != null
        // Holds the indices of the checked extra options, filled by the multi-choice list below.
        // It is read inside the transaction and passed on as booleans for indices 0, 1 and 2.
        val optionList = ArrayList<Int>(3)
        // The option set depends on the view: a label filter takes priority over the task/queue
        // category.
        val options = when {
            labelFilter -> resources.getStringArray(R.array.delete_sch_opts_1)
            categoryFilter == 0 -> resources.getStringArray(R.array.delete_sch_opts_2)
            else -> resources.getStringArray(R.array.delete_sch_opts_3)
        }

        val activity = context as BaseActivity
        MaterialDialog(activity).apply {
            message(null, getString(R.string.content_delete_schedules, itemSize), null)
            negativeButton(null, null) { it.dismiss() }
            positiveButton(R.string.delete) {
                it.dismiss()
                activity.showDeletingDialog()

                // Created on the main thread inside the click callback, so the permission toast
                // posted from the background transaction runs on the main thread.
                val handler = Handler()
                // Captures the category at click time as a Boolean that shadows the field, so the
                // transaction does not read the mutable field.
                val categoryFilter = categoryFilter == 0

                Realm.getDefaultInstance().use {
                    it.executeTransactionAsync({ db ->
                        try {
                            // A label view can mix tasks and queues, so the selection is split by
                            // a non-zero taskId. Both groups are then updated with their own call.
                            if (labelFilter) {
                                val tasks = ArrayList<Int>()
                                val queues = ArrayList<Int>()
                                items.selectedItems.forEach {
                                    if (it.taskId != 0) tasks.add(it.id)
                                    else queues.add(it.id)
                                }
                                QueueManager.updateSchedules(
                                    activity,
                                    db, tasks,
                                    optionList.contains(0),
                                    optionList.contains(1)
                                )
                                QueueManager.updateScheduleQueues(
                                    activity,
                                    db, queues,
                                    optionList.contains(0),
                                    optionList.contains(1),
                                    optionList.contains(2)
                                )
                                // Skips the category branch, which would otherwise update all
                                // selected ids a second time as a single kind.
                                return@executeTransactionAsync
                            }
                            if (categoryFilter) {
                                QueueManager.updateSchedules(
                                    activity,
                                    db, items.selectedIds,
                                    optionList.contains(0),
                                    optionList.contains(1)
                                )
                            } else {
                                QueueManager.updateScheduleQueues(
                                    activity,
                                    db, items.selectedIds,
                                    optionList.contains(0),
                                    optionList.contains(1),
                                    optionList.contains(2)
                                )
                            }
                        } catch (e: StoragePermissionDenialException) {
                            DocumentFileUtils.postPermissionDenialToast(activity, handler)
                        }
                    }, {
                        // Runs after the transaction succeeds: it hides the progress dialog and
                        // ends selection mode, which also clears the selection.
                        activity.dismissDeletingDialog()
                        actionMode?.finish()
                    })

                }


            }
            // Updates optionList on every toggle rather than on confirm. An empty selection is
            // allowed, in which case every flag passed to QueueManager is false.
            listItemsMultiChoice(items = options.toList(),
                waitForPositiveButton = false,
                allowEmptySelection = true) { _, indices, _ ->
                optionList.run {
                    clear()
                    addAll(indices.toList())
                }
            }
            show()
        }
    }

    /**
     * Opens the schedule dialog for the single selected item. With zero or several items selected
     * it only shows a hint.
     */
    fun editSelectedSchedule() {
        adapter!!.apply {
            if (selectedCount == 1) {
                val key = selectedKeys[0]
                DialogNewSchedule.show(activity as BaseActivity, getItem(key))
            } else {
                Toast.makeText(context, R.string.select_1_sch, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Posts a DownloadService event carrying the selected ids under "scheduleId", and posts
     * nothing when the selection is empty. The resume variant below differs only in the event
     * code.
     */
    fun pauseSelectedSchedules() {
        adapter!!.apply {
            if (selectedCount > 0) {
                EventBus.getDefault().post(
                    DownloadService.MessageEvent(17) {
                        it.putIntegerArrayList(
                            "scheduleId", selectedIds
                        )
                    })
            }
        }
    }

    fun resumeSelectedSchedules() {
        adapter!!.apply {
            if (selectedCount > 0) {
                EventBus.getDefault().post(
                    DownloadService.MessageEvent(16) {
                        it.putIntegerArrayList("scheduleId", selectedIds)
                    })
            }
        }
    }

    /**
     * Called only from the action-mode menu, where actionMode is non-null; the title is then
     * updated with the new count.
     */
    fun selectAllSchedules() {
        adapter!!.run {
            selectAll()
            actionMode!!.title = getString(R.string.selected_count, selectedCount)
        }
    }

    /**
     * Persists the choice so that a later master fragment starts with it, then reruns the query.
     */
    override fun filterByStatus(statusFilter: Int) {
        categoryFilter = statusFilter
        IntPrefs.saveIntPref(context, "Schedule.categoryFilter", statusFilter)
        reloadSchedules()
    }

    /**
     * Persists the sort order and rebuilds the query with it.
     */
    override fun sortBy(sortType: Int) {
        this.sortType = sortType
        IntPrefs.saveIntPref(context, "Schedule.sortType", sortType)
        reloadSchedules()
    }

    /**
     * Rebinds only adapter position 0.
     */
    override fun refresh() {
        adapter?.notifyItemChanged(0)
    }

    /**
     * Unchecks the highlighted row and forgets its id. If that row is off screen, no view holder
     * is found and only selectedId is reset to -1.
     */
    override fun clearHighlight() {
        adapter?.let { adapter ->
            val position = adapter.getPositionForId(adapter.selectedId)
            val layout = recyclerView?.findViewHolderForAdapterPosition(position)
                ?.itemView?.findViewById<View>(R.id.checkable_layout)
            if (layout is CheckableLinearLayout) {
                if (layout.isChecked) {
                    layout.findViewById<View>(R.id.tablet_list_pointer)?.visibility =
                        View.INVISIBLE
                }
                layout.isChecked = false
            }
            adapter.selectedId = -1
        }
    }

    /**
     * Unlike status and sort, the label is not persisted; it lives only in the fragment argument
     * field.
     */
    override fun filterByLabel(label: String?) {
        this.label = label
        reloadSchedules()
    }

    /**
     * Stops the refresh loop and cancels already queued main-thread refreshes, and detaches the
     * listener before the Realm is closed. A native ad in the header row is destroyed if that row
     * is currently bound.
     */
    override fun onDestroyView() {
        job.cancelChildren()
        minuteTicker?.cancel()
        schedules.removeChangeListenerSafely(this)
        realm.close()
        if (adapter?.hasHeader == true) {
            val holder = recyclerView.findViewHolderForAdapterPosition(0)
            (holder as? NativeAdViewHolder)?.adView?.destroy()
        }
        super.onDestroyView()
    }

    /**
     * The list is filled only after the asynchronous query first loads; until then there is no
     * adapter, and onChange ignores updates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        realm = Realm.getDefaultInstance()

        // Saved preferences are applied only on a fresh start of the master instance. Restored
        // instances keep their argument values.
        if (savedInstanceState == null && tag == "tag_master") {
            PreferenceManager.getDefaultSharedPreferences(context!!).run {
                sortType = getInt("Schedule.sortType", 4)
                categoryFilter = getInt("Schedule.categoryFilter", 0)
            }
        }
        ViewUtils.setupRecyclerView(recyclerView, this)

        detectorCompat = GestureDetectorCompat(context, this)
        val result = buildScheduleQuery().findAllAsync()
        schedules = result

        // One-shot listener that builds the adapter from the first loaded, valid result and then
        // removes itself.
        result.addChangeListener(object : RealmChangeListener<RealmResults<QueueItem>> {

            override fun onChange(t: RealmResults<QueueItem>) {
                if (t.isLoaded && t.isValid) {
                    t.removeChangeListener(this)

                    val activity = activity ?: return
                    val tvEmpty = this@ScheduleFragment.tvEmpty

                    if (activity.isAlive() && tvEmpty != null) {
                        val timeFormat = DateFormat.getTimeFormat(activity)
                        val schedules = t.map {
                            ScheduleItem(
                                timeFormat,
                                it
                            )
                        }

                        tvEmpty.setVisible(schedules.isEmpty())

                        // When no one is signed in, noAds is true. Otherwise it is the result of
                        // noData() on the query for verified "ad_free" purchases.
                        val noAds = if (firebaseAuth.currentUser != null) {
                            val x = realm.where(PurchaseHistory::class.java).run {
                                equalTo("purchase.sku", "ad_free")
                                equalTo("verified", true)
                                noData()
                            }
                            x
                        } else true

                        // A native ad header is shown only in the master fragment of MainActivity
                        // when allowAds2 is set.
                        val showNativeAd = noAds &&
                                activity is MainActivity && activity.allowAds2 &&
                                "tag_master" == tag

                        val recyclerView = this@ScheduleFragment.recyclerView

                        adapter = ScheduleAdapter(
                            schedules,
                            recyclerView, showNativeAd, this@ScheduleFragment
                        )
                        adapter!!.apply {
                            // Restores the highlighted row; -1 means none.
                            selectedId = savedInstanceState?.getInt("checkedId") ?: -1
                            recyclerView.adapter = this
                            if (savedInstanceState != null) {
                                val selectedItems =
                                    savedInstanceState.getIntegerArrayList("selectedItems")
                                val isActionMode = savedInstanceState.getBoolean(
                                    "isActionMode")

                                if (isActionMode) {
                                    actionMode = (activity as BaseActivity)
                                        .startSupportActionMode(this@ScheduleFragment)
                                }

                                if (actionMode != null) {
                                    if (selectedItems == null) {
                                        actionMode!!.title = getString(R.string.selected_count, 0)
                                    } else {
                                        actionMode!!.title = getString(R.string.selected_count,
                                            selectedItems.size)
                                        // Each saved key is toggled with selectionLocked set
                                        // first, rebuilding the selection that existed before
                                        // recreation.
                                        for (select in selectedItems) {
                                            selectionLocked = true
                                            toggleSelection(select)
                                        }
                                    }
                                }

                                // Scrolling is posted so that it runs after the adapter has been
                                // attached and laid out.
                                if (selectedId != -1) {
                                    recyclerView.post {
                                        recyclerView
                                            .scrollToPosition(getPositionForId(selectedId))
                                    }
                                }
                            }
                        }
                        // Attaches the ongoing listener to whatever result set is current, which
                        // may already be a newer one from a reload.
                        this@ScheduleFragment.schedules?.addChangeListener(this@ScheduleFragment)
                        startMinuteTicker()
                    }
                }
            }

        })
    }

    override fun onChange(schedules: RealmResults<QueueItem>) {
        // A reload can come before the first load has built the adapter.
        if (adapter == null) return
        tvEmpty.setVisible(schedules.isEmpty())
        val size = schedules.size
        val list = ArrayList<ScheduleItem>(size)
        val timeFormat = DateFormat.getTimeFormat(context)

        // Reuses an existing ScheduleItem with the same itemId and rebinds it to the fresh Realm
        // object; only unseen ids get new items.
        schedules.forEach {
            val item = adapter!!.getItemById(it.itemId)
            if (item == null) {
                list.add(
                    ScheduleItem(
                        timeFormat,
                        it
                    )
                )
            } else {
                item.bindSchedule(timeFormat, it)
                list.add(item)
            }
        }
        adapter!!.run {
            clearItems()
            // addItems is skipped for an empty list, so the adapter is told about the cleared rows
            // directly.
            if (list.isEmpty()) notifyDataSetChanged()
            else addItems(list)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(
        R.layout.content_recycler_view, container, false
    )

    /**
     * Saves selected keys only when there are any, plus the highlighted id and whether action mode
     * was open, for restoration in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        adapter?.let {
            if (it.selectedCount != 0) outState.putIntegerArrayList("selectedItems", it.selectedKeys)
        }

        // The highlight is kept only if the "details_schedule" fragment is present; otherwise -1
        // is saved.
        val checkedId = if (adapter == null)
            -1 else if (activity!!.supportFragmentManager.findFragmentByTag(
                "details_schedule") == null) -1 else adapter!!.selectedId

        outState.putInt("checkedId", checkedId)
        outState.putBoolean("isActionMode", actionMode != null)
        super.onSaveInstanceState(outState)
    }

    /**
     * Taps are ignored in selection mode. Inside MainActivity the details open in place; anywhere
     * else a detail activity is started for the task when taskId is non-zero, otherwise for the
     * queue.
     */
    override fun onItemClick(view: View, model: ScheduleItem, position: Int) {
        val navigator = (activity as? MainActivity)?.navigator
        if (actionMode != null) return
        if (navigator != null) {
            // When drawer 3 is selected, the back stack is cleared before showing the new details.
            if (navigator.getSelectedDrawer() == 3) navigator.clearBackStack()
            if (App.isTablet) {
                clearHighlight()
                (view as Checkable).isChecked = true
                view.findViewById<View>(R.id.tablet_list_pointer)?.visibility = View.VISIBLE
            }
            adapter!!.selectedId = model.id
            navigator.showScheduleDetails(
                model.id,
                if (model.taskId != 0) model.taskId else model.queueId,
                model.taskId != 0
            )
        } else {
            if (model.taskId != 0)
                context!!.startActivity(Intent(context, ActivityTaskDetail::class.java)
                    .putExtra("id", model.taskId))
            else
                context!!.startActivity(Intent(context, ActivityQueueDetail::class.java)
                    .putExtra("id", model.queueId))
        }
    }

    /**
     * Toggles the tapped row while in action mode. The header row, negative positions and an empty
     * adapter are ignored. It always returns false so that the touch is not consumed.
     */
    override fun onSingleTapUp(event: MotionEvent): Boolean {
        val child = recyclerView.findChildViewUnder(event.x, event.y) ?: return false
        val position = recyclerView.getChildAdapterPosition(child)
        if (position < 0 || adapter!!.hasHeader && position == 0) return false
        if (adapter!!.itemCount < 1) return false
        actionMode?.run {
            // A true result from toggleSelection ends the action mode and unlocks selection;
            // otherwise the title shows the new count.
            if (adapter!!.toggleSelection(position)) {
                adapter?.selectionLocked = false
                finish()
            } else {
                adapter?.selectionLocked = true
                title = getString(R.string.selected_count, adapter!!.selectedCount)
            }
        }
        return false
    }

    /**
     * Starts selection mode from a long press on a real row, then reuses onSingleTapUp so that the
     * pressed row becomes the first selected item.
     */
    override fun onLongPress(event: MotionEvent) {
        val child = recyclerView.findChildViewUnder(event.x, event.y) ?: return
        val position = recyclerView.getChildAdapterPosition(child)
        if (adapter!!.hasHeader && position == 0) return
        if (actionMode == null && position >= 0) {
            actionMode = (activity as BaseActivity).startSupportActionMode(
                this@ScheduleFragment)
            clearHighlight()
            onSingleTapUp(event)
        }
    }

    /**
     * The detector only observes touches; returning false lets the RecyclerView keep handling
     * scrolling and clicks.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        detectorCompat.onTouchEvent(e)
        return false
    }

    /**
     * Removes share, restart, join and private-box entries, which do not apply to schedules,
     * before the activity adjusts the menu.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.list_long_tap, menu)
        with(menu) {
            removeItem(R.id.action_share)
            removeItem(R.id.action_restart)
            removeItem(R.id.action_join_tasks)
            removeItem(R.id.action_move_to_private_box)
            (activity as ActionModeListener).onPrepareActionMode(mode, menu)
        }
        return true
    }

    /**
     * Pause and resume end the mode at once. Delete ends it later, after the transaction
     * completes, and edit leaves it open.
     */
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_select_all -> {
                selectAllSchedules()
                return false
            }
            R.id.action_edit -> editSelectedSchedule()
            R.id.action_pause -> {
                pauseSelectedSchedules()
                mode.finish()
            }
            R.id.action_resume -> {
                resumeSelectedSchedules()
                mode.finish()
            }
            R.id.action_delete -> confirmDeleteSelected()
        }
        return false
    }

    /**
     * Resets the mode field so that isSelectionMode becomes false, and drops the adapter's
     * selection.
     */
    override fun onDestroyActionMode(mode: ActionMode?) {
        mode?.let { (activity as ActionModeListener).onDestroyActionMode(it) }
        actionMode = null
        adapter?.clearSelection()
    }

    /**
     * The object is treated as a schedule id and passed to selectAndScroll.
     */
    override fun onPositionSelected(`object`: Any?) = selectAndScroll((`object` as Number).toInt())

    override val isSelectionMode get() = actionMode != null

    /**
     * Highlights the row with the given id, rebinds all rows and scrolls smoothly to its position.
     */
    fun selectAndScroll(id: Int) {
        clearHighlight()
        adapter!!.run {
            selectedId = id
            notifyDataSetChanged()
            this@ScheduleFragment.recyclerView.smoothScrollToPosition(getPositionForId(id))
        }
    }

    override fun highlightItem(id: Int) {}

    override fun filterByFileType(fileType: Int) {}
}
