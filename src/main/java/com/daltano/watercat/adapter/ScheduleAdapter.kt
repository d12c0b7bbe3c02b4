/*
 * Shows schedule rows in a RecyclerView, with an optional native-ad row at position 0 when
 * hasHeader is set. SelectableAdapter supplies the item list, the id-to-position lookup and the
 * selection, which is keyed by position. This class fills in each row's text, pause and label
 * views and its enable switch. Tapping a switch posts an EventBus message carrying that schedule's
 * id. In two-column mode, the row whose id equals selectedId is shown checked, with its pointer
 * visible.
 */
package com.daltano.watercat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.fragment.ScheduleFragment
import com.daltano.watercat.item.ScheduleItem
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.FormatUtils
import com.daltano.watercat.util2.setVisible
import org.greenrobot.eventbus.EventBus
import java.text.DateFormat

class ScheduleAdapter(
    items: List<ScheduleItem>, recyclerView: RecyclerView, hasHeader: Boolean, private val onItemClickListener: OnItemClickListener
) : SelectableAdapter<ScheduleItem, RecyclerView.ViewHolder>(recyclerView, items, hasHeader), SelectionSource<ScheduleItem> {

    // when set, every schedule switch is disabled
    var selectionLocked: Boolean = false

    /**
     * The date uses the default locale's date style; the time follows the device's 12/24-hour
     * setting. Both feed the added-on text in onBindViewHolder.
     */
    private val dateFormat = DateFormat.getDateInstance()
    private val timeFormat = android.text.format.DateFormat.getTimeFormat(recyclerView.context)

    /**
     * Compared with item.id only in two-column mode. Changing it does not refresh rows by itself.
     */
    var selectedId = -1

    init {
        // Stable ids rely on getItemId: schedule rows use their own id, and the ad row always
        // reports 0.
        setHasStableIds(true)

        if (App.isTwoColumn
            && (recyclerView.context as FragmentActivity).supportFragmentManager
                .findFragmentByTag("tag_master") is ScheduleFragment
        ) {
        }
    }

    override fun getItemId(position: Int): Long {
        return if (getItemViewType(position) == TYPE_AD) 0L else getItem(position).id.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        // Only adapter position 0 can be the ad row, and only when hasHeader is true.
        return if (hasHeader && position == 0) TYPE_AD else TYPE_NORMAL
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == TYPE_AD) {
            val adHolder = holder as NativeAdViewHolder
            // Casting the row's context to MainActivity means this adapter works only inside that
            // activity.
            val nativeAds = (adHolder.itemView.context as MainActivity).nativeAds
            if (nativeAds.isEmpty()) {
                // With no ads loaded, the attribution is hidden but keeps its layout space, since
                // INVISIBLE is used rather than GONE.
                adHolder.allowExpand = false
                adHolder.attributionView.visibility = View.INVISIBLE
            } else {
                adHolder.allowExpand = true
                adHolder.attributionView.visibility = View.VISIBLE
                (if (nativeAds.size > 1) nativeAds[1] else nativeAds[0])
                    .let { NativeAdViewHolder.bind(it, adHolder.adView, adHolder) }
            }
            return
        }

        // Selection highlight is looked up by adapter position, matching how SelectableAdapter
        // stores selectedStates.
        holder.itemView.isActivated = selectedStates[position]

        val item = getItem(position)
        val context = holder.itemView.context
        val rowHolder = holder as ScheduleViewHolder
        rowHolder.apply {
            titleView.text = item.title
            dateView.text = item.dateText
            timeView.text = item.timeText
            pauseAfterView.setVisible(item.pauseSeconds > 0)
            // The pause icon copies whatever visibility setVisible gave the pause text. The
            // duration is formatted only when pauseSeconds is positive.
            pauseIcon.visibility = pauseAfterView.visibility
            if (item.pauseSeconds > 0) {
                pauseAfterView.text = FormatUtils.formatDuration(context, item.pauseSeconds.toLong())
            }
            dateAddedView.text = context.getString(
                R.string.task_state_2, timeFormat.format(item.date),
                dateFormat.format(item.date)
            )
            // A null summary hides the label and its icon, which copies the label's visibility.
            labelView.setVisible(item.summary != null)
            labelView.text = item.summary
            labelIcon.visibility = labelView.visibility
            // The switch is disabled when selection is locked, or when a disabled schedule is due
            // within 59 s or already past. For example, an unchecked item with timeMillis = now +
            // 30_000 gets a disabled switch.
            switchView.isEnabled =
                !(selectionLocked || (!item.enabled && item.timeMillis <= System.currentTimeMillis() + 59_000))
            switchView.isChecked = item.enabled
            // The tag passes the bound item to ScheduleViewHolder.onClick, so the click handler
            // needs no position lookup.
            switchView.tag = item
            // adapterPosition is read when the click happens, not when the row is bound.
            itemView.setOnClickListener { onItemClickListener.onItemClick(it, item, adapterPosition) }
        }

        if (App.isTwoColumn) {
            // In two-column mode the row view must implement Checkable, or this cast throws.
            with(rowHolder.itemView as Checkable) {
                isChecked = item.id == selectedId
                rowHolder.pointerView?.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_AD) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.ad_unified, parent, false)
            NativeAdViewHolder(view)
        } else {
            ScheduleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.model_schedule, parent, false))
        }
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, item: ScheduleItem, position: Int)
    }

    /**
     * Holds one schedule row's views and handles its switch taps itself.
     */
    inner class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val titleView: TextView = itemView.findViewById(R.id.title)
        val dateView: TextView = itemView.findViewById(R.id.tvScheduleDate)
        val timeView: TextView = itemView.findViewById(R.id.tvScheduleTime)
        val labelView: TextView = itemView.findViewById(R.id.tv_label)
        val dateAddedView: TextView = itemView.findViewById(R.id.tv_date_added)
        val pauseAfterView: TextView = itemView.findViewById(R.id.tvPauseAfter)
        val switchView: SwitchCompat = itemView.findViewById(R.id.switch_compat)
        /**
         * Nullable because the row layout may have no tablet pointer view.
         */
        var pointerView: View? = itemView.findViewById(R.id.tablet_list_pointer)
        val labelIcon: ImageView = itemView.findViewById(R.id.iconLabel)
        val pauseIcon: ImageView = itemView.findViewById(R.id.iconPause)

        init {
            switchView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            val schedule = v.tag as ScheduleItem
            // The switch has already toggled, so isChecked is the new state. Turning off a
            // schedule due within 59 s also disables the switch, so it cannot be turned back on.
            if (!switchView.isChecked && schedule.timeMillis <= System.currentTimeMillis() + 59_000) switchView.isEnabled = false
            // Posts code 16 when the switch is now on and 17 when it is now off. The schedule id
            // is sent as a one-element list under the key "scheduleId".
            EventBus.getDefault().post(
                DownloadService.MessageEvent(
                    if (switchView.isChecked) 16 else 17
                ) { it.putIntegerArrayList("scheduleId", arrayListOf(schedule.id)) }
            )
        }
    }

    companion object {
        private const val TYPE_AD = 1
        private const val TYPE_NORMAL = 0
    }
}
