package com.daltano.watercat.fragment

/**
 * Callbacks from the navigators to the master list ("tag_master"), keyed by item id.
 */
interface ItemActions {

    val isSelectionMode: Boolean

    /** Label filter; null shows every label. */
    fun filterByLabel(label: String?)

    /** Status tab (schedules: category tab). */
    fun filterByStatus(statusFilter: Int)

    /** Highlights the row whose details are shown. */
    fun highlightItem(id: Int)

    /** File type filter (task list). */
    fun filterByFileType(fileType: Int)

    /** Sort code. */
    fun sortBy(sortType: Int)

    /** Clears the highlight once the details are closed. */
    fun clearHighlight()
}
