package com.daltano.watercat.touch

/**
 * Interface for callbacks from ItemTouchHelper, that get transmitted to the adapter.
 */
interface ItemTouchViewHolder {


    /**
     * Called when the ItemTouchHelper first registers an item as being moved or swiped.
     * Implementations should update the item view to indicate that it is active.
     */
    fun onItemSelected()


    /**
     * Called when the ItemTouchHelper has completed the move or swipe, and the active item
     * state should be cleared.
     */
    fun onItemClear()
}
