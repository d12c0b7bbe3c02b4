package com.daltano.watercat.fragment

/**
 * Callbacks from the navigators to the master list ("tag_master"), keyed by item id.
 */
interface ItemActions {

    val isSelectionMode: Boolean

    /** Label filter; null shows every label. */
    fun showMessage(message: String?)

    /** Status tab (schedules: category tab). */
    fun onItemMoved(position: Int)

    /** Highlights the row whose details are shown. */
    fun onItemRemoved(id: Int)

    /** File type filter (task list). */
    fun onItemRemovedAt(position: Int)

    /** Sort code. */
    fun onPositionChanged(position: Int)

    /** Clears the highlight once the details are closed. */
    fun onRefresh()
}
