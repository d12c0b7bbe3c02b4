/*
 * Checks task search two ways. The first goes through the main menu: the search screen is started
 * for a result, and that result opens the detail screen. The second queries the suggestion content
 * provider directly. Both tests store tasks in Realm first, including a matching one with state 4
 * that never appears. Both compare the names and ids of what is found.
 */
package com.daltano.watercat.lists

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.daltano.watercat.R
import com.daltano.watercat.activity.ActivityTaskDetail
import com.daltano.watercat.activity.SearchResultTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Issue 10, search: the menu's search finds a task by name, and the task picked opens in its detail. */
class SearchTest : ListTest() {

    @Test
    fun searchFindsATaskByNameAndMainOpensItsDetail() {
        val holiday = storeTask("http://127.0.0.1/Holiday.mp4", "Holiday")
        storeTask("http://127.0.0.1/report.pdf", "report")
        // Its name matches the query too, but with state 4 it is left out of both the results and
        // the suggestions.
        storeTask("http://127.0.0.1/holiday2.mp4", "holiday2") { state = 4 }
        startMain()
        shadowOf(main).optionsMenu.performIdentifierAction(R.id.action_search, 0)
        // The search screen is started for a result; its intent is reused both to build that
        // activity and to route the result back.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SearchResultTask::class.java.name, request.intent.component!!.className)

        val controller = Robolectric.buildActivity(SearchResultTask::class.java, request.intent).setup()
        idleUntil { true }
        // Padded and in capitals, so only a trimmed, case-insensitive match finds Holiday.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, " HOLI "))
        val search = controller.get()
        lateinit var found: List<View>
        idleUntil {
            // The ListView has no window here, so each round measures and lays it out by hand
            // until rows exist as children.
            search.listView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
            search.listView.layout(0, 0, 480, 2000)
            found = (0 until search.listView.childCount).map { search.listView.getChildAt(it) }
            found.isNotEmpty()
        }
        assertEquals(listOf("Holiday"), found.map { it.findViewById<TextView>(R.id.title).text.toString() })
        found[0].performClick()
        assertTrue(search.isFinishing)
        // The picked task's id comes back as the result code itself, with no result intent.
        assertEquals(holiday, shadowOf(search).resultCode)

        // Handing that code to the main activity must start the detail screen with the id in its
        // "id" extra.
        shadowOf(main).receiveResult(request.intent, shadowOf(search).resultCode, null)
        idleUntil { true }
        val open = shadowOf(main).nextStartedActivity
        assertEquals(ActivityTaskDetail::class.java.name, open.component!!.className)
        assertEquals(holiday, open.getIntExtra("id", 0))
    }

    /** The search box's suggestions list the main list's tasks by name; a picked suggestion returns its task. */
    @Test
    fun suggestionsNameTheMainListsTasksAndAPickedOneReturnsItsId() {
        val holiday = storeTask("http://127.0.0.1/Holiday.mp4", "Holiday")
        storeTask("http://127.0.0.1/holiday2.mp4", "holiday2") { state = 4 }
        storeTask("http://127.0.0.1/report.pdf", "report")
        // Registers the provider under its authority so the app's contentResolver reaches it.
        Robolectric.setupContentProvider(SearchResultTask.SearchProvider::class.java, "com.daltano.watercat.search.task")
        // The segment after the suggestion-query path carries the query text; limit=5 travels as a
        // query parameter.
        val uri = Uri.parse("content://com.daltano.watercat.search.task/${SearchManager.SUGGEST_URI_PATH_QUERY}/holi?limit=5")
        // Reads column 1 as the name and column 2 as the task id from each row until the cursor
        // runs out; use closes the cursor afterwards.
        fun suggestions() = app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) to c.getInt(2) else null }.toList()
        }
        val rows = suggestions()
        assertEquals(listOf("Holiday" to holiday), rows)

        // A task stored since then is suggested on the next search screen.
        val later = storeTask("http://127.0.0.1/holiday3.mp4", "holiday3")
        val search = Robolectric.buildActivity(SearchResultTask::class.java).setup()
        idleUntil { true }
        // Both matches are listed in storing order, Holiday before holiday3.
        assertEquals(listOf("Holiday" to holiday, "holiday3" to later), suggestions())
        // A picked suggestion arrives as an ACTION_VIEW intent whose URI ends in the task id; the
        // screen must finish with that id as its result code.
        search.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("content://com.daltano.watercat.search.task/task/${rows[0].second}")))
        assertTrue(search.get().isFinishing)
        assertEquals(holiday, shadowOf(search.get()).resultCode)
    }
}
