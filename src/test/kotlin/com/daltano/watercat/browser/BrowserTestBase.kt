package com.daltano.watercat.browser

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.AppTest
import com.daltano.watercat.R
import com.daltano.watercat.TestServer
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.fragment.BrowserFragment
import com.daltano.watercat.fragment.BrowserTabFragment
import com.daltano.watercat.widget.AdvancedWebView
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.net.URL
import java.time.Duration

/** The browser as a user reaches it: MainActivity, then its browser button; pages are served on 127.0.0.1. */
abstract class BrowserTestBase : AppTest() {
    val server = TestServer()
    lateinit var main: MainActivity
    lateinit var browser: BrowserFragment

    @After
    fun closeServer() = server.close()

    fun <T : View> View.find(cls: Class<T>): List<T> =
        (if (cls.isInstance(this)) listOf(cls.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).find(cls) } } ?: emptyList())

    /** Runs the main looper, frames and delayed posts included, until [done] holds. */
    fun settle(done: () -> Boolean = { true }) = idleUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done()
    }

    fun page(name: String) = server.serve("/$name.html", "<html><head><title>$name</title></head><body></body></html>".toByteArray())

    fun startBrowser() {
        grantStorage()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnOpenBrowser).performClick()
        settle { main.supportFragmentManager.findFragmentByTag("BrowserActivity_")?.view != null }
        browser = main.supportFragmentManager.findFragmentByTag("BrowserActivity_") as BrowserFragment
    }

    val input get() = browser.requireView().find(EditText::class.java).first()

    fun web(tab: BrowserTabFragment) = tab.requireView().findViewById<AdvancedWebView>(ViewIds.webView)

    fun menu(tab: BrowserTabFragment, id: Int) = tab.requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.performIdentifierAction(id, 0)

    /** Types the address on the start page; the new tab's page then reports what the host's web view would. */
    fun openTab(url: String): BrowserTabFragment {
        input.setText(url)
        input.onEditorAction(EditorInfo.IME_ACTION_GO)
        settle { browser.childFragmentManager.fragments.any { it is BrowserTabFragment && it.view != null && web(it).url == url } }
        val tab = browser.childFragmentManager.fragments.last { it is BrowserTabFragment } as BrowserTabFragment
        val web = web(tab)
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        client.doUpdateVisitedHistory(web, url, false)
        web.webChromeClient.onReceivedTitle(web, Regex("<title>(.*)</title>").find(URL(url).readText())!!.groupValues[1])
        client.onPageFinished(web, url)
        settle()
        return tab
    }

    /** What the host's web view does on a long press: the app's long-click listener, then the context menu. */
    fun longPress(web: AdvancedWebView) {
        if (!shadowOf(web).onLongClickListener.onLongClick(web)) web.showContextMenu()
    }

    /** Picks an item of a menu shown as a list (popup or context menu). */
    fun pick(list: ListView, id: Int) {
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == id }, 0)
        settle()
    }

    fun clickPopup(id: Int) = pick(Shadow.extract<ShadowWindowManagerImpl>(main.windowManager).views.flatMap { it.find(ListView::class.java) }.last(), id)

    fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
}
