/*
 * Shows the saved homepages as a grid the user can reorder by dragging. An async Realm query
 * sorted by "order" feeds onChange, which rebuilds the adapter's Page list. The drag manager wraps
 * that adapter, so long-press drags move items only in memory, and onItemDragFinished then writes
 * the new order back to Realm. Edit mode starts with the first drag, shows close buttons that
 * delete a homepage in a background transaction, and survives recreation through the StateSaver
 * injector at the bottom. onViewCreated opens the Realm, the ad and the drag manager, and
 * onDestroyView releases them.
 */
package com.daltano.watercat.fragment

import android.content.Context
import android.content.res.Configuration.ORIENTATION_PORTRAIT
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.daltano.watercat.R
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.WebHistory
import com.daltano.watercat.model.WebHomepage
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.noData
import com.daltano.watercat.util2.visible

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.gms.ads.AdRequest
import com.google.firebase.auth.FirebaseAuth
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults

import kotlinx.android.synthetic.main.fragment_homepage.*

import org.koin.android.ext.android.inject

class FragmentHomepage: Fragment(), OrderedRealmCollectionChangeListener<RealmResults<WebHomepage>> {
    
    companion object {
        
        /**
         * Gives the fragment an empty argument bundle; nothing is read from it.
         */
        fun newInstance(): FragmentHomepage {
            val bundle = Bundle()
            val fragment = FragmentHomepage()
            fragment.arguments = bundle
            return fragment
        }
    }
    
    /**
     * Looked up under the tag "BrowserActivity_" and told only when edit mode turns on, from
     * onItemDragStarted.
     */
    interface OnEditModeListener {
        fun onEditModeChanged()
    }
    
    /**
     * Kept so that onDestroyView can remove this fragment as change listener; it is null until
     * onViewCreated runs.
     */
    private var homepageResults: RealmResults<WebHomepage>? = null
    
    /**
     * This wrapper from the drag manager, not adapter itself, is what the RecyclerView shows; it
     * is released in onDestroyView.
     */
    private var wrappedAdapter: RecyclerView.Adapter<*>? = null
    private var dragHelper: RecyclerViewDragDropManager? = null
    
    private lateinit var adapter: HomepageAdapter
    private lateinit var layoutManager: GridLayoutManager
    
    /**
     * Saved and restored through StateSaver; when it comes back true, the post in onViewCreated
     * shows the close buttons again.
     */
    @State
    var isInEditMode = false
    
    /**
     * Compact mode means 3 columns and 3 rows; otherwise it is 5 columns and 2 rows. Cells are
     * 100dp square. Padding centres the grid against the full display height and the view width,
     * so it needs a laid-out view and is always run from a post.
     */
    private fun updateGridLayout() {
        if (!isAdded) return
        
        // && binds tighter than ||, so portrait alone is enough, and activity is only checked on
        // API 24 and up.
        val isCompactMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (activity ?: return).isInMultiWindowMode ||
                resources.configuration.orientation == ORIENTATION_PORTRAIT
        
        val spanCount = if (isCompactMode) 3 else 5
        
        layoutManager.spanCount = spanCount
        
        val rowCount = if (isCompactMode) 3 else 2
        
        val itemWidth = ViewUtils.dpToPx(100F, context!!)
        val actionBarHeight = ViewUtils.getAttrDimensionPixelOffset(context!!, android.R.attr.actionBarSize) +
                ViewUtils.dpToPx(56F, context!!)
        // The rows of square cells, plus the theme's actionBarSize, plus another 56dp.
        val gridHeight = rowCount * itemWidth + actionBarHeight
        val contentWidth = spanCount * itemWidth
        val actualScreenHeight = Resources.getSystem().displayMetrics.heightPixels
        
        // For example, at 3px per dp in portrait with a 168px actionBarSize, gridHeight = 3*300 +
        // 168 + 168 = 1236, so a 2400px display gives 582px above and below.
        val topBottom = (actualScreenHeight - gridHeight) / 2
        val leftRight = (view!!.width - contentWidth) / 2
        
        // keep the grid below the ad banner
        val top = if (topBottom < adView.height) {
            adView.height
        } else topBottom
        
        // Only the top padding is raised to the banner height; the bottom keeps the centred value.
        recyclerView.setPadding(leftRight, top, leftRight, topBottom)
    }
    
    /**
     * Rebinding hides the close buttons; unlike entering edit mode, no OnEditModeListener is told.
     */
    fun resetEditMode() {
        isInEditMode = false
        adapter.notifyDataSetChanged()
    }
    
