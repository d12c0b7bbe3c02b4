/*
 * Exercises tab handling in the browser: the tab-count badge, closing a tab from its toolbar, the
 * bookmark toggle, downloads started by a page or from a link's context menu, and leaving the
 * browser with back. Pages are opened with openTab, which feeds the web view's clients the
 * callbacks a real load would produce. Downloads are driven by calling the shadow web view's
 * download listener directly. The new-task dialog is found by its "DialogNewTask" tag and
 * dismissed before the next one is expected.
 */
package com.daltano.watercat.browser

import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.dialog.NewTaskDialog
import com.daltano.watercat.fragment.BrowserFragment
import com.daltano.watercat.model.WebBookmark
import com.daltano.watercat.model.WebHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

class BrowserTabsTest : BrowserTestBase() {

    @Test
    fun tabsBookmarkToggleDownloadLinkAndBack() {
        startBrowser()
        val one = page("one")
        val tab1 = openTab(one)
        val badge = main.findViewById<TextView>(R.id.textTabCount)
        assertEquals("1", badge.text.toString())
        assertEquals("one", realm { it.where(WebHistory::class.java).equalTo("url", one).findFirst()!!.title })

        menu(tab1, R.id.action_new_tab)
        val tab2 = openTab(page("two"))
        assertEquals("2", badge.text.toString())
        // tabs is read from the class, not from the fragment; titles come in the order the tabs
        // were opened.
        assertEquals(listOf("one", "two"), BrowserFragment.tabs.map { it.title.toString() })
        // find searches the toolbar depth first, and its first ImageButton is the one that closes
        // tab2, after which the badge returns to 1 and tab1 shows.
        tab2.requireView().findViewById<Toolbar>(ViewIds.toolbar).find(ImageButton::class.java).first().performClick()
        settle { badge.text.toString() == "1" }
        assertTrue(tab1.isVisible)

        fun bookmarks() = realm { it.where(WebBookmark::class.java).equalTo("url", one).count() }
        // The same action toggles the bookmark: the first press stores it and the second removes
        // it.
        menu(tab1, R.id.action_add_bookmark)
        settle { bookmarks() == 1L }
        menu(tab1, R.id.action_add_bookmark)
        settle { bookmarks() == 0L }

        val file = server.serve("/file.bin", ByteArray(1000))
        // Arguments are url, user agent, an empty content disposition, the mime type and a length
        // of 1000; the dialog must carry the url unchanged.
        shadowOf(web(tab1)).downloadListener.onDownloadStart(file, "agent", "", "application/octet-stream", 1000)
        settle { main.supportFragmentManager.findFragmentByTag("DialogNewTask") != null }
        val dialog = main.supportFragmentManager.findFragmentByTag("DialogNewTask") as NewTaskDialog
        assertEquals(file, dialog.builder.url)
        dialog.dismiss()

        // Back closes the browser but keeps the remaining tab, so the badge still reads 1.
        main.onBackPressed()
        settle { browser.isHidden }
        assertFalse(main.navigator.isBrowsing())
        assertEquals("1", badge.text.toString())
    }

    @Test
    fun downloadsAndLinkMenuFollowTheRules() {
        startBrowser()
        val tab = openTab(server.serve("/clip.html", "<title>clip.mp4</title>".toByteArray()))
        val web = web(tab)
        val downloads = shadowOf(web).downloadListener
        // An upper-case FTP scheme is still refused, with a toast.
        downloads.onDownloadStart("FTP://127.0.0.1/a.bin", "agent", "", "", 0)
        assertEquals(main.getString(R.string.not_support_ftp), ShadowToast.getTextOfLatestToast())
        downloads.onDownloadStart("http://localhost/a.bin", "agent", "", "", 0)
        assertEquals(main.getString(R.string.bad_url), ShadowToast.getTextOfLatestToast())
        settle()
        // Neither refused download opens the dialog.
        assertNull(main.supportFragmentManager.findFragmentByTag("DialogNewTask"))

        val link = web.url.replace("clip.html", "missing.bin")
        // An anchor hit result makes the long press offer the link menu for link.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link))
        longPress(web)
        pick(ShadowAlertDialog.getLatestAlertDialog().listView, R.id.action_copy)
        assertEquals(link, (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        longPress(web)
        pick(ShadowAlertDialog.getLatestAlertDialog().listView, R.id.action_download)
        fun dialog() = main.supportFragmentManager.findFragmentByTag("DialogNewTask") as NewTaskDialog?
        settle { dialog() != null }
        // The link menu passes the link's url to the dialog.
        assertEquals(link, dialog()!!.builder.url)
        dialog()!!.dismiss()
        // Waiting for the dismissal makes sure the next check sees a new dialog, not this one.
        settle { dialog() == null }
        // A download the page starts is named from the page title.
        downloads.onDownloadStart(link, "agent", "", "", 0)
        settle { dialog() != null }
        assertEquals("clip.mp4", dialog()!!.builder.fileName)
    }
}
