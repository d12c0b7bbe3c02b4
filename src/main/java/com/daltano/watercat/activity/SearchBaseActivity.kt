package com.daltano.watercat.activity

import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A search box over a result list. Declared singleTop, so searches and picked suggestions arrive in
 * onNewIntent.
 */
open class SearchBaseActivity : BaseActivity() {

    lateinit var listView: RecyclerView

    var searchView: SearchView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each search screen starts with the names of the data as it is now.
        dataChanged = true
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = SearchView(this).apply {
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            setIconifiedByDefault(false)
        }
        listView = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@SearchBaseActivity) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(searchView)
            addView(listView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })
    }

    fun setSearchHint(hint: String) {
        searchView?.queryHint = hint
    }

    companion object {
        /**
         * Makes the suggestion providers reload their cached names on the next query.
         */
        var dataChanged = false
    }
}
