/*
 * Binds download tasks to RecyclerView rows, with an optional ad row at position 0 when hasHeader
 * is set. Each task row's progress bar, status, speed, ETA and date come from the task's group
 * code and sizes. Drag handles in edit mode reorder the rows in memory through onItemMove. Leaving
 * edit mode writes that order into the matching Realm Queue asynchronously and refreshes the list
 * once the write succeeds. In two-column layouts the row whose task id equals selectedId is
 * checked and shows the tablet pointer.
 */
package com.daltano.watercat.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.item.TaskRow
import com.daltano.watercat.touch.DragStartListener
import com.daltano.watercat.touch.ItemTouchAdapter
import com.daltano.watercat.touch.ItemTouchViewHolder
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.util.FormatUtils
import com.daltano.watercat.util2.setVisible
import com.daltano.watercat.widget.CheckableCardView
import io.realm.Realm
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.text.DateFormat
import java.util.Collections

@SuppressLint("SetTextI18n")
class TaskListAdapter(
        items: List<TaskRow>,
        recyclerView: RecyclerView,
        private val handleListener: DragStartListener?,
        hasHeader: Boolean
) : SelectableAdapter<TaskRow, RecyclerView.ViewHolder>(recyclerView, items, hasHeader), ItemTouchAdapter {

    private val dateFormat = DateFormat.getDateInstance()

    /**
     * Computed once at construction: true on single-column layouts, or when the fragment tagged
     * "tag_master" is not a TaskListFragment; it then skips the checked-row logic in
     * onBindViewHolder.
     */
    private val checkHidden = !App.isTwoColumn ||
            (recyclerView.context as FragmentActivity).supportFragmentManager.findFragmentByTag("tag_master") !is TaskListFragment

    var showPosition = false

    var selectedId = -1

    var isSelectable = true

    private var editMode = false

    init {
        // RecyclerView requires stable ids to be set before the adapter has observers, so this
        // call belongs in init.
        setHasStableIds(true)
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        if (editMode) {
            notifyDataSetChanged()
        } else {
            // Selection is turned off while the async write runs. OnSuccess turns it back on, even
            // when the transaction returns early because no queue matched.
            isSelectable = false
            Realm.getDefaultInstance().use { realm ->
                realm.executeTransactionAsync(Realm.Transaction { db ->
                    val localTasks = values
                    // The queue is found as the one whose task list contains the first row's id;
                    // slot i of that list then receives the task at row i.
                    val queue = db.where(Queue::class.java)
                            .equalTo("tasks.id", localTasks[0].id)
                            .findFirst() ?: return@Transaction
                    // store the tasks in their current order
                    for (i in localTasks.indices) {
                        val id = localTasks[i].id
                        queue.tasks[i] = db.where(DownloadTask::class.java).equalTo("id", id).findFirst()
                    }
                }, Realm.Transaction.OnSuccess {
                    // The dragged order is mapped here, on the main thread, with the header offset.
                    rebuildPositionMap()
                    isSelectable = true
                    notifyDataSetChanged()
                })
            }
        }
    }

    override fun getItemId(position: Int) = if (getItemViewType(position) == TYPE_AD) {
        // The ad row has no task, so it reports the fixed id 0.
        0L
    } else {
        getItem(position).id.toLong()
    }

    override fun getItemViewType(position: Int) = if (hasHeader && position == 0) TYPE_AD else TYPE_TASK

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_AD) {
            holder as NativeAdViewHolder

            val nativeAds = (holder.itemView.context as MainActivity).nativeAds

            // With no loaded ads the row cannot expand, and the attribution is hidden but keeps
            // its space (INVISIBLE, not GONE).
            if (nativeAds.isEmpty()) {
                holder.allowExpand = false
                holder.attributionView.visibility = View.INVISIBLE
            } else {
                holder.allowExpand = true
                holder.attributionView.visibility = View.VISIBLE
                NativeAdViewHolder.bind(nativeAds[0], holder.adView, holder)
            }
            return
        }

        holder as TaskHolder

        holder.itemView.isActivated = selectedStates[position]

        getItem(position).let {
            holder.titleView.text = it.title

            // `and` binds tighter than `!=`, so each bit test reads (group and mask) != 0; for
            // example group 0x12 has bit 0x10 set and shows indeterminate. Group 3 is
            // indeterminate only while totalSize is 0.
            holder.progressBar.isIndeterminate = it.group == 7
                    || it.group == 6
                    || it.group and 0x10 != 0
                    || it.group and 0x20 != 0
                    || it.group and 0x40 != 0
                    || (it.totalSize == 0L && it.group == 3)

            holder.progressBar.progress = it.progress.toInt()

            val context = holder.itemView.context
            // Groups 2 and 8 add the formatted size, and 3, 4, 5 and 9 add percent and size. Each
            // falls back to the bare status text when the size is not known (0 or less).
            holder.statusView.text = when (it.group) {
                2, 8 ->
                    if (it.totalSize > 0) context.getString(R.string.task_state_2,
                            StatusMessages.getStatusText(context, it.group),
                            Formatter.formatFileSize(context, it.totalSize))
                    else context.getString(R.string.task_state_1, StatusMessages.getStatusText(context, it.group))

                3, 4, 5, 9 ->
                    if (it.totalSize > 0) context.getString(R.string.task_state_3,
                            StatusMessages.getStatusText(context, it.group),
                            FormatUtils.formatPercent(it.progress),
                            Formatter.formatFileSize(context, it.totalSize))
                    else context.getString(R.string.task_state_1, StatusMessages.getStatusText(context, it.group))

                else -> StatusMessages.getStatusText(context, it.group)
            }

            // 12L * 1024 * 1024 = 12,582,912; totalSize is the value given to formatFileSize
            // above, so it is read as bytes.
            val hasProgressEta = it.group == 7 && it.totalSize > 12L * 1024 * 1024
            holder.speedView.setVisible(it.group == 3 || hasProgressEta)
            // An empty speed text shows a zero duration.
            holder.speedView.text = if (it.speedText.isEmpty()) {
                FormatUtils.formatSpeed(context, 0L)
            } else {
                it.speedText
            }
            // && binds tighter than ||, so this reads (totalSize > 0 && group == 3) ||
            // hasProgressEta.
            holder.etaView.setVisible(it.totalSize > 0 && it.group == 3 || hasProgressEta)
            holder.etaView.text = if (it.etaText.isEmpty()) {
                context.getString(R.string.unknown)
            } else {
                it.etaText
            }
            // When hasProgressEta holds (for example group 7 with totalSize 20,000,000), the
            // task's progress text replaces the date.
            holder.chunkProgressView.text = if (hasProgressEta) it.progressText else dateFormat.format(it.date)

            if (showPosition) {
                holder.priorityView.visibility = View.VISIBLE
                // The shown number is the adapter position plus one, so position 0 shows "1".
                holder.priorityView.text = "%s".format(position + 1)

                if (editMode) {
                    holder.handleOrderView.visibility = View.VISIBLE
                    // Touching down on the handle starts a drag at once. Returning false leaves
                    // the event unconsumed, so other handlers still receive it.
                    holder.handleOrderView.setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            handleListener?.onStartDrag(holder)
                        }
                        false
                    }
                } else {
                    holder.handleOrderView.visibility = View.GONE
                }
            }
        }

        // Past this point the row root is cast to Checkable, which happens only in two-column mode
        // with a TaskListFragment master.
        if (!App.isTwoColumn || checkHidden) return

        (holder.itemView as Checkable).apply {
            // selectedId is compared with the task id, not the adapter position.
            isChecked = getItem(position).id == selectedId
            // tabletPointerView is nullable because layouts without that id give null here.
            holder.tabletPointerView?.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_AD) {
            // One view type per layout: the ad row uses ad_unified and every other row uses
            // model_task.
            NativeAdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ad_unified, parent, false))
        } else {
            TaskHolder(LayoutInflater.from(parent.context).inflate(R.layout.model_task, parent, false))
        }
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Only the in-memory list changes here; the order reaches Realm when setEditMode(false)
        // runs. A drag from row 2 to row 3 swaps those two entries.
        Collections.swap(values, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Swipe-to-dismiss is a no-op, so rows can only be moved.
     */
    override fun onItemDismiss(position: Int) {}

    /**
     * Holds the task row's views and changes the row's look while it is being dragged.
     */
    inner class TaskHolder(view: View) : RecyclerView.ViewHolder(view), ItemTouchViewHolder {
        private val checkableLayout: ViewGroup = view.findViewById(R.id.checkable_layout)
        val titleView: TextView = view.findViewById(R.id.title)
        val priorityView: TextView = view.findViewById(R.id.priority)
        val statusView: TextView = view.findViewById(R.id.status_download)
        val speedView: TextView = view.findViewById(R.id.speed)
        val etaView: TextView = view.findViewById(R.id.eta)
        val chunkProgressView: TextView = view.findViewById(R.id.chunk_progress)
        val handleOrderView: ImageView = view.findViewById(R.id.handle_order)
        val progressBar: MaterialProgressBar = view.findViewById(R.id.progress_download)
        val tabletPointerView: View? = view.findViewById(R.id.tablet_list_pointer)

        override fun onItemSelected() {
            // A CheckableCardView shows its own dragged state; any other layout gets a light gray
            // background instead.
            if (checkableLayout is CheckableCardView) checkableLayout.setDragged(true)
            else itemView.setBackgroundColor(Color.LTGRAY)
        }

        override fun onItemClear() {
            // Undoes onItemSelected: the dragged state is cleared, or the background becomes
            // transparent again.
            if (checkableLayout is CheckableCardView) checkableLayout.setDragged(false)
            else itemView.setBackgroundColor(Color.TRANSPARENT)
        }
    }

    companion object {
        /**
         * View type numbers returned by getItemViewType and checked in onCreateViewHolder and
         * onBindViewHolder.
         */
        private const val TYPE_TASK = 0
        private const val TYPE_AD = 1
    }
}
