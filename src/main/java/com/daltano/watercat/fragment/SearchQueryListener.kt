package com.daltano.watercat.fragment

/**
 * Takes the text typed in the browser's address field: a tab loads it, the lists filter by it.
 */
interface SearchQueryListener {
    fun onSearchQuery(query: String)
}
