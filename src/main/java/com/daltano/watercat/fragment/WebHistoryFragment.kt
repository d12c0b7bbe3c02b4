/*
 * Shows saved web bookmarks from Realm, newest first, optionally filtered by a search string kept
 * in the fragment arguments, in a RecyclerView whose rows can be swiped away or multi-selected.
 * The fragment is its own gesture listener, item touch listener, action mode callback and Realm
 * change listener. A long press starts an action mode that enables delete, add-to-homepage,
 * open-in-tabs and select-all. The live results in bookmarks are shared by the fragment and its
 * inner adapter, and they are replaced on each search and after each swipe. The Realm opened in
 * onViewCreated must stay open while those results are read, and onDestroyView removes the
 * listener before closing it.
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
import com.daltano.watercat.dialog.EditBookmarkDialog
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
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import io.realm.Case
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import io.realm.Sort
import io.realm.kotlin.oneOf

/**
 * Each touch on the list reaches gestureDetector through onInterceptTouchEvent. Long presses and
 * taps then come back here as OnGestureListener callbacks, which drive the selection held in the
 * adapter.
 */
class WebHistoryFragment : Fragment(), ActionModeCallback, RealmChangeListener<RealmResults<WebBookmark>>, TouchListener, FlingGestureListener, SearchQueryListener {

    /**
     * Opened in onViewCreated and closed in onDestroyView, so it must not be touched before the
     * view exists. buildQuery and getItemCount check isClosed for that reason.
     */
    private lateinit var realm: Realm

    /**
     * Looked up by tag in onAttach. It stays null when no fragment with that tag is a
     * BrowserFragment, and the open actions dereference it with !!.
     */
    private var browser: BrowserFragment? = null
    /**
     * Live, asynchronously loaded results that the adapter indexes by position. Each replacement
     * must first detach this fragment as listener from the old results.
     */
    private var bookmarks: RealmResults<WebBookmark>? = null
    private var adapter: HistoryAdapter? = null

    /**
     * Non-null only while multi-select is active. It hides row action buttons, disables swiping
     * and stops a row tap from opening its URL.
     */
    private var actionMode: ActionMode? = null
    private var gestureDetector: GestureDetectorCompat? = null

    private var swipeHelper: RecyclerViewTouchActionGuardManager? = null
    private var swipeManager: RecyclerViewSwipeManager? = null
    private var wrappedAdapter: RecyclerView.Adapter<*>? = null
    /**
     * Zero means the next onChange refreshes the whole list. Any other value is a position to
     * animate as removed once. A swipe removal at position 0 therefore falls back to a full
     * refresh.
     */
    private var pendingScrollPosition = 0

    /**
     * Returns null once realm is closed. When the stored search is not blank, it adds a
     * case-insensitive group of title OR url containing the text. For example, "news" matches the
     * title "Daily News" or a URL with "NEWS" in it. It needs non-null arguments, which
     * newInstance supplies.
     */
    private fun buildQuery(): RealmQuery<WebBookmark>? {

        if (realm.isClosed) {
            return null
        }

        val query = realm.where(WebBookmark::class.java)
        query.sort("date", Sort.DESCENDING)
        val search = arguments!!.getString("query_search")
        if (!search.isNullOrBlank()) {
            query.beginGroup()
            query.contains("title", search, Case.INSENSITIVE)
            query.or()
            query.contains("url", search, Case.INSENSITIVE)
            query.endGroup()
        }

        return query
    }

    /**
     * Finds the first bookmark with exactly this URL and does nothing if there is none. The
     * bookmark's title must be non-null.
     */
    private fun showEditDialog(url: String) {
        val bookmark = realm.where(WebBookmark::class.java)
            .equalTo("url", url)
            .findFirst() ?: return
        EditBookmarkDialog.show(activity!!, bookmark.title!!, url)
    }

    private fun registerLongPressToSelect() {
        gestureDetector = GestureDetectorCompat(context, this)
    }

