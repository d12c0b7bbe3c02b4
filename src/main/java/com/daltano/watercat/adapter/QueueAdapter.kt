/*
 * Binds queue entries to RecyclerView rows, with a native ad in position 0 when hasHeader is set.
 * Selection state comes from SelectableAdapter and marks rows activated, while in two-column mode
 * selectedId picks the single row that is checked and shows its pointer. The ad row takes its ad
 * from the hosting MainActivity at bind time, so an empty ad list leaves it unbound with expansion
 * disabled.
 */
package com.daltano.watercat.adapter

import android.annotation.SuppressLint
import android.view.LayoutInflater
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
import com.daltano.watercat.fragment.QueueListFragment
import com.daltano.watercat.item.QueueItem
import com.daltano.watercat.model.Queue
import com.daltano.watercat.util2.setVisible
import java.text.DateFormat

/**
 * Lists the queued tasks, optionally headed by a native ad.
 */
class QueueAdapter(
  items: List<QueueItem>,
  recyclerView: RecyclerView,
  hasHeader: Boolean
) :SelectableAdapter<QueueItem, RecyclerView.ViewHolder>(recyclerView, items, hasHeader), SelectionSource<QueueItem> {

  /**
   * The date uses the default locale's default style; the time follows the device's 12/24-hour
   * setting through the context.
   */
  private val dateFormat = DateFormat.getDateInstance()
  private val timeFormat = android.text.format.DateFormat.getTimeFormat(recyclerView.context)
  /**
   * Compared against the row's id in onBindViewHolder, so it holds a queue id, not an adapter
   * position.
   */
  var selectedId = -1

  init {
    // Stable ids come from getItemId, letting RecyclerView match rows to queue entries across data
    // changes.
    setHasStableIds(true)

    if (App.isTwoColumn) {
      val context = recyclerView.context
      val fragment = (context as FragmentActivity).supportFragmentManager.findFragmentByTag("tag_master")
      if (fragment is QueueListFragment) {

      }
    }
  }

  // View type 1 is the native ad header, 0 a queue item
  override fun getItemViewType(position: Int) = if (hasHeader && position == 0) 1 else 0

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return if (viewType == 1) {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.ad_unified, parent, false)
      NativeAdViewHolder(view)
    } else {
      val view = LayoutInflater.from(parent.context).inflate(R.layout.model_queue, parent, false)
      QueueViewHolder(view)
    }
  }

  @SuppressLint("SetTextI18n", "RestrictedApi")
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // The ad row requires its context to be a MainActivity; with no ads it disables expansion and
    // hides attribution, otherwise it binds the second ad when at least two exist and the first
    // when only one does.
    if (getItemViewType(position) == 1) {
      val viewHolder = holder as NativeAdViewHolder
      val activity = holder.itemView.context as MainActivity
      val ads = activity.nativeAds
      if (ads.isEmpty()) {
        viewHolder.allowExpand = false
        viewHolder.attributionView.visibility = View.INVISIBLE
      } else {
        viewHolder.allowExpand = true
        viewHolder.attributionView.visibility = View.VISIBLE
        val ad = if (1 <= ads.lastIndex) ads[1] else ads[0]
        NativeAdViewHolder.bind(ad, viewHolder.adView, viewHolder)
      }
      return
    }

    // Activation mirrors the selection state SelectableAdapter keeps for this position.
    holder.itemView.isActivated = selectedStates[position]

    val item = getItem(position)
    val holder = holder as QueueViewHolder

    val context = holder.itemView.context
    holder.titleView.text = item.title
    // Shows the group's status text followed by the pending and total counts, formatted by the
    // queue_state string.
    holder.stateView.text = context.getString(R.string.queue_state, Queue.getStatusText(context, item.group), item.pendingCount, item.totalCount)
    holder.trialsView.text = item.status.toString()
    holder.frequencyView.text = item.priority.toString()

    holder.labelView.apply {
      text = item.summary
      setVisible(item.summary != null)
    }
    // The label icon copies the label's visibility so both vanish together when there is no
    // summary.
    holder.labelIcon.visibility = holder.labelView.visibility

    holder.addedDateView.text = context.getString(R.string.task_state_2, timeFormat.format(item.date), dateFormat.format(item.date))

    holder.completedDateView.apply {
      // The completion line and its icon appear only once lastRun is set; otherwise the text is
      // left as is, since it is hidden.
      setVisible(item.lastRun != null)
      holder.doneIcon.visibility = visibility

      item.lastRun?.let {
        text = context.getString(R.string.task_state_2, timeFormat.format(it), dateFormat.format(it))
      }
    }

    // In two-column mode the row root is cast to Checkable, so that layout must implement it; only
    // the row whose id equals selectedId is checked and shows its pointer.
    if (App.isTwoColumn) {
      (holder.itemView as Checkable).let {
        it.isChecked = item.id == selectedId
        holder.pointerView?.visibility = if (it.isChecked) View.VISIBLE else View.INVISIBLE
      }
    }
  }

  override fun getItemId(position: Int): Long {
    // The ad header always reports id 0, while queue rows use their queue id.
    return if (getItemViewType(position) == 1) 0L else getItem(position).id.toLong()
  }

  inner class QueueViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView = itemView.findViewById<TextView>(R.id.title)
    val stateView = itemView.findViewById<TextView>(R.id.tvState)
    val trialsView = itemView.findViewById<TextView>(R.id.tv_trials)
    val frequencyView = itemView.findViewById<TextView>(R.id.tvFrequency)
    val addedDateView = itemView.findViewById<TextView>(R.id.tv_date_added)
    val completedDateView = itemView.findViewById<TextView>(R.id.tv_date_completed)
    val labelView = itemView.findViewById<TextView>(R.id.tv_label)
    val labelIcon = itemView.findViewById<ImageView>(R.id.iconLabel)
    val addedIcon = itemView.findViewById<ImageView>(R.id.iconAdded)
    val doneIcon = itemView.findViewById<ImageView>(R.id.iconDone)
    val pointerView = itemView.findViewById<View>(R.id.tablet_list_pointer)
  }
}
