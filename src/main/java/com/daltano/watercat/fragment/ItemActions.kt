package com.daltano.watercat.fragment

/**
 * Callbacks from list items to their host, with removals keyed by IdType.
 */
interface ItemActions<IdType> {

    fun isSelectionMode(): Boolean

    fun showMessage(message: String?)

    fun onItemMoved(position: Int)

    fun onItemRemoved(id: IdType)

    fun onItemRemovedAt(position: Int)

    fun onPositionChanged(position: Int)

    fun onRefresh()
}
