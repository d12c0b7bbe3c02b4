/*
 * Drives the browser's three pager pages through the calls that a user's taps, drags and swipes
 * produce: the homepage shortcut grid at index 0, the bookmark list at 1 and the history list at
 * 2. Each change is checked against both the visible rows and the Realm records. The private
 * helpers find a page's RecyclerView by fragment class, read row titles in layout order, and read
 * stored homepage titles sorted by "order", so the view and the store can be compared after each
 * settle. Every test calls startBrowser first, which sets main and browser, and gets its pages
 * from the local server through page and openTab.
 */
package com.daltano.watercat.browser

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.fragment.FragmentHomepage
import com.daltano.watercat.fragment.HistoryFragment
import com.daltano.watercat.fragment.WebHistoryFragment
import com.daltano.watercat.model.WebBookmark
import com.daltano.watercat.model.WebHistory
import com.daltano.watercat.model.WebHomepage
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants.RESULT_SWIPED_LEFT
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/** A tall screen, so that every row of the lists is laid out. */
@Config(qualifiers = "h1000dp")
class BrowserListsTest : BrowserTestBase() {

    /**
     * Takes the first child fragment of the browser that is an instance of cls; first throws if
     * there is none, and requireView throws if that fragment has no view yet, so call this only
     * after the pager has shown its page.
     */
    private fun list(cls: Class<*>) = browser.childFragmentManager.fragments.first { cls.isInstance(it) }
        .requireView().findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * Reads only rows attached as children of the list, which is why the class asks for a tall
     * screen; the titles come in layout order.
     */
    private fun titles(list: RecyclerView) = rows(list).map { it.itemView.findViewById<TextView>(R.id.title).text.toString() }

    /**
     * Reflects the saved order independently of the grid; title!! fails if any stored homepage has
     * no title.
     */
    private fun homepages() = realm { r -> r.where(WebHomepage::class.java).sort("order").findAll().map { it.title!! } }

    @Test
    fun homepageOrderHistoryAndBookmarks() {
        startBrowser()
        // The nine shortcuts of a fresh start in their expected order; the grid must match this
        // list exactly, order included.
        val seeded = listOf("DuckDuckGo", "Google", "Wikipedia", "Udacity", "Facebook", "Twitter", "9GAG", "Amazon",
            "Watercat Download Manager User Guide")
        val grid = list(FragmentHomepage::class.java)
        settle { titles(grid) == seeded }
        // The cast fails unless each row's icon is a BitmapDrawable, and its bitmap must be set.
        rows(grid).forEach { assertNotNull((it.itemView.findViewById<ImageView>(R.id.icon).drawable as BitmapDrawable).bitmap) }
        // Each stored icon path must name a file with content.
        realm { r -> r.where(WebHomepage::class.java).findAll().forEach { assert(File(it.icon!!).length() > 0) } }

        // Long-press drag of the first shortcut to the fourth place, as the drag manager reports it.
        val grid0 = WrapperAdapterUtils.findWrappedAdapter(grid.adapter, FragmentHomepage.HomepageAdapter::class.java)
        // Start, move and finish with the drop accepted, in the order the drag manager reports
        // them; the store only changes on the finish call.
        grid0.onItemDragStarted(0)
        grid0.onMoveItem(0, 3)
        grid0.onItemDragFinished(0, 3, true)
        // Worked: moving index 0 to 3 shifts Google, Wikipedia and Udacity up one place and puts
        // DuckDuckGo at index 3, while drop(4) keeps the other five unchanged.
        val moved = listOf("Google", "Wikipedia", "Udacity", "DuckDuckGo") + seeded.drop(4)
        assertEquals(moved, homepages())
        settle { titles(grid) == moved }
        // The back press must end edit mode while leaving the browser shown, so the homepage
        // consumes it rather than the browser closing.
        main.onBackPressed()
        settle()
        assertFalse((browser.childFragmentManager.fragments.first { it is FragmentHomepage } as FragmentHomepage).isInEditMode)
        assertFalse(browser.isHidden)

        val one = page("one")
        // The new-tab action brings back the address field that the next openTab types into, so
        // two history entries exist after this.
        menu(openTab(one), R.id.action_new_tab)
        val two = page("two")
        menu(openTab(two), R.id.action_new_tab)
        browser.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 2
        val history = list(HistoryFragment::class.java)
        // Sorted, because this test does not assert history order.
        settle { titles(history).sorted() == listOf("one", "two") }
        // The filter text is upper case but still matches "two", so matching ignores case;
        // clearing it brings both rows back.
        input.setText("TWO")
        settle { titles(history) == listOf("two") }
        input.setText("")
        settle { titles(history).size == 2 }

        val historyRows = WrapperAdapterUtils.findWrappedAdapter(history.adapter, HistoryFragment.HistoryAdapter::class.java)
        val swiped = rows(history).first { it.itemView.findViewById<TextView>(R.id.title).text == "two" }
        // The left swipe must yield an action (!!), and both performAction and slideAnimationEnd
        // are called, as the swipe manager would call them, before the row is removed.
        historyRows.onSwipeItem(swiped as HistoryFragment.HistoryAdapter.ViewHolder, swiped.adapterPosition, RESULT_SWIPED_LEFT)!!
            .apply { performAction(); slideAnimationEnd() }
        settle { titles(history) == listOf("one") }
        // Only the url of "one" stays in the store after the swipe.
        assertEquals(listOf(one), realm { r -> r.where(WebHistory::class.java).findAll().map { it.url } })

        // button1 opens the row's popup; clickPopup picks from the last ListView in the window
        // manager, which is the popup just shown.
        rows(history)[0].itemView.findViewById<ImageView>(R.id.button1).performClick()
        clickPopup(R.id.action_add_bookmark)
        settle { realm { it.where(WebBookmark::class.java).equalTo("url", one).count() } == 1L }
        browser.requireView().findViewById<ViewPager>(R.id.viewPager).currentItem = 1
        val bookmarks = list(WebHistoryFragment::class.java)
        // Five rows with "one" among them means four bookmarks existed before this one was added.
        settle { titles(bookmarks).size == 5 && "one" in titles(bookmarks) }

        rows(bookmarks).first { it.itemView.findViewById<TextView>(R.id.title).text == "one" }
            .itemView.findViewById<ImageView>(R.id.button1).performClick()
        clickPopup(R.id.action_edit)
        val edit = shown(main, "dlg_edit_bookmark")
        // Padded with spaces; the stored title checked below is "Renamed", so the edit trims it.
        edit.view<EditText>(ViewIds.inputTitle).setText("  Renamed ")
        edit.getActionButton(WhichButton.POSITIVE).performClick()
        settle { "Renamed" in titles(bookmarks) }
        assertEquals("Renamed", realm { it.where(WebBookmark::class.java).equalTo("url", one).findFirst()!!.title })

        val bookmarkRows = WrapperAdapterUtils.findWrappedAdapter(bookmarks.adapter, WebHistoryFragment.HistoryAdapter::class.java)
        val row = rows(bookmarks).first { it.itemView.findViewById<TextView>(R.id.title).text == "Renamed" }
        bookmarkRows.onSwipeItem(row as WebHistoryFragment.HistoryAdapter.HistoryViewHolder, row.adapterPosition, RESULT_SWIPED_LEFT)!!
            .apply { performAction(); slideAnimationEnd() }
        // Back to the four earlier bookmarks, and the store no longer holds the url.
        settle { titles(bookmarks).size == 4 && "Renamed" !in titles(bookmarks) }
        assertEquals(0L, realm { it.where(WebBookmark::class.java).equalTo("url", one).count() })
    }

