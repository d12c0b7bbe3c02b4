/*
 * Shows a searchable list of Queue records whose groupLevel is not 4, sorted by name, and returns
 * the chosen queue's id to the caller as the result code. A search intent filters those records by
 * a lowercase substring match and fills the list adapter. A view intent, sent when a search
 * suggestion is picked, carries the id after the last '/' of its data string; the activity
 * finishes only if that id is among the loaded queues. The nested provider supplies those
 * suggestions from a name list and a name-to-id map kept in memory. It reloads them when they are
 * still empty or when SearchBaseActivity.dataChanged is set, and clears that flag.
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
import com.daltano.watercat.adapter.ModelListAdapter
import com.daltano.watercat.item.ListItem
import com.daltano.watercat.model.Queue
import com.daltano.watercat.util2.parseIntOrDefault
import io.realm.Realm
import io.realm.RealmResults

/**
 * Lets the user pick a queue outside group level 4 by name. The picked queue id goes back to the caller
 * as the result code.
 */
class SearchResultQueue: SearchBaseActivity() {

    /**
     * Opened lazily on first use in onCreate. It backs queueResults, so it stays open until
     * onDestroy closes it.
     */
    private val realm by lazy { Realm.getDefaultInstance() }
    /**
     * Filled asynchronously, so a search that runs before Realm finishes loading finds no queues.
     */
    private var queueResults: RealmResults<Queue>? = null
    private var adapter: ModelListAdapter<ListItem>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses the same filter and sort as the provider, so any id a suggestion sends back can be
        // matched here.
        queueResults = realm.where(Queue::class.java)
                .notEqualTo("groupLevel", 4)
                .sort("name")
                .findAllAsync()

        adapter = ModelListAdapter<ListItem>(this)
        listView.setAdapter(adapter)

        setSearchHint(getString(R.string.hint_find_queue))
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        when(intent.action){
            Intent.ACTION_SEARCH -> {
                // A missing query becomes "", and since every name contains "", all loaded queues
                // are listed. For example, "  Main " becomes "main".
                val keyword = (intent.getStringExtra(SearchManager.QUERY) ?: "")
                        .trim { it <= ' ' }.toLowerCase()

                // Passing false only writes the normalized text back into the view; it does not
                // submit another search.
                searchView!!.setQuery(keyword, false)
                searchView!!.clearFocus()

                val queues = queueResults!!.filterTo(mutableListOf()) {
                    it.name.toLowerCase().contains(keyword)
                }
                val queueItems = queues.map { ListItem(it.queueId, it.name) }

                adapter!!.setModels(queueItems)
            }
            Intent.ACTION_VIEW -> {
                val uri = intent.dataString!!
                // A data string ending in "/17" yields 17. A result of 0 means there is nothing to
                // select, so the intent is ignored.
                val queueId = uri.substring(uri.lastIndexOf('/') + 1).parseIntOrDefault()
                if (queueId == 0) return

                // An id that is not among the loaded queues leaves the activity open.
                queueResults!!.forEach {
                    if (it.queueId == queueId) {
                        // pass the selected id back as the result and close this activity
                        setResult(queueId)
                        finish()
                    }
                }
            }
        }
    }

    class SearchProvider: ContentProvider() {

        /**
         * Kept in sorted order; each row's index here becomes the suggestion row's _id.
         */
        private var queueNames: MutableList<String>? = null
        /**
         * Keyed by name, so when two queues share a name both rows show the id of the later one.
         */
        private var queueIds: HashMap<String, Int>? = null

        override fun getType(uri: Uri): String? = null

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val cursor = MatrixCursor(arrayOf("_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID))

            // the queue names and ids are cached in memory for the suggestions,
            // and reloaded from the database when the data was marked as changed
            if (queueNames == null || SearchBaseActivity.dataChanged) {
                // Cleared before reloading, so later queries reuse this cache until the flag is
                // set again.
                SearchBaseActivity.dataChanged = false
                queueNames = mutableListOf()
                queueIds = hashMapOf()

                // Opens a separate instance with a synchronous query and closes it once the names
                // are copied.
                Realm.getDefaultInstance().use {
                    val result = it.where(Queue::class.java)
                            .notEqualTo("groupLevel", 4)
                            .sort("name")
                            .findAll()
                    result.forEach {
                        queueNames!!.add(it.name)
                        queueIds!!.put(it.name, it.queueId)
                    }
                }
            }

            if (queueNames != null) {
                // The typed text is the last path segment, lowercased so matching ignores case.
                val query = uri.lastPathSegment!!.toLowerCase()
                val limit = uri.getQueryParameter("limit").parseIntOrDefault()

                queueNames!!.forEachIndexed { index, name ->
                    if (cursor.count >= limit) return cursor
                    if (name.toLowerCase().contains(query))
                            // The third column is the queue id that comes back in the view
                            // intent's data.
                            cursor.addRow(arrayOf<Any>(index, name, queueIds!![name]!!))
                }
            }
            return cursor
        }

        override fun onCreate() = false

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    }
}
