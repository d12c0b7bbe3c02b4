/*
 * Shows the browsing history stored in Realm as a list, newest first, optionally filtered by a
 * search keyword kept in the fragment arguments. onViewCreated opens a Realm, wraps HistoryAdapter
 * in a swipe manager and starts an async query; each change to the results reaches onChange, which
 * refreshes the wrapped adapter. A long press starts an action mode in which taps toggle positions
 * in the adapter's selection, and menu actions turn those positions into row ids for async
 * transactions that delete, bookmark, pin to the homepage or open tabs. A swipe goes through
 * PositionTracker callbacks that delete the row, then re-query with a pending position so the next
 * onChange animates just that removal.
 */
package com.daltano.watercat.fragment

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.GestureDetectorCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.afollestad.materialdialogs.utils.MDUtil
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.adapter.FlingGestureListener
import com.daltano.watercat.adapter.TouchListener
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.model.WebBookmark
import com.daltano.watercat.model.WebHistory
import com.daltano.watercat.model.WebHomepage
import com.daltano.watercat.util.PositionTracker
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.noData
import com.daltano.watercat.util2.visible
import com.daltano.watercat.widget.CheckableLinearLayout
import com.h6ah4i.android.widget.advrecyclerview.animator.SwipeDismissItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.decoration.SimpleListDividerDecorator
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import io.realm.Case
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.realm.kotlin.oneOf
import kotlinx.android.synthetic.main.content_recycler_view.*