    /**
     * Starts multi-select only when no action mode is running. actionMode is assigned before
     * notifyDataSetChanged, so the rebind already hides the action buttons. The pressed row is
     * then toggled so it becomes the first selection.
     */
    override fun onLongPress(event: MotionEvent) {
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        val view = recyclerView.findChildViewUnder(event.x, event.y) ?: return
        val position = recyclerView.getChildAdapterPosition(view)

        if (position >= 0 && actionMode == null) {
            (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = true
            actionMode = (activity as BaseActivity).startSupportActionMode(this)

            adapter!!.notifyDataSetChanged()
            adapter!!.toggleSelection(position)
            actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedPositions.size())
        }
    }

    /**
     * Taps only change the selection while the action mode is running. Otherwise the row's own
     * click listener handles opening. Returning false does not report the tap as handled.
     */
    override fun onSingleTapUp(event: MotionEvent): Boolean {
        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
        val view = recyclerView.findChildViewUnder(event.x, event.y)

        if (view != null) {
            val position = recyclerView.getChildAdapterPosition(view)
            if (position >= 0 && actionMode != null && !bookmarks!!.isEmpty()) {
                adapter!!.toggleSelection(position)
                actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedPositions.size())
            }
        }
        return false
    }

    /**
     * These gesture callbacks forward to the interfaces' default implementations.
     */
    override fun onDown(motionEvent: MotionEvent) = super.onDown(motionEvent)

    override fun onFling(motionEvent: MotionEvent, motionEvent1: MotionEvent, velocityX: Float, velocityY: Float) = super.onFling(motionEvent, motionEvent1, velocityX, velocityY)

    override fun onShowPress(motionEvent: MotionEvent) = super.onShowPress(motionEvent)

    override fun onScroll(motionEvent: MotionEvent, motionEvent1: MotionEvent, distanceX: Float, distanceY: Float) = super.onScroll(motionEvent, motionEvent1, distanceX, distanceY)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The fragment manager is read from the hosting activity, so the browser fragment must
        // already be registered under this tag when this fragment attaches.
        browser = activity!!
            .supportFragmentManager
            .findFragmentByTag("BrowserActivity_")
                as? BrowserFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.content_recycler_view, container, false)
    }

    /**
     * The query is written into arguments because buildQuery reads it from there. Until the new
     * async results load they are empty, and onChange then refreshes the list.
     */
    override fun onSearchQuery(query: String) {
        arguments!!.putString("query_search", query)
        bookmarks.removeChangeListenerSafely(this)
        bookmarks = buildQuery()?.findAllAsync()
        bookmarks?.addChangeListener(this)
    }

    /**
     * Whether the list intercepts a touch is decided by whatever the gesture detector returns for
     * it.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent) = gestureDetector!!.onTouchEvent(event)

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) = super.onRequestDisallowInterceptTouchEvent(disallowIntercept)

    override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) = super.onTouchEvent(rv, event)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Opened first, because the adapter's item count and buildQuery both read realm.
        realm = Realm.getDefaultInstance()

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
            .also {
                it.addOnItemTouchListener(this@WebHistoryFragment)
                it.layoutManager = LinearLayoutManager(context)
                it.addItemDecoration(
                    SimpleListDividerDecorator(
                        ContextCompat.getDrawable(context!!, R.drawable.list_divider_h),
                        true
                    )
                )
            }

        // Swipe to remove
        SwipeDismissItemAnimator().also {
            // Change animations stay off while not selecting. onLongPress turns them on and
            // onDestroyActionMode turns them off again.
            it.supportsChangeAnimations = false
            recyclerView.itemAnimator = it
        }

        swipeHelper = RecyclerViewTouchActionGuardManager().also {
            it.setInterceptVerticalScrollingWhileAnimationRunning(true)
            it.isEnabled = true
        }

        swipeManager = RecyclerViewSwipeManager()

        // Stable IDs come from getItemId, which uses each bookmark's bookmarkId.
        adapter = HistoryAdapter().also {
            it.setHasStableIds(true)
        }

        // The RecyclerView gets the swipe manager's wrapper, not HistoryAdapter itself. The
        // wrapper is released in onDestroyView.
        wrappedAdapter = swipeManager!!.createWrappedAdapter(adapter!!)
        recyclerView.adapter = wrappedAdapter
        swipeHelper!!.attachRecyclerView(recyclerView)
        swipeManager!!.attachRecyclerView(recyclerView)

        registerLongPressToSelect()
        // Loading starts only after the adapter is set. The list fills when the first onChange
        // arrives.
        bookmarks = buildQuery()?.findAllAsync()
        bookmarks?.addChangeListener(this)
    }

    override fun onDestroyView() {

        // The listener is removed before the Realm closes, so no change notification reaches a
        // fragment whose view is gone.
        bookmarks.removeChangeListenerSafely(this)
        realm.close()

        with(swipeManager!!) {
            release()
        }
        with(swipeHelper!!) {
            release()
        }

        view!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = null
        // The animator and adapter are detached from the RecyclerView first, then the wrapper
        // chain built by createWrappedAdapter is released.
        WrapperAdapterUtils.releaseAll(wrappedAdapter)
        super.onDestroyView()
    }

    /**
     * The shared edit_history menu is trimmed of add-bookmark and share. The hosting activity can
     * then adjust the menu if it implements ActionModeListener.
     */
    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        actionMode.menuInflater.inflate(R.menu.edit_history, menu)
        menu.removeItem(R.id.action_add_bookmark)
        menu.removeItem(R.id.action_share)
        (activity as? ActionModeListener)?.onPrepareActionMode(actionMode, menu)
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = super.onPrepareActionMode(mode, menu)

    /**
     * Every branch returns false, including ones that performed their action.
     */
    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {

            R.id.action_delete -> {

                // URLs are resolved here from the UI thread's results, because the transaction
                // runs on a background thread with its own Realm instance (db).
                val urls = adapter!!.selectedUrls()
                if (urls.isEmpty()) {
                    return false
                }

                val currentActivity = activity!!
                realm.executeTransactionAsync(
                    Realm.Transaction { db ->
                        val query = db.where(WebBookmark::class.java)
                        query.oneOf("url", urls.toTypedArray())
                        val toDelete = query.findAll()
                        toDelete.forEach {
                            // Each bookmark's ID is handed back to QueueManager.idPool before its
                            // row is deleted.
                            QueueManager.idPool.releaseBookmarkId(it.bookmarkId)
                        }
                        toDelete.deleteAllFromRealm()
                    },
                    object : Realm.Transaction.OnSuccess {
                        override fun onSuccess() {
                            WebHistory.removeUnusedIcons(
                                currentActivity
                            )
                            // Ending the action mode runs onDestroyActionMode, which clears the
                            // now-stale selected positions.
                            this@WebHistoryFragment.actionMode?.finish()
                        }
                    }
                )
                return false
            }

            R.id.action_add_to_homepage -> {

                val urls = adapter!!.selectedUrls()
                if (urls.isEmpty()) {
                    return false
                }

                // Both are written inside the background transaction and read afterwards in
                // onSuccess to build the toast.
                var count = 0
                var full = false
                val currentActivity = activity!!
                realm
                    .executeTransactionAsync(
                        Realm.Transaction { db ->
                            // The homepage holds at most 9 entries
                            val freeSlots = (9 - db.where(WebHomepage::class.java).count()).toInt()
                            // With 9 homepage entries, freeSlots is 0, so nothing is added and the
                            // toast reports that the homepage is full.
                            full = freeSlots < 1

                            if (full) {
                                return@Transaction
                            }

                            val query = db.where(WebBookmark::class.java)
                            query.oneOf("url", urls.toTypedArray())
                            val toAdd = query.findAll()

                            // max is the smaller of the selection size and freeSlots. With 7
                            // homepage entries (2 free) and 5 selected URLs, at most 2 are added.
                            // URLs already on the homepage are skipped without using a slot.
                            var max = if (toAdd.size < freeSlots) toAdd.size else freeSlots

                            for (i in 0 until toAdd.size) {
                                if (max <= 0) {
                                    break
                                }

                                val bookmark = toAdd[i]
                                val homepageQuery = db.where(WebHomepage::class.java).equalTo("url", bookmark!!.url)
                                if (homepageQuery.noData()) {
                                    bookmark.addHomepage(db)
                                    count++
                                    max--
                                }
                            }
                        },
                        object : Realm.Transaction.OnSuccess {
                            override fun onSuccess() {
                                // Runs only after the transaction commits, so reordering sees the
                                // new entries. count drives the plural message, for example "2
                                // added".
                                WebHomepage.reorderHomepages()
                                this@WebHistoryFragment.actionMode?.finish()
                                Toast.makeText(currentActivity,
                                    if (!full) currentActivity.resources.getQuantityString(
                                        R.plurals.homepage_added,
                                        count,
                                        count
                                    ) else currentActivity.getString(R.string.homepage_full),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    )
                return false
            }

            R.id.action_new_tab ->
                with(adapter!!.selectedPositions) {
                    // URLs follow the SparseBooleanArray key order, which is ascending position,
                    // not the order of selection. With no selection nothing opens and the mode
                    // stays active.
                    val urls = Array(size()) { bookmarks!![keyAt(it)]!!.url }
                    if (urls.isNotEmpty()) {
                        browser!!.openUrls(urls)
                        actionMode.finish()
                    }
                }

            R.id.action_select_all -> {
                // Selects every row, including rows already selected, and refreshes the action
                // mode title.
                adapter!!.selectAll()
            }
        }

        return false
    }

    /**
     * All cleanup, including resetting actionMode to null, runs only when the hosting activity
     * implements ActionModeListener.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        val actionModeListener = activity as? ActionModeListener
        if (actionModeListener != null) {
            actionModeListener.onDestroyActionMode(actionMode)
            (view!!.findViewById<RecyclerView>(R.id.recyclerView).itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            adapter!!.selectedPositions.clear()
            adapter!!.notifyDataSetChanged()
            this.actionMode = null
        }
    }

    /**
     * The empty label follows the result size. A pending swipe position is consumed exactly once.
     * For example, if the row at position 3 was swiped away, this change calls
     * notifyItemRemoved(3) and resets the value to 0.
     */
    override fun onChange(webBookmarks: RealmResults<WebBookmark>) {
        view!!.findViewById<TextView>(R.id.tvEmpty).visible = (
            webBookmarks.isEmpty()
        )

        if (pendingScrollPosition == 0) {
            adapter!!.notifyDataSetChanged()
        } else {
            adapter!!.notifyItemRemoved(pendingScrollPosition)
            pendingScrollPosition = 0
        }
    }

    /**
     * Reads the fragment's bookmarks and actionMode directly. It also acts as the PositionTracker
     * listener for swiped rows.
     */
    inner class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>(),
        SwipeableItemAdapter<HistoryAdapter.HistoryViewHolder>, PositionTracker.PositionListener {

        /**
         * Keys are adapter positions, not bookmark IDs. Unselected positions are deleted rather
         * than set false, so size() equals the selected count.
         */
        val selectedPositions = SparseBooleanArray()

        /**
         * Records where the swiped row was and re-queries. Because the results are replaced, the
         * next onChange can animate just that removal.
         */
        override fun onPositionAttached(position: Int) {
            pendingScrollPosition = position
            val query = buildQuery()
            bookmarks = query?.findAllAsync()
            bookmarks?.addChangeListener(this@WebHistoryFragment)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = HistoryViewHolder(
            LayoutInflater.from(context)
                .inflate(
                    R.layout.model_web_history, parent, false
                )
        )

        /**
         * The same bookmarkId backs the stable IDs requested in onViewCreated.
         */
        override fun getItemId(position: Int) = bookmarks!![position]!!.bookmarkId.toLong()

        /**
         * The container's tag carries the URL that onClick opens. Rows without a stored icon get a
         * globe drawable tinted to the summary text color.
         */
        override fun onBindViewHolder(holder: HistoryViewHolder, rawPos: Int) {

            val bookmark = bookmarks!![rawPos]!!
            holder.container.isChecked = selectedPositions.get(rawPos)
            holder.titleView.text = bookmark.title
            holder.summaryView.text = bookmark.url
            val pic = bookmark.iconBitmap

            if (pic != null) {
                holder.iconView.setImageBitmap(pic)
            } else {
                val drawable = resources.getDrawable(R.drawable.baseline_language_24)
                drawable.setTint(holder.summaryView.currentTextColor)
                holder.iconView.setImageDrawable(drawable)
            }

            // While selecting, the menu button is hidden but keeps its space (INVISIBLE), so row
            // layout does not shift.
            holder.actionButton.visibility = if (actionMode == null) View.VISIBLE else View.INVISIBLE
            holder.actionButton.isClickable = actionMode == null
            holder.container.tag = bookmark.url

            // Reset the background once the swipe state has been updated
            if (holder.swipeStateFlags and Int.MIN_VALUE != 0) {
                // Neither active (2) nor swiping (1)
                if (holder.swipeStateFlags and 2 == 0 && holder.swipeStateFlags and 1 == 0) {
                    // For a settled row, the pressable highlight drawable over the window
                    // background is restored.
                    ViewCompat.setBackground(
                        holder.container,
                        ViewUtils.createHighlightDrawable(
                            context!!,
                            MDUtil.resolveColor(
                                context!!,
                                null,
                                android.R.attr.windowBackground
                            )
                        )
                    )
                } else {
                    // While the row is active or being swiped, it gets a flat window-background
                    // color with no highlight.
                    holder.container.setBackgroundColor(
                        MDUtil.resolveColor(
                            context!!,
                            null,
                            android.R.attr.windowBackground
                        )
                    )
                }
            }
        }

        // 8194: swiping left and right is allowed
        override fun onGetSwipeReactionType(holder: HistoryViewHolder, position: Int, x: Int, y: Int) =
            if (actionMode == null) 8194 else 0

        // 2: swiped left, 4: swiped right
        override fun onSwipeItem(holder: HistoryViewHolder, position: Int, result: Int): SwipeResultAction? =
            if (result != 2 && result != 4) null else PositionTracker(this, position)

        // 0: neutral, 1: left, 3: right background
        override fun onSetSwipeBackground(holder: HistoryViewHolder, position: Int, type: Int) {
            // Any other type leaves the row background as it is.
            when (type) {
                0 -> { holder.itemView.setBackgroundColor(Color.TRANSPARENT) }
                1 -> holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_left)
                3 -> holder.itemView.setBackgroundResource(R.drawable.bg_swipe_item_right)
            }
        }

        /**
         * Rebinding every row lets onBindViewHolder reapply backgrounds from the current swipe
         * flags.
         */
        override fun onSwipeItemStarted(holder: HistoryViewHolder, position: Int) {
            notifyDataSetChanged()
        }

        /**
         * Detaches the fragment from the current results, then deletes the swiped bookmark by URL.
         * Deletion is skipped when the results are null or no longer valid, for example after the
         * Realm closed.
         */
        override fun onPositionDetached(position: Int) {
            bookmarks.removeChangeListenerSafely(this@WebHistoryFragment)
            if (bookmarks != null && bookmarks!!.isValid) {
                WebBookmark.deleteBookmarks(
                    context!!,
                    listOf(bookmarks!![position]!!.url)
                )
            }
        }

        /**
         * Reports 0 once the Realm is closed, so layout passes after onDestroyView do not read
         * closed results.
         */
        override fun getItemCount() = if (bookmarks != null && !realm.isClosed) bookmarks!!.size else 0

        /**
         * Requires an active action mode, because the title update dereferences actionMode.
         */
        fun selectAll() {
            for (i in 0 until bookmarks!!.size) {
                adapter!!.selectedPositions.put(i, true)
            }
            adapter!!.notifyDataSetChanged()
            actionMode!!.title = getString(R.string.selected_count, adapter!!.selectedPositions.size())
        }

        /**
         * URLs come out in ascending position order. Positions are resolved against the current
         * results, so the selection must still match them.
         */
        fun selectedUrls(): List<String> = ArrayList<String>(selectedPositions.size()).apply {
            repeat(selectedPositions.size()) {
                add(bookmarks!![selectedPositions.keyAt(it)]!!.url)
            }
        }

        /**
         * Only the toggled row is rebound, and the checked state is read back in onBindViewHolder.
         */
        fun toggleSelection(position: Int) {
            if (selectedPositions.get(position)) {
                selectedPositions.delete(position)
            } else {
                selectedPositions.put(position, true)
            }
            notifyItemChanged(position)
        }

        /**
         * The container is the swipeable part of the row and also carries the checked state and
         * URL tag.
         */
        inner class HistoryViewHolder(itemView: View) : AbstractSwipeableItemViewHolder(itemView), View.OnClickListener {

            val titleView: TextView = itemView.findViewById(R.id.title)
            val summaryView: TextView = itemView.findViewById(R.id.summary)
            val iconView: ImageView = itemView.findViewById(R.id.icon)
            val actionButton: ImageView = itemView.findViewById(R.id.button1)
            val container: CheckableLinearLayout = itemView.findViewById(R.id.container)

            override fun getSwipeableContainerView(): View = container

            init {
                // Tints the button drawable to match the summary text color.
                actionButton.drawable.setTint(summaryView.currentTextColor)
                // Each tap builds a fresh popup without the add-bookmark item. Edit uses the
                // displayed URL to look the bookmark up again. Every item click is reported as
                // handled.
                actionButton.setOnClickListener { button ->
                    PopupMenu(
                        button.context,
                        button
                    ).also { popup ->
                        popup.menuInflater
                            .inflate(R.menu.popmenu_bookmark, popup.menu)
                        popup.menu
                            .removeItem(R.id.action_add_bookmark)
                        popup.setOnMenuItemClickListener {
                            when (it.itemId) {
                                R.id.action_edit -> {
                                    showEditDialog(summaryView.text.toString())
                                }
                                R.id.action_copy -> {
                                    ViewUtils.copyToClipboard(
                                        button.context,
                                        titleView.text,
                                        summaryView.text
                                    )
                                }
                                R.id.action_share -> {
                                    ViewUtils.shareText(
                                        context!!,
                                        titleView.text,
                                        summaryView.text
                                    )
                                }
                            }
                            true
                        }
                    }.show()
                }
                container.setOnClickListener(this)
                // A highlight background is created only when the inflated layout did not already
                // supply one.
                if (container.background == null) {
                    ViewCompat.setBackground(
                        container,
                        ViewUtils.createHighlightDrawable(
                            itemView.context,
                            MDUtil.resolveColor(
                                itemView.context,
                                null,
                                android.R.attr.windowBackground
                            )
                        )
                    )
                }
            }

            /**
             * Clicks are ignored during multi-select. In that mode taps toggle selection through
             * onSingleTapUp instead.
             */
            override fun onClick(v: View) {
                if (actionMode == null) {
                    browser!!.openUrl(v.tag.toString(), true)
                }
            }
        }

    }

    companion object {
        /**
         * The empty Bundle guarantees that the arguments!! reads in buildQuery and onSearchQuery
         * succeed.
         */
        fun newInstance() = WebHistoryFragment().also {
            it.arguments = Bundle()
        }
    }
}
