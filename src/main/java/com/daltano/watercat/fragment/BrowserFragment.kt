/*
 * Runs the in-app browser as one fragment: a scrollable strip of tabs sits over a frame where the
 * start page and the tab container overlap, and showStartPage switches between them. The companion
 * tabs list drives everything. openTab and closeTab change it, and updateStrip rebuilds the strip
 * from it. Its ids double as the tags of the child BrowserTabFragment instances, so showTab and
 * the lookups find a tab's fragment by id. Tab fragments call back through DisplayCallbacks to
 * retitle their strip entry, open or close tabs, and hand their address to the start page.
 * currentTab picks the shown tab and searchTab the tab that a typed query goes to.
 */
package com.daltano.watercat.fragment

import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.adapter.TabPagerAdapter
import com.daltano.watercat.model.WebTabRecord
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.util.CoroutineSingleThreadExecutor
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.parseIntOrDefault
import com.daltano.watercat.util2.unlockDrawer
import com.daltano.watercat.util2.visible
import com.daltano.watercat.widget.AdvancedWebView
import com.google.android.material.tabs.TabLayout
import io.realm.Realm
import org.koin.android.ext.android.inject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The browser: a strip of the open tabs over either the shown tab or the start page (address
 * field, then homepage, bookmarks and history). Each tab is a [BrowserTabFragment] tagged with its
 * tab id.
 */
class BrowserFragment : ArgsFragment(), DisplayCallbacks, FragmentHomepage.OnEditModeListener {

    /**
     * Read only for the search engine prefix in openQuery.
     */
    private val settings: AppSettings by inject()

    /**
     * Rebuilt from tabs by updateStrip, so strip position i is tabs[i]; showItem and showStartPage
     * both index it that way.
     */
    private lateinit var tabStrip: TabLayout
    /**
     * Its visibility is the only record of whether the start page is up: it is saved in
     * onSaveInstanceState and reapplied by updateStrip.
     */
    private lateinit var startPage: LinearLayout
    /**
     * Address field on the start page; editAddress fills it with a tab's URL and openQuery reads
     * it back.
     */
    private lateinit var input: EditText
    /**
     * Container with id R.id.list_container that openTab adds the tab fragments to; showStartPage
     * keeps it visible exactly when the start page is not.
     */
    private lateinit var tabFrame: FrameLayout
    /**
     * Id of the shown tab and therefore the tag of its fragment; tab ids start at 1, so the
     * initial 0 matches no tab.
     */
    private var currentTab = 0
    /**
     * The tab whose address is being edited on the start page; 0 opens a new tab.
     */
    private var searchTab = 0
    /**
     * Set by onEditModeChanged and cleared by the next back press, which also resets the homepage
     * page's edit mode.
     */
    private var isEditingHomepage = false

    private object TabRecordsClearTransaction : Realm.Transaction {
        override fun execute(realm: Realm) {
            realm.where(WebTabRecord::class.java).findAll().let { webMedia ->
                webMedia.forEach { record ->
                    QueueManager.idPool.releaseWebMediaId(record.rowId)
                }
                webMedia.deleteAllFromRealm()
            }
        }
    }

    /**
     * Entry in tabs: title and icon are what the strip shows. browserTask receives the
     * MediaRecordWriter jobs that BrowserTabFragment.onMediaDetected submits, and closeTab shuts
     * it down.
     */
    class Tab(val id: Int) {
        var title: CharSequence? = null
        var icon: Drawable? = null
        val browserTask = CoroutineSingleThreadExecutor()
    }