class HistoryFragment : Fragment(), ActionModeCallback, OrderedRealmCollectionChangeListener<RealmResults<WebHistory>>,
        FlingGestureListener, TouchListener, SearchQueryListener {

    // Opened in onViewCreated and closed in onDestroyView; buildHistoryQuery and getItemCount
    // check isClosed before touching it.
    private lateinit var realm: Realm
    // Live async results shared by the fragment and its inner adapter; whenever it is replaced,
    // the change listener is moved from the old results to the new ones.
    private var histories: RealmResults<WebHistory>? = null
    private var browser: BrowserFragment? = null
    private var adapter: HistoryAdapter? = null
    private var actionMode: ActionMode? = null
    private var gestureDetector: GestureDetectorCompat? = null
    private var swipeTouchHelper: RecyclerViewTouchActionGuardManager? = null
    private var swipeManager: RecyclerViewSwipeManager? = null
    private var wrapperAdapter: RecyclerView.Adapter<*>? = null
    // A nonzero value marks a swiped row whose removal should be animated; zero makes onChange
    // fall back to a full refresh.
    private var pendingPosition: Int = 0

    // Returns null once the Realm is closed. The keyword test is wrapped in beginGroup/endGroup so
    // the OR stays one condition; for the keyword "news", a row matches if its title or its url
    // contains "news" in any letter case.
    private fun buildHistoryQuery(): RealmQuery<WebHistory>? {
        if (realm.isClosed) return null
        return realm.where(WebHistory::class.java).apply {
            sort("date", Sort.DESCENDING)
            // Relies on newInstance having set an arguments bundle; when the key is absent the
            // string is null and no filter is applied.
            val keyword = arguments!!.getString("query_search")
            if (!keyword.isNullOrBlank()) {
                beginGroup()
                contains("title", keyword, Case.INSENSITIVE)
                or()
                contains("url", keyword, Case.INSENSITIVE)
                endGroup()
            }
        }
    }

    // Stores the query in the arguments so later re-queries, such as the one after a swipe, keep
    // the same filter. The listener is detached from the old results first; otherwise they would
    // keep calling onChange.
    override fun onSearchQuery(query: String) {
        arguments!!.putString("query_search", query)
        histories.removeChangeListenerSafely(this)
        histories = buildHistoryQuery()?.findAllAsync()
        histories?.addChangeListener(this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when no fragment has that tag or it is not a BrowserFragment; the later openUrl and
        // openUrls calls use !! on it.
        browser = activity!!.supportFragmentManager.findFragmentByTag("BrowserActivity_") as? BrowserFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_recycler_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view gets its own instance, paired with the close in onDestroyView.
        realm = Realm.getDefaultInstance()
        val rvHistory = recyclerView
        rvHistory.addOnItemTouchListener(this)
        rvHistory.layoutManager = LinearLayoutManager(context)
        rvHistory.addItemDecoration(SimpleListDividerDecorator(ContextCompat.getDrawable(context!!, R.drawable.list_divider_h), true))

        // Change animations stay off except while an action mode is running, when onLongPress
        // turns them on so selection toggles animate.
        val animator = SwipeDismissItemAnimator().apply { supportsChangeAnimations = false }
        rvHistory.itemAnimator = animator

        // Blocks vertical scrolling while a swipe animation is running.
        swipeTouchHelper = RecyclerViewTouchActionGuardManager().apply {
            setInterceptVerticalScrollingWhileAnimationRunning(true)
            setEnabled(true)
        }
        swipeManager = RecyclerViewSwipeManager()
        adapter = HistoryAdapter()
        // Stable ids come from getItemId, which returns each row's rowId.
        adapter!!.setHasStableIds(true)
        // The RecyclerView holds the wrapper, so onChange notifies the wrapper, while selection
        // changes notify the inner adapter.
        wrapperAdapter = swipeManager!!.createWrappedAdapter(adapter!!)
        recyclerView.adapter = wrapperAdapter
        swipeTouchHelper!!.attachRecyclerView(recyclerView)
        swipeManager!!.attachRecyclerView(recyclerView)
        // The fragment is its own gesture listener; onInterceptTouchEvent feeds each touch event
        // to this detector.
        gestureDetector = GestureDetectorCompat(context, this)

        // Async results start out empty; the first onChange fills the list.
        histories = buildHistoryQuery()?.findAllAsync()

        histories?.addChangeListener(this)
    }

    // Returning true would take the touch away from the rows; onSingleTapUp always returns false,
    // so taps still reach the row click listeners.
    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        return gestureDetector!!.onTouchEvent(event)
    }

    override fun onChange(webHistories: RealmResults<WebHistory>, changeSet: OrderedCollectionChangeSet) {
        tvEmpty.visible = webHistories.isEmpty()
        when {
            // With no pending swipe, every row is rebound; otherwise only the swiped row is
            // animated out and the marker is reset.
            pendingPosition == 0 -> wrapperAdapter!!.notifyDataSetChanged()
            else -> {
                wrapperAdapter!!.notifyItemRemoved(pendingPosition)
                pendingPosition = 0
            }
        }
    }

    // Only a press on a row with no action mode running starts one. The full rebind hides each
    // row's action button before the pressed row is toggled, so the title reads a count of 1.
    override fun onLongPress(event: MotionEvent) {
        val child = recyclerView.findChildViewUnder(event.x, event.y) ?: return
        val position = recyclerView.getChildAdapterPosition(child)
        if (position >= 0 && actionMode == null) {
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = true
            actionMode = (activity as BaseActivity).startSupportActionMode(this)
            adapter!!.notifyDataSetChanged()
            adapter!!.toggleSelection(position)
            actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedPositions.size())
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        mode.menuInflater.inflate(R.menu.edit_history, menu)
        (activity as ActionModeListener).onPrepareActionMode(mode, menu)
        return true
    }

    // Returns false whatever the item.
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_select_all -> adapter!!.selectAll()
            R.id.action_delete -> deleteHistory(adapter!!.getSelectedIds())
            R.id.action_add_bookmark -> addBookmarks(adapter!!.getSelectedIds())
            R.id.action_add_to_homepage -> {
                val ids = adapter!!.getSelectedIds()
                // With nothing selected, no transaction runs and the action mode stays open.
                if (ids.isEmpty()) return false
                val currentActivity = activity!!
                var added = 0
                var full = false
                // The transaction runs on a background Realm passed in as db, so all reads use db
                // and not realm. The captured locals added and full are written there and read in
                // OnSuccess.
                realm.executeTransactionAsync(Realm.Transaction { db ->
                    // the homepage holds at most 9 entries
                    var limit = (9 - db.where(WebHomepage::class.java).count()).toInt()
                    full = limit < 1
                    if (full) return@Transaction
                    val webHistories = db.where(WebHistory::class.java).oneOf("id", ids.toTypedArray()).findAll()
                    // Clamps the limit so it never exceeds the number of matched rows.
                    if (webHistories.size < limit) limit = webHistories.size
                    var i = 0
                    // A row whose url is already on the homepage is skipped without using up a
                    // slot; the loop ends when the slots are filled or the rows run out.
                    while (limit > 0 && i < webHistories.size) {
                        val history = webHistories[i]
                        if (db.where(WebHomepage::class.java).equalTo("url", history!!.url).noData()) {
                            history.addHomepage(db)
                            added++
                            limit--
                        }
                        i++
                    }
                }, Realm.Transaction.OnSuccess {
                    // Runs after the commit: it reorders the homepages, ends the action mode
                    // (which clears the selection) and shows either the added count or the full
                    // message.
                    WebHomepage.reorderHomepages()
                    actionMode?.finish()
                    val message = if (!full) currentActivity.resources.getQuantityString(R.plurals.homepage_added, added, added)
                    else currentActivity.getString(R.string.homepage_full)
                    Toast.makeText(currentActivity, message, Toast.LENGTH_SHORT).show()
                })
            }
            // SparseBooleanArray keys are kept in ascending order, so the urls follow list order;
            // with nothing selected, no tabs open and the mode stays open.
            R.id.action_new_tab -> {
                val size = adapter!!.selectedPositions.size()
                val urls = arrayOfNulls<String>(size)
                for (i in urls.indices) {
                    urls[i] = histories!![adapter!!.selectedPositions.keyAt(i)]!!.url
                }
                if (size != 0) {
                    browser!!.openUrls(urls.requireNoNulls())
                    mode.finish()
                }
            }
        }
        return false
    }

    // Undoes what onLongPress set up: change animations off, selection cleared and every row
    // rebound so the action buttons reappear. Setting actionMode to null lets rows swipe again.
    override fun onDestroyActionMode(mode: ActionMode) {
        (activity as ActionModeListener).onDestroyActionMode(mode)
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        adapter!!.selectedPositions.clear()
        adapter!!.notifyDataSetChanged()
        actionMode = null
    }

    // Taps toggle selection only in action mode and only while results exist; outside action mode
    // the row's own click listener handles the tap.
    override fun onSingleTapUp(event: MotionEvent): Boolean {
        val child = recyclerView.findChildViewUnder(event.x, event.y) ?: return false
        val pos = recyclerView.getChildAdapterPosition(child)
        if (pos >= 0 && actionMode != null && histories!!.isNotEmpty()) {
            adapter!!.toggleSelection(pos)
            actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedPositions.size())
        }
        return false
    }

    override fun onDestroyView() {
        // The listener is removed before the Realm closes, since the results belong to that Realm.
        // After that the swipe helpers are released, the animator and adapter are detached, and
        // the wrapper chain is released last.
        histories.removeChangeListenerSafely(this)
        realm.close()

        swipeManager?.release()
        swipeTouchHelper?.release()
        recyclerView.itemAnimator = null
        recyclerView.adapter = null

        WrapperAdapterUtils.releaseAll(wrapperAdapter)
        super.onDestroyView()
    }

    // An empty collection does nothing. After the commit, unused icons are cleaned up, the ids are
    // handed back to QueueManager's pool and any action mode is ended.
    private fun deleteHistory(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val currentContext = context!!
        Realm.getDefaultInstance().use {
            it.executeTransactionAsync(Realm.Transaction { db ->
                db.where(WebHistory::class.java).oneOf("id", ids.toTypedArray()).findAll().deleteAllFromRealm()
            }, Realm.Transaction.OnSuccess {
                WebHistory.removeUnusedIcons(currentContext)
                QueueManager.idPool.releaseHistoryIds(ids)
                actionMode?.finish()
            })
        }
    }

    // Rows whose url is already bookmarked are skipped; the toast shows after the commit even if
    // nothing new was added.
    private fun addBookmarks(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val currentActivity = activity!!
        realm.executeTransactionAsync(Realm.Transaction { db ->
            db.where(WebHistory::class.java).oneOf("id", ids.toTypedArray())
                    .findAll()
                    .forEach {
                        if (db.where(WebBookmark::class.java).equalTo("url", it.url).noData()) {
                            it.addBookmark(db)
                        }
                    }
        }, Realm.Transaction.OnSuccess {
            Toast.makeText(currentActivity, R.string.added_to_bookmark, Toast.LENGTH_SHORT).show()
            actionMode?.finish()
        })
    }

    // Reads the fragment's histories directly. Selection is keyed by adapter position, not row id,
    // and is cleared whenever the action mode ends.
    inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.ViewHolder>(), SwipeableItemAdapter<HistoryAdapter.ViewHolder>,
            PositionTracker.PositionListener {

        val selectedPositions = SparseBooleanArray()

        /**
         * Deleting the key rather than storing false keeps size() equal to the number of selected
         * rows.
         */
        fun toggleSelection(position: Int) {
            /* Set the updated status of the view and insert it into array */
            if (selectedPositions.get(position)) {
                selectedPositions.delete(position)
            } else {
                selectedPositions.put(position, true)
            }
            notifyItemChanged(position) /* Notify the adapter on the updated element */
        }

        /**
         * Marks every index from 0 to size - 1, then rebinds all rows and updates the count.
         */
        fun selectAll() {
            for (i in histories!!.indices) adapter!!.selectedPositions.put(i, true)
            adapter!!.notifyDataSetChanged()
            actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedPositions.size())
        }

        /**
         * Maps positions to row ids in ascending position order; selected positions 2 and 5 give
         * the rowIds of the results at indices 2 and 5.
         */
        fun getSelectedIds(): List<Long> {
            return MutableList(selectedPositions.size()) { histories!![selectedPositions.keyAt(it)]!!.rowId }
        }

        /**
         * Reports zero before the first query or after the Realm closes, so binding never reads
         * from a closed Realm.
         */
        override fun getItemCount() = if (histories != null && !realm.isClosed) histories!!.size else 0

        override fun getItemId(position: Int) = histories!![position]!!.rowId

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(context)
                    .inflate(R.layout.model_web_history, parent, false)
            return ViewHolder(view)
        }

        /**
         * The row's action button is hidden and unclickable in action mode. Without a stored icon,
         * a fallback drawable tinted to the url text color is shown. The tags carry the rowId and
         * the url for the click handlers. When the swipe state has changed, an idle row gets the
         * highlight background back, while an active or swiping row gets a plain window color.
         */
        override fun onBindViewHolder(holder: ViewHolder, pos: Int) {
            val item = histories!![pos]
            holder.container.isChecked = selectedPositions.get(pos)
            holder.actionButton.visibility = if (actionMode == null) View.VISIBLE else View.INVISIBLE
            holder.actionButton.isClickable = actionMode == null
            holder.title.text = item!!.title
            holder.url.text = item.url
            val bitmap = item.iconBitmap
            if (bitmap != null) holder.icon.setImageBitmap(bitmap)
            else {
                val drawable = ContextCompat.getDrawable(context!!, R.drawable.baseline_language_24)!!
                drawable.setTint(holder.url.currentTextColor)
                holder.icon.setImageDrawable(drawable)
            }
            holder.actionButton.tag = item.rowId
            holder.container.tag = item.url
            val flags = holder.swipeStateFlags
            if (flags and SwipeableItemConstants.STATE_FLAG_IS_UPDATED != 0) {
                if (flags and SwipeableItemConstants.STATE_FLAG_IS_ACTIVE == 0 && flags and SwipeableItemConstants.STATE_FLAG_SWIPING == 0) {
                    ViewCompat.setBackground(holder.container,
                            ViewUtils.createHighlightDrawable(context!!, MDUtil.resolveColor(context!!, attr = android.R.attr.windowBackground)))
                } else {
                    val color = MDUtil.resolveColor(context!!, attr = android.R.attr.windowBackground)
                    holder.container.setBackgroundColor(color)
                }
            }
        }

        /**
         * Swiping in either horizontal direction is allowed only outside action mode.
         */
        override fun onGetSwipeReactionType(holder: ViewHolder, position: Int, x: Int, y: Int): Int {
            return when {
                actionMode == null -> SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H
                else -> SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY
            }
        }

        /**
         * Either swipe direction yields a PositionTracker for the swiped position; any other
         * result yields no action.
         */
        override fun onSwipeItem(holder: ViewHolder, position: Int, result: Int): SwipeResultAction? {
            return when (result) {
                SwipeableItemConstants.RESULT_SWIPED_LEFT,
                SwipeableItemConstants.RESULT_SWIPED_RIGHT -> PositionTracker(this, position)
                else -> null
            }
        }

        /**
         * Every row is rebound when a swipe starts.
         */
        override fun onSwipeItemStarted(holder: ViewHolder, position: Int) = notifyDataSetChanged()

        override fun onSetSwipeBackground(holder: ViewHolder, position: Int, type: Int) {
            when (type) {
                SwipeableItemConstants.DRAWABLE_SWIPE_NEUTRAL_BACKGROUND -> holder.itemView.setBackgroundColor(Color.TRANSPARENT)
                SwipeableItemConstants.DRAWABLE_SWIPE_LEFT_BACKGROUND -> holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_left)
                SwipeableItemConstants.DRAWABLE_SWIPE_RIGHT_BACKGROUND -> holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_right)
            }
        }

        /**
         * The listener is removed before deleting, so the deletion commit cannot trigger
         * onChange's full refresh. The row at the position is deleted only while the results are
         * valid.
         */
        override fun onPositionDetached(position: Int) {
            histories.removeChangeListenerSafely(this@HistoryFragment)
            if (histories != null && histories!!.isValid) {
                deleteHistory(listOf(histories!![position]!!.rowId))
            }
        }

        /**
         * Records the swiped position, then re-queries with the listener attached, so the first
         * onChange from the new results takes the notifyItemRemoved branch.
         */
        override fun onPositionAttached(position: Int) {
            pendingPosition = position
            histories = buildHistoryQuery()?.findAllAsync()
            histories?.addChangeListener(this@HistoryFragment)
        }

        inner class ViewHolder(itemView: View) : AbstractSwipeableItemViewHolder(itemView), View.OnClickListener {
            val title: TextView = itemView.findViewById(R.id.title)
            val url: TextView = itemView.findViewById(R.id.summary)
            val icon: ImageView = itemView.findViewById(R.id.icon)
            val actionButton: ImageView = itemView.findViewById(R.id.button1)
            val container: CheckableLinearLayout = itemView.findViewById(R.id.container)

            init {
                // Tints the action button to match the url text color.
                actionButton.drawable.setTint(url.currentTextColor)
                actionButton.setOnClickListener { v ->
                    PopupMenu(v.context, v).apply {
                        menuInflater.inflate(R.menu.popmenu_bookmark, menu)
                        // The edit entry is dropped; of the remaining items, only bookmark, copy
                        // and share are handled.
                        menu.removeItem(R.id.action_edit)
                        setOnMenuItemClickListener { item ->
                            when (item.itemId) {
                                // adapterPosition is read when the item is clicked, so it points
                                // at the row's current position.
                                R.id.action_add_bookmark -> addBookmarks(listOf(histories!![adapterPosition]!!.rowId))
                                R.id.action_copy -> ViewUtils.copyToClipboard(v.context, title.text, url.text)
                                R.id.action_share -> ViewUtils.shareText(context!!, title.text, url.text)
                            }
                            true
                        }
                    }.show()
                }
                container.setOnClickListener(this)
                // Adds the default highlight background only when the layout gives the container
                // none.
                if (container.background == null) {
                    ViewCompat.setBackground(container,
                            ViewUtils.createHighlightDrawable(itemView.context, MDUtil.resolveColor(itemView.context, attr = android.R.attr.windowBackground)))
                }
            }

            /**
             * The swipe manager moves this container, not the whole item view.
             */
            override fun getSwipeableContainerView(): View = container

            override fun onClick(v: View) {
                // Opens the url stored in the container tag by onBindViewHolder; in action mode,
                // onSingleTapUp handles the tap as a selection instead.
                if (actionMode == null) browser!!.openUrl(v.tag.toString(), true)
            }
        }
    }

    companion object {
        /**
         * The empty bundle is required, since buildHistoryQuery and onSearchQuery dereference
         * arguments with !!.
         */
        fun newInstance(): HistoryFragment {
            val args = Bundle()
            return HistoryFragment().apply {
                arguments = args
            }
        }
    }
}
