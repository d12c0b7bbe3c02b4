package com.daltano.watercat.fragment

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioManager
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.model.WebBookmark
import com.daltano.watercat.model.WebHistory
import com.daltano.watercat.model.WebHomepage
import com.daltano.watercat.model.DatabaseMigration
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.SuspendAction
import com.daltano.watercat.widget.AdvancedWebView
import io.realm.Realm
import k.y
import kotlin.jvm.internal.Ref
import org.koin.android.ext.android.inject

class BrowserTabFragment : ArgsFragment() {

    private val settings: AppSettings by inject()

    private val client: y by inject()

    private val realm: Realm by lazy { Realm.getDefaultInstance() }

    /**
     * Writes a media record for one tab, using its own short-lived Realm instance.
     */
    private inner class MediaRecordWriter(private val tabId: Int, private val title: String?, private val url: String?, private val fromPage: String, private val siteTitle: String) : SuspendAction {
        override suspend fun perform() {
            // Skips the write if the tab id is no longer registered.
            if (BrowserFragment.tabIds().indexOfKey(tabId) < 0) {
                return
            }
            // A separate instance, not the fragment's lazy default realm; use closes it even if
            // the write throws.
            val mediaRealm = Realm.getInstance(DatabaseMigration.tempConfiguration)
            mediaRealm.use {
                val record = createRecord(it, tabId, title, url, fromPage, siteTitle)
                it.beginTransaction()
                it.b(record)
                it.commitTransaction()
            }
        }
    }
}

/**
 * Takes no action on any focus change.
 */
private class SilentAudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    override fun onAudioFocusChange(focusChange: Int) {
    }
}

/**
 * Saves the icon file, then points matching history, bookmark and homepage rows at it. Nothing is
 * updated when saving returns null.
 */
private class HistoryIconUpdater(private val context: Context?, private val bitmap: Bitmap?, private val url: String) : Realm.Transaction {
    override fun execute(realm: Realm) {
        val icon = WebHistory.saveIcon(context, bitmap, url)
        if (icon != null) {
            // Only history rows with state 0 are updated.
            realm.where(WebHistory::class.java).e("icon").equalTo("url", icon.url!!).equalTo("state", 0).findAll().forEach {
                it.icon = icon.filePath
            }
            realm.where(WebBookmark::class.java).e("icon").equalTo("url", icon.url!!).findAll().forEach {
                it.updateIconPath(icon.filePath)
            }
            realm.where(WebHomepage::class.java).e("icon").equalTo("url", icon.url!!).findAll().forEach {
                it.setIconValue(icon.filePath)
            }
        }
    }
}

private class HomepageAddedCallback(private val context: Context, private val isFull: Ref.BooleanRef, private val addedCount: Ref.IntRef) : Realm.Transaction.OnSuccess {
    override fun onSuccess() {
        WebHomepage.notifyChanged()
        // isFull takes precedence, so the added count is shown only when the homepage list wasn't
        // full.
        val message = if (!isFull.element) {
            val count = addedCount.element
            // The count both selects the plural form and fills the format argument.
            context.resources.getQuantityString(R.plurals.homepage_added, count, count)
        } else {
            context.getString(R.string.homepage_full)
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

private class HistoryTitleUpdater(private val url: String?, private val title: String?) : Realm.Transaction {
    override fun execute(realm: Realm) {
        realm.where(WebHistory::class.java).c("url", url).equalTo("state", 0).findAll().forEach {
            it.title = title
        }
    }
}

private class RefreshListener(private val layout: SwipeRefreshLayout, private val fragment: BrowserTabFragment) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val view = fragment.findCachedViewById(ViewIds.webView) as AdvancedWebView?
        view?.reload()
        // Hide the indicator after a delay if it is still showing
        layout.postDelayed({
            // The fragment's views may be gone after 2.5 s, so the layout is looked up again
            // first.
            if (fragment.findCachedViewById(ViewIds.refreshLayout) as SwipeRefreshLayout? != null && layout.isRefreshing) {
                layout.isRefreshing = false
            }
        }, 2500L)
    }
}