    /**
     * Builds the layout in code: the strip on top, then a frame that takes the remaining height,
     * in which startPage and tabFrame are stacked; which one shows is set by showStartPage.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        tabStrip = TabLayout(context).apply { tabMode = TabLayout.MODE_SCROLLABLE }
        input = EditText(context).apply {
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_GO
            // Any editor action submits the typed text, not only GO, and returning true marks the
            // action as consumed.
            setOnEditorActionListener { v, _, _ ->
                openQuery(v.text.toString())
                true
            }
            // The bookmark and history pages follow what is typed.
            doAfterTextChanged { text ->
                childFragmentManager.fragments.forEach {
                    // Both page types are cast to SearchQueryListener, so each must implement it
                    // or the cast throws.
                    if (it is HistoryFragment || it is WebHistoryFragment) (it as SearchQueryListener).onSearchQuery(text.toString())
                }
            }
        }
        val pager = ViewPager(context).apply {
            id = R.id.viewPager
            // The icon array below is matched to these pages by index, so reordering the pages
            // means reordering the icons too.
            adapter = TabPagerAdapter(childFragmentManager).apply {
                addFragment(FragmentHomepage.newInstance(), null)
                addFragment(WebHistoryFragment.newInstance(), null)
                addFragment(HistoryFragment.newInstance(), null)
            }
        }
        // setupWithViewPager makes one tab per adapter page, so getTabAt(0) to getTabAt(2) are
        // non-null for the three pages added above.
        val pages = TabLayout(context).apply { setupWithViewPager(pager) }
        intArrayOf(R.drawable.baseline_language_24, R.drawable.baseline_star_24, R.drawable.baseline_schedule_24)
                .forEachIndexed { i, icon -> pages.getTabAt(i)!!.setIcon(icon) }
        startPage = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(input)
            addView(pages)
            addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        // This id is the container that openTab adds each tab fragment to.
        tabFrame = FrameLayout(context).apply { id = R.id.list_container }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabStrip)
            addView(FrameLayout(context).apply {
                addView(startPage)
                addView(tabFrame)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    /**
     * A fresh start opens the "url" argument in a new tab that is shown at once, or shows the
     * start page when there is none. After recreation the child FragmentManager restores the tab
     * fragments itself, so only the two ids and the start-page flag are read back before the strip
     * is rebuilt from the static tabs list.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            val url = requireArguments().getString("url")
            if (url != null) openTab(url, true) else openUrl(null, true)
        } else {
            currentTab = savedInstanceState.getInt("currentTab")
            searchTab = savedInstanceState.getInt("searchTab")
            startPage.visible = savedInstanceState.getBoolean("isStartPage")
            updateStrip()
        }
    }

    /**
     * The keys must match the restore branch of onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("currentTab", currentTab)
        outState.putInt("searchTab", searchTab)
        outState.putBoolean("isStartPage", startPage.visible)
    }

    /**
     * A tab whose page asked to close its window is closed when the browser comes back.
     */
    override fun onResume() {
        // After the super call, only the fragment tagged with currentTab is asked to refresh, and
        // only once its view exists.
        super.onResume()
        (childFragmentManager.findFragmentByTag(currentTab.toString()) as? BrowserTabFragment)?.takeIf { it.view != null }?.refresh()
    }

    /**
     * The strip marks the shown tab, and none while the start page is up.
     */
    private fun showStartPage(show: Boolean) {
        startPage.visible = show
        tabFrame.visible = !show
        // indexOfFirst gives -1 when currentTab is not in tabs, and getTabAt(-1) returns null, so
        // the strip then shows no selection either.
        tabStrip.selectTab(if (show) null else tabStrip.getTabAt(tabs.indexOfFirst { it.id == currentTab }))
    }

    /**
     * Strip entries are recreated in tabs order and added unselected; a click goes through
     * showTab, and the selection is set only by the showStartPage call at the end.
     */
    private fun updateStrip() {
        tabStrip.removeAllTabs()
        tabs.forEach { tab ->
            val item = tabStrip.newTab().setText(tab.title).setIcon(tab.icon)
            item.view.setOnClickListener { showTab(tab.id) }
            tabStrip.addTab(item, false)
        }
        showStartPage(startPage.visible)
    }

