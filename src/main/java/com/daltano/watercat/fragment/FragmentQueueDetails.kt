/*
 * Shows one queue's tasks as a list that can be reordered, and turns menu choices into service
 * events or Realm edits. onViewCreated opens a Realm, builds the adapter and its drag helper,
 * starts an async lookup of the queue by queueId and registers for download reports. onDestroyView
 * undoes each of those steps. Queue changes reach onChange, which rebuilds the rows while reusing
 * the TaskRow objects already shown; DownloadReport events redraw single rows in place. editMode
 * is shared by onChange, the menu and the touch callback, and while it is on, Realm updates don't
 * disturb the dragged order.
 */
package com.daltano.watercat.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.adapter.TaskListAdapter
import com.daltano.watercat.dialog.AddQueueDialog
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.item.TaskRow
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.progress.DownloadReport
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.touch.DragStartListener
import com.daltano.watercat.touch.SimpleItemTouchHelperCallback
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.visible
import com.hannesdorfmann.fragmentargs.annotation.Arg
import io.realm.Realm
import io.realm.RealmChangeListener
import kotlinx.android.synthetic.main.content_recycler_view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The tasks of one queue in their run order: start and pause the queue, add and remove tasks, and
 * reorder them by drag while edit mode is on.
 */
class FragmentQueueDetails : ArgsFragment(), RealmChangeListener<Queue>, DragStartListener {

    /**
     * Set from the fragment's arguments. It drives the Realm lookup, the queue events posted to
     * the service and the edit dialog.
     */
    @Arg
    var queueId = 0

