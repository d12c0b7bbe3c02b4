/*
 * Shows a searchable list of DownloadTask records whose groupLevel is not 4, sorted by name, and
 * returns the chosen task's id to the caller as the result code. A search intent lowercases the
 * query and lists every matching task through a SearchResultAdapter. A view intent from a picked
 * suggestion holds the task id after the last '/' of its data string; the activity finishes only
 * when that id is among the loaded tasks. The nested provider serves the suggestions from cached
 * names and ids, which it rebuilds when the cache is empty or SearchBaseActivity.dataChanged is
 * set.
 */
package com.daltano.watercat.activity

import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.daltano.watercat.R
import com.daltano.watercat.adapter.SearchResultAdapter
import com.daltano.watercat.item.TaskItem
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util2.parseIntOrDefault
import io.realm.Realm
import io.realm.RealmResults

/**
 * Lets the user pick a download task outside group level 4 by name. The task identifier goes back to
 * the caller as the result code.
 */
class SearchResultTask: SearchBaseActivity() {

    /**
     * Created on first access in onCreate; taskResults depends on it, so onDestroy is the only
     * place it is closed.
     */
    private val realm by lazy { Realm.getDefaultInstance() }
    /**
     * An async result that stays empty until loading completes, so an early search lists nothing.
     */
    private lateinit var taskResults: RealmResults<DownloadTask>
    private var adapter: SearchResultAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Matches the provider's query, so suggested ids refer to rows in this result.
        taskResults = realm.where(DownloadTask::class.java)
                .notEqualTo("groupLevel", 4)
                .sort("name")
                .findAllAsync()

        adapter = SearchResultAdapter(this)
        listView.setAdapter(adapter)

        setSearchHint(getString(R.string.hint_find_task))
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        when(intent.action){
            Intent.ACTION_SEARCH -> {
                // Without a query the keyword is "", which every name contains, so all loaded
                // tasks are shown. For example, " Video\n" becomes "video".
                val keyword = (intent.getStringExtra(SearchManager.QUERY) ?: "")
                        .trim { it <= ' ' }.toLowerCase()

                // Shows the normalized keyword without submitting it again.
                searchView!!.setQuery(keyword, false)
                searchView!!.clearFocus()

                val tasks = taskResults.filterTo(mutableListOf()) {
                    // Task names are asserted non-null here and in the provider.
                    it.name!!.toLowerCase().contains(keyword)
                }
                // Each task becomes a TaskItem built with this activity.
                val taskItems = tasks.map { TaskItem(this, it) }

                adapter!!.setModels(taskItems)
            }
            Intent.ACTION_VIEW -> {
                val uri = intent.dataString!!
                // "/42" at the end yields 42. A value of 0 is treated as no selection and ignored.
                val taskId = uri.substring(uri.lastIndexOf('/') + 1).parseIntOrDefault()
                if (taskId == 0) return

                // If no loaded task has the id, the activity stays open.
                taskResults.forEach {
                    if (it.id == taskId) {
                        // pass the selected id back as the result and close this activity
                        setResult(taskId)
                        finish()
                    }
                }
            }
        }
    }

    class SearchProvider: ContentProvider() {

        /**
         * Sorted like taskResults; the position of each name becomes its suggestion _id.
         */
        private var taskNames: MutableList<String>? = null
        /**
         * Because tasks are keyed by name, duplicate names resolve to the last task's id.
         */
        private var taskIds: HashMap<String, Int>? = null

        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
            val cursor = MatrixCursor(arrayOf("_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))

            // the task names and ids are cached in memory for the suggestions,
            // and reloaded from the database when the data was marked as changed
            if (taskNames == null || SearchBaseActivity.dataChanged) {
                // Reset before reloading, so later queries use the cache until the flag is set
                // again.
                SearchBaseActivity.dataChanged = false
                taskIds = hashMapOf()
                taskNames = mutableListOf()

                // Uses its own instance, queried synchronously and closed after the copy.
                Realm.getDefaultInstance().use {
                    val result = it.where(DownloadTask::class.java)
                            .notEqualTo("groupLevel", 4)
                            .sort("name")
                            .findAll()
                    result.forEach {
                        taskNames!!.add(it.name!!)
                        taskIds!!.put(it.name!!, it.id)
                    }
                }
            }

            if (taskNames != null) {
                // Matches the lowercased last path segment against the lowercased names.
                val query = uri.lastPathSegment!!.toLowerCase()
                val limit = uri.getQueryParameter("limit").parseIntOrDefault()

                taskNames!!.forEachIndexed { index, name ->
                    if (cursor.count >= limit) return cursor
                    if (name.toLowerCase().contains(query))
                        // The task id in the third column returns as the tail of the view intent's
                        // data.
                        cursor.addRow(arrayOf<Any>(index, name, taskIds!![name]!!))
                }
            }
            return cursor
        }

        override fun onCreate() = true

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