    /**
     * Shows the child fragment tagged with id and hides every other tab fragment in one
     * transaction, then leaves the start page; an id with no fragment hides them all.
     */
    private fun showTab(id: Int) {
        currentTab = id
        val transaction = childFragmentManager.beginTransaction()
        childFragmentManager.fragments.forEach {
            if (it is BrowserTabFragment) {
                if (it.tag == id.toString()) transaction.show(it) else transaction.hide(it)
            }
        }
        transaction.commit()
        showStartPage(false)
    }

    private fun openTab(url: String, openDirectly: Boolean) {
        // The new id is one above the highest id in use. Tabs with ids 1 and 4 give 5, and an
        // empty list gives 1, so an id comes back only after the tab holding the highest id
        // closes.
        val tab = Tab((tabs.maxOfOrNull { it.id } ?: 0) + 1)
        // The URL serves as title until the page reports its own through showItem.
        tab.title = url
        tabs.add(tab)
        updateStrip()
        // openDirectly travels in the fragment's arguments; BrowserTabFragment hands it to
        // showItemToggle once its view is created.
        val fragment = BrowserTabFragment.newInstance(url).apply { requireArguments().putBoolean("openDirectly", openDirectly) }
        val transaction = childFragmentManager.beginTransaction().add(R.id.list_container, fragment, tab.id.toString())
        // Background tabs are added hidden so the current tab stays on screen.
        if (!openDirectly) transaction.hide(fragment)
        transaction.commit()
        // commit() is asynchronous, so showTab's loop may not see the new fragment yet, but that
        // fragment was added without being hidden and only the others are hidden.
        if (openDirectly) showTab(tab.id)
        updateTabCount()
    }

    /**
     * A web address opens as it is; other text is searched with the chosen search engine.
     */
    private fun openQuery(text: String) {
        // Blank input does nothing, and the keyboard stays up.
        if (text.isBlank()) return
        ViewUtils.hideKeyboard(requireContext(), input)
        val url = if (Patterns.WEB_URL.matcher(text).matches()) URLUtil.guessUrl(text)
        else settings.searchEngine + "search?q=" + Uri.encode(text)
        // A searchTab of 0, or the id of a tab that has since closed, finds no fragment, and a new
        // tab opens. Otherwise the edited tab loads the URL and is shown.
        val tab = childFragmentManager.findFragmentByTag(searchTab.toString()) as? BrowserTabFragment
        if (tab == null) {
            openTab(url, true)
        } else {
            tab.onSearchQuery(url)
            showTab(searchTab)
        }
    }

    /**
     * Does nothing when the browser is not hosted by MainActivity.
     */
    private fun updateTabCount() {
        (activity as? MainActivity)?.updateTabCount()
    }