    private fun deleteHomepage(url: String) {
        // Taken now so that onSuccess, which may run after the fragment has lost its context,
        // still has one.
        val context = this.context!!
        realm.executeTransactionAsync(object : Realm.Transaction {
            override fun execute(r: Realm) {
                val homepage = r.where(WebHomepage::class.java).equalTo("url", url).findFirst()
                if (homepage != null) {
                    // The rowId is handed back to the id pool while the object is still valid,
                    // before deleteFromRealm.
                    QueueManager.idPool.releaseHomepageId(homepage.rowId)
                    homepage.deleteFromRealm()
                }
            }
        }, object : Realm.Transaction.OnSuccess {
            // This runs after the commit. The grid itself refreshes through onChange, not here. It
            // also runs when no row matched the url.
            override fun onSuccess() {
                WebHomepage.reorderHomepages()
                WebHistory.removeUnusedIcons(context)
            }
        })
    }
    
    private val firebaseAuth: FirebaseAuth by inject()
    private lateinit var realm: Realm
    
    /**
     * StateSaver writes isInEditMode into outState through the injector class below.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        StateSaver.saveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }
    
    override fun onDestroyView() {
        // The listener is removed before realm.close, because the results belong to that Realm
        // instance.
        homepageResults.removeChangeListenerSafely(this)
        realm.close()
        adView.destroy()
        
        // Release the drag manager first, then detach the adapter, then free the wrapper chain.
        dragHelper?.release()
        dragHelper = null
        
        recyclerView.setItemAnimator(null)
        recyclerView.setAdapter(null)
        
        wrappedAdapter?.let {
            WrapperAdapterUtils.releaseAll(it)
            wrappedAdapter = null
        }
        
        super.onDestroyView()
    }
    
    override fun onPause() {
        super.onPause()
        adView.pause()
    }
    
    override fun onResume() {
        super.onResume()
        adView.resume()
    }
    
    override fun onHiddenChanged(hidden: Boolean) {
        // recyclerView is null-safe because this can be called when there is no view. The post
        // lets layout finish so view!!.width is set.
        if (!hidden) recyclerView?.post {
            updateGridLayout()
        }
    }
    
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // This can be called before onCreateView, so recyclerView may still be null here.
        recyclerView?.post {
            updateGridLayout()
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_homepage, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // There is one Realm instance per view lifetime; it is closed in onDestroyView.
        realm = Realm.getDefaultInstance()
        
        // This must run before the post below reads isInEditMode.
        StateSaver.restoreInstanceState(this, savedInstanceState)
        
        // The banner loads when nobody is signed in, or when the query for a verified "ad_free"
        // purchase passes noData.
        if (firebaseAuth.currentUser == null || realm.where(PurchaseHistory::class.java)
                .equalTo("purchase.sku", "ad_free")
                .equalTo("verified", true)
                .noData()) {
            adView.loadAd(AdRequest.Builder().build())
        }
        
        // set up drag & drop reordering
        val drag = RecyclerViewDragDropManager().apply {
            setInitiateOnLongPress(true)
            setInitiateOnMove(false)
            setLongPressTimeout(750)
            setDragStartItemAnimationDuration(250)
            setDraggingItemAlpha(0.8F)
            setDraggingItemScale(1.3F)
            setDraggingItemRotation(15F)
        }
        dragHelper = drag
        
        // The drag library uses stable ids, and getItemId gives each Page's rowId.
        adapter = HomepageAdapter().apply { setHasStableIds(true) }
        wrappedAdapter = drag.createWrappedAdapter(adapter)
        
        // This is the same test as in updateGridLayout; here it only sets the first span count.
        val isCompactMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity!!.isInMultiWindowMode ||
                resources.configuration.orientation == ORIENTATION_PORTRAIT
        
        recyclerView.run {
            setItemAnimator(DraggableItemAnimator())
            
            this@FragmentHomepage.layoutManager = GridLayoutManager(this@FragmentHomepage.context, if (isCompactMode) 3 else 5, RecyclerView.VERTICAL, false)
            setLayoutManager(this@FragmentHomepage.layoutManager)
            setAdapter(wrappedAdapter)
        }
        drag.attachRecyclerView(recyclerView)
        
        // The async results are empty until they load. onChange fires on the first load and after
        // every write, including the order writes from onItemDragFinished.
        val results = realm.where(WebHomepage::class.java).sort("order").findAllAsync()
        results.addChangeListener(this)
        homepageResults = results
        
        view.post {
            updateGridLayout()
            // This calls the adapter's callback directly to restore edit mode; no drag begins.
            // Because the flag is already true, the listener is not notified.
            if (isInEditMode) adapter.onItemDragStarted(0)
        }
    }
    
    /**
     * The changeSet is ignored and the whole list is rebuilt. Each Page decodes its icon when it
     * is built, and title!! requires every stored homepage to have a title.
     */
    override fun onChange(results: RealmResults<WebHomepage>, changeSet: OrderedCollectionChangeSet) {
        tvEmpty.visible = results.isEmpty()
        
        adapter.pages.clear()
        results.forEach {
            adapter.pages.add(Page(context!!, it.rowId, it.icon, it.url, it.title!!))
        }
        adapter.notifyDataSetChanged()
    }
    