    @Test
    fun homepageAndHistoryPagesShowTheirRowsEachTimeThePagerBringsThemBack() {
        startBrowser()
        menu(openTab(page("one")), R.id.action_new_tab)
        val pager = browser.requireView().findViewById<ViewPager>(R.id.viewPager)
        // Each round destroys the homepage and history views and creates them again on the same fragments.
        repeat(10) {
            pager.setCurrentItem(2, false)
            settle { titles(list(HistoryFragment::class.java)) == listOf("one") }
            pager.setCurrentItem(0, false)
            // Nine rows again each round, so the rebuilt view rebinds the full grid.
            settle { rows(list(FragmentHomepage::class.java)).size == 9 }
        }
    }

    @Test
    fun homepageHoldsAtMostNineAndTakesPageIcons() {
        startBrowser()
        val one = page("one")
        val tab = openTab(one)
        // The grid already holds nine, so this only shows a toast: the count stays nine and "one"
        // is not added.
        menu(tab, R.id.action_add_to_homepage)
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(9, homepages().size)
        assertFalse("one" in homepages())

        menu(tab, R.id.action_new_tab)
        val grid = list(FragmentHomepage::class.java)
        settle { rows(grid).size == 9 }
        // Starting a drag is what shows the close buttons on the rows; index 1 is "Google" in the
        // seeded order.
        WrapperAdapterUtils.findWrappedAdapter(grid.adapter, FragmentHomepage.HomepageAdapter::class.java).onItemDragStarted(0)
        settle()
        rows(grid)[1].itemView.findViewById<ImageView>(R.id.closeButton).performClick()
        settle { rows(grid).size == 8 }
        assertEquals(8, homepages().size)
        assertFalse("Google" in homepages())
        // Two back presses are needed before the tab shows again.
        main.onBackPressed()
        main.onBackPressed()
        settle { tab.isVisible }
        menu(tab, R.id.action_add_to_homepage)
        settle { homepages().size == 9 }
        // A shortcut added into the freed place goes last in the order.
        assertEquals("one", homepages().last())

        val web = web(tab)
        // One received icon must reach both the homepage record and the history record for the
        // page's url.
        web.webChromeClient.onReceivedIcon(web, Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
        settle()
        realm { r ->
            assertNotNull(r.where(WebHomepage::class.java).equalTo("url", one).findFirst()!!.icon)
            assertNotNull(r.where(WebHistory::class.java).equalTo("url", one).findFirst()!!.icon)
        }
    }
}