    /**
     * Back leaves the homepage edit mode, goes back in the shown tab, or from the start page back
     * to the tab; otherwise it closes the browser, keeping its tabs.
     */
    fun handleBackPressed(): Boolean {
        // A hidden browser leaves back handling to the caller.
        if (isHidden) return false
        if (isEditingHomepage) {
            isEditingHomepage = false
            (childFragmentManager.fragments.firstOrNull { it is FragmentHomepage } as FragmentHomepage?)?.resetEditMode()
            return true
        }
        // On the start page with no current tab left, for example after the last tab closed or on
        // a fresh start with no URL, back falls through and closes the browser.
        if (startPage.visible) {
            if (tabs.any { it.id == currentTab }) {
                showTab(currentTab)
                return true
            }
        } else {
            // The web view is searched inside the current tab fragment's view; a tab whose view is
            // not created yet counts as unable to go back.
            val webView = childFragmentManager.findFragmentByTag(currentTab.toString())?.view?.findViewById<AdvancedWebView>(ViewIds.webView)
            if (webView != null && webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        // Closing hides this fragment instead of removing it, so the static tabs and the child
        // fragments stay alive until the browser is shown again.
        val activity = activity as MainActivity
        activity.navigator.setBrowsing(false)
        activity.findViewById<DrawerLayout>(ViewIds.drawerLayout).unlockDrawer()
        activity.findViewById<AHBottomNavigation>(ViewIds.bottomNavigationMain).restoreBottomNavigation()
        ViewUtils.fadeOut(activity.findViewById<FrameLayout>(ViewIds.browserFrame))
        parentFragmentManager.beginTransaction().hide(this).commit()
        updateTabCount()
        return true
    }

    /**
     * Closes the tab with this id and shows its neighbour, or the start page after the last one.
     */
    override fun closeTab(tabId: Int) {
        val index = tabs.indexOfFirst { it.id == tabId }
        if (index < 0) return
        // Removing the tab also removes it from tabsById, so pending media lookups for this id
        // stop at their next tab check.
        tabs.removeAt(index).browserTask.shutdown()
        childFragmentManager.findFragmentByTag(tabId.toString())?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        // The strip is rebuilt before the next tab is chosen, so the showStartPage call inside
        // showTab indexes the shortened list.
        updateStrip()
        if (tabId == currentTab) {
            // The neighbour is the tab to the left. Closing index 2 of [a,b,c,d] shows b, and
            // closing index 0 shows the new first tab. Closing a background tab leaves the current
            // one shown.
            if (tabs.isEmpty()) openUrl(null, true) else showTab(tabs[if (index > 0) index - 1 else 0].id)
        }
        updateTabCount()
    }

    /**
     * Unknown ids are ignored. The same index addresses tabStrip because updateStrip adds strip
     * entries in tabs order.
     */
    override fun showItem(id: Int, title: CharSequence, icon: Drawable?) {
        val index = tabs.indexOfFirst { it.id == id }
        if (index < 0) return
        tabs[index].title = title
        tabs[index].icon = icon
        tabStrip.getTabAt(index)?.setText(title)?.setIcon(icon)
    }

    /**
     * The enableBtn flag is not used, and the icon is cleared.
     */
    override fun showItemToggle(id: Int, title: CharSequence, enableBtn: Boolean) = showItem(id, title, null)

    /**
     * Opens the URL in a new tab, shown at once when show is true; a null URL shows the start page
     * for a new tab.
     */
    override fun openUrl(url: String?, show: Boolean) {
        if (url != null) {
            openTab(url, show)
        } else {
            // A searchTab of 0 makes the next typed query open a new tab instead of loading into
            // an existing one.
            searchTab = 0
            input.setText("")
            showStartPage(true)
        }
    }

    override fun openUrls(urls: Array<String>) {
        // Only the last URL is shown: three URLs give two hidden tabs and a shown third, added in
        // order.
        urls.forEachIndexed { i, url -> openTab(url, i == urls.lastIndex) }
    }

    /**
     * Shows the start page to edit the address of this tab.
     */
    override fun editAddress(fragment: BrowserTabFragment, value: String?) {
        // The fragment tag is its tab id, so openQuery later loads the typed address into this
        // same tab.
        searchTab = fragment.tag.parseIntOrDefault()
        input.setText(value)
        input.selectAll()
        showStartPage(true)
    }

    /**
     * Only set here; handleBackPressed clears it.
     */
    override fun onEditModeChanged() {
        isEditingHomepage = true
    }

    companion object {

        /**
         * Kept across recreation of the fragment and its activity; a fresh launch clears it.
         */
        val tabs = CopyOnWriteArrayList<Tab>()

        /**
         * Built fresh on every read by copying tabs into a SparseArray keyed by id. Iterating the
         * CopyOnWriteArrayList from the media worker threads does not throw
         * ConcurrentModificationException while the UI thread changes it.
         */
        val tabsById get() = SparseArray<Tab>().apply { tabs.forEach { put(it.id, it) } }

        /**
         * A null url makes onViewCreated show the start page instead of opening a tab.
         */
        fun newInstance(url: String?) = BrowserFragment().apply {
            arguments = Bundle().apply { putString("url", url) }
        }
    }
}