    private lateinit var realm: Realm
    private var queue: Queue? = null
    private var adapter: TaskListAdapter? = null
    /**
     * Switched only from the edit menu item, together with the drag flag in touchCallback and the
     * adapter's own edit mode.
     */
    private var editMode = false
    private lateinit var touchCallback: SimpleItemTouchHelperCallback
    private lateinit var touchHelper: ItemTouchHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.content_recycler_view, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every query and transaction in this fragment runs on this Realm, which is closed in
        // onDestroyView.
        realm = Realm.getDefaultInstance()
        setHasOptionsMenu(true)
        ViewUtils.setupRecyclerView(recyclerView, null)
        // Starts empty. Rows arrive once the async queue lookup loads and fires onChange.
        adapter = TaskListAdapter(ArrayList(), recyclerView, this, false).apply { showPosition = true }
        recyclerView.adapter = adapter
        // Kept as a field so the edit menu item can switch dragging on and off later.
        touchCallback = SimpleItemTouchHelperCallback(adapter!!)
        touchHelper = ItemTouchHelper(touchCallback).apply { attachToRecyclerView(recyclerView) }
        // findFirstAsync returns at once with an object that is not loaded yet. The listener fires
        // when it loads and on every later change, including deletion.
        queue = realm.where(Queue::class.java).equalTo("id", queueId).findFirstAsync().also { it.addChangeListener(this) }
        // Registered here and unregistered in onDestroyView, so reports only reach a fragment that
        // has a view.
        EventBus.getDefault().register(this)
    }

    /**
     * Lays out the rows in the queue's order, rebinding the rows already shown; while the order is
     * being edited the dragged rows are kept. A queue that was deleted closes the screen.
     */
    override fun onChange(queue: Queue) {
        if (!queue.isValid) {
            activity?.onBackPressed()
            return
        }
        if (!App.isTablet) activity?.title = queue.name
        // The return comes after the title update, so renames still show. The rows are refreshed
        // only by a change that arrives after edit mode is switched off.
        if (editMode) return
        tvEmpty.visible = queue.tasks.isEmpty()
        // Each task maps to the row the adapter already holds for its id, rebound to the new data,
        // or else to a new TaskRow. For example, tasks [7, 3] with a row already shown for 3 reuse
        // that row and create a new one for 7.
        adapter!!.addItems(queue.tasks.map { task -> adapter!!.getItemById(task.id)?.apply { bindTask(task) } ?: TaskRow(task) })
        // With no tasks there are no rows to add, so the whole list is redrawn explicitly.
        if (queue.tasks.isEmpty()) adapter!!.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveDownloadReport(report: DownloadReport) {
        // A report for a task outside this queue gives position -1 and is dropped. A missing
        // adapter also ends here.
        val position = adapter?.getPositionForId(report.taskId) ?: return
        if (position == -1) return
        // A detached fragment has no context, so the report is skipped.
        adapter!!.getItem(position).bindReport(context ?: return, report)
        adapter!!.notifyItemChanged(position)
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) = touchHelper.startDrag(viewHolder)

    /**
     * Reuses the long-tap menu without the entries that don't fit a whole queue, then appends add
     * and edit entries under ids from ViewIds.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.list_long_tap, menu)
        listOf(
            R.id.action_share, R.id.action_restart, R.id.action_join_tasks, R.id.action_select_all,
            R.id.action_move_to_private_box, R.id.action_move_out_private_box
        ).forEach { menu.removeItem(it) }
        menu.add(Menu.NONE, ViewIds.action_add, Menu.NONE, R.string.add)
        menu.add(Menu.NONE, ViewIds.edit, Menu.NONE, R.string.edit_queue)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Resume is posted only while the network is connected. Pause is posted
            // unconditionally.
            R.id.action_resume -> if (NetworkUtils.isConnected(context!!)) postQueueEvent(9)
            R.id.action_pause -> postQueueEvent(10)
            // Edit mode can be entered only when there is at least one row, and can always be
            // left.
            R.id.action_edit -> if (editMode || adapter!!.itemCount > 0) {
                editMode = !editMode
                touchCallback.setDragEnabled(editMode)
                adapter!!.setEditMode(editMode)
            }
            ViewIds.action_add -> pickTasks(true)
            ViewIds.edit -> AddQueueDialog.QueueBuilder().editQueue(queueId).show(activity as BaseActivity)
            R.id.action_delete -> pickTasks(false)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The service gets the action code and a one-element id list under "queueId".
     */
    private fun postQueueEvent(action: Int) {
        EventBus.getDefault().post(DownloadService.MessageEvent(action) { it.putIntegerArrayList("queueId", arrayListOf(queueId)) })
    }

    /**
     * Adding offers the tasks that are in no queue, schedule or private box; removing offers the
     * queue's own tasks.
     */
    private fun pickTasks(add: Boolean) {
        // Stops if the queue object is missing or no longer valid.
        val queue = queue?.takeIf { it.isValid } ?: return
        val candidates = if (add) {
            realm.where(DownloadTask::class.java).equalTo("groupLevel", 0).sort("name").findAll().toList()
        } else queue.tasks.toList()
        if (candidates.isEmpty()) {
            Toast.makeText(context, R.string.empty, Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog's indices line up with candidates. Each chosen index is later turned back
        // into a task through ids, for example index 2 looks up ids[2].
        val ids = candidates.map { it.id }
        MaterialDialog(context!!).show {
            title(if (add) R.string.add else R.string.delete)
            // The queue is fetched again inside the transaction. If it was deleted in the
            // meantime, nothing is changed.
            listItemsMultiChoice(items = candidates.map { it.buildFileName() }) { _, indices, _ ->
                realm.executeTransaction { db ->
                    val target = db.where(Queue::class.java).equalTo("id", queueId).findFirst() ?: return@executeTransaction
                    // Any task deleted since the dialog opened is skipped, and the rest of the
                    // selection is still applied.
                    indices.forEach { index ->
                        val task = db.where(DownloadTask::class.java).equalTo("id", ids[index]).findFirst() ?: return@forEach
                        if (add) {
                            task.state = 1
                            target.addTask(task)
                        } else {
                            target.tasks.remove(task)
                            if (task.isQueued()) task.state--
                        }
                    }
                }
            }
            negativeButton(android.R.string.cancel)
            positiveButton(if (add) R.string.add else R.string.delete)
        }
    }

    /**
     * The listener comes off the queue before the Realm that owns it is closed.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        queue.removeChangeListenerSafely(this)
        realm.close()
        super.onDestroyView()
    }
}