    inner class HomepageAdapter: RecyclerView.Adapter<HomepageAdapter.PageViewHolder>(),
        DraggableItemAdapter<HomepageAdapter.PageViewHolder> {
        
        /**
         * This is the in-memory order. Drags change it, and onItemDragFinished saves it.
         */
        val pages: MutableList<Page> = ArrayList(9)
        
        override fun getItemId(position: Int) = pages[position].id.toLong()
        
        override fun getItemCount() = pages.size
        
        /**
         * For example, moving [A,B,C,D] from 0 to 2: removeAt gives [B,C,D], then add at 2 gives
         * [B,C,A,D].
         */
        override fun onMoveItem(sourceIndex: Int, targetIndex: Int) {
            if (sourceIndex != targetIndex) {
                pages.add(targetIndex, pages.removeAt(sourceIndex))
            }
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(R.layout.item_homepage, parent, false)
            return PageViewHolder(view)
        }
        
        override fun onItemDragStarted(position: Int) {
            // The listener is told only on the change from off to on, not on later drags.
            if (!isInEditMode) {
                (activity!!.supportFragmentManager.findFragmentByTag("BrowserActivity_") as OnEditModeListener?)
                    ?.onEditModeChanged()
            }
            isInEditMode = true
            notifyDataSetChanged()
        }
        
        /**
         * Every item can be dragged and dropped at any position; a null range sets no limit.
         */
        override fun onCheckCanStartDrag(holder: PageViewHolder, position: Int, x: Int, y: Int) = true
        
        override fun onGetItemDraggableRange(holder: PageViewHolder, position: Int): ItemDraggableRange? = null
        
        override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int) = true
        
        /**
         * This runs synchronously on the calling thread, even when moved is false. It renumbers
         * each matched homepage from 1 in list order, so [B,C,A,D] becomes B=1, C=2, A=3, D=4. A
         * page whose url no longer exists is skipped without using a number.
         */
        override fun onItemDragFinished(fromPosition: Int, toPosition: Int, moved: Boolean) {
            realm.executeTransaction(object : Realm.Transaction {
                override fun execute(r: Realm) {
                    var order = 1
                    pages.forEach {
                        val homepage = r.where(WebHomepage::class.java).equalTo("url", it.url).findFirst()
                        if (homepage != null) {
                            homepage.order = order++
                        }
                    }
                }
            })
        }
        
        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val page = pages[position]
            // The tag holds the url that both click handlers read when clicked, so a recycled
            // holder acts on the page it currently shows.
            holder.card.tag = page.url
            holder.titleView.text = page.title
            holder.iconView.setImageDrawable(page.icon)
            holder.closeButton.visible = isInEditMode
        }
        
        inner class PageViewHolder(itemView: View): AbstractDraggableItemViewHolder(itemView), View.OnClickListener {
            
            val iconView = itemView.findViewById<ImageView>(R.id.icon)
            val closeButton = itemView.findViewById<ImageView>(R.id.closeButton)
            val titleView = itemView.findViewById<TextView>(R.id.title)
            val card = itemView.findViewById<CardView>(R.id.card_view)
            
            init {
                closeButton.setOnClickListener { deleteHomepage(card.tag.toString()) }
                card.setOnClickListener(this)
            }
            
            override fun onClick(v: View) {
                // Taps do nothing in edit mode; otherwise the url goes to the fragment tagged
                // "BrowserActivity_".
                if (!isInEditMode) (activity!!.supportFragmentManager.findFragmentByTag("BrowserActivity_") as BrowserFragment?)!!
                    .openUrl(card.tag.toString(), true)
            }
        }
    }
    
    /**
     * Equality and hash use only url; id, title and icon are ignored.
     */
    class Page(context: Context, val id: Int, iconPath: String?, val url: String, val title: String) {
        /**
         * A null iconPath falls back to the drawable from BrowserTabFragment.createFavicon.
         */
        val icon: Drawable = if (iconPath != null) BitmapDrawable(context.resources, BitmapFactory.decodeFile(iconPath))
        else BrowserTabFragment.createFavicon(context)
        
        override fun equals(other: Any?) = url == (other as Page).url
        
        override fun hashCode(): Int {
            return url.hashCode()
        }
    }
}

/**
 * Copies the fragment's @State field to and from the Bundle; StateSaver finds it by this name.
 */
open class `FragmentHomepage$$StateSaver`<T : FragmentHomepage> : Injector.Object<T>() {

    /**
     * The key must match the one used in save.
     */
    override fun restore(target: T, state: Bundle?) {
        target.isInEditMode = HELPER.getBoolean(state, "IsInEditMode")
    }

    override fun save(target: T, state: Bundle?) {
        HELPER.putBoolean(state, "IsInEditMode", target.isInEditMode)
    }

    companion object {
        /**
         * The map of custom bundlers is empty; the only field is a Boolean, handled by getBoolean
         * and putBoolean.
         */
        private val HELPER = InjectionHelper("com.daltano.watercat.fragment.FragmentHomepage\$\$StateSaver", HashMap<String, Bundler<*>>())
    }
}
