package com.daltano.watercat.touch

/**
 * Interface for usage with ItemTouchHelper to manually implement swipe-to-dismiss interaction.
 */
interface ItemTouchAdapter {

    /**
     * Triggered when an item is dismissed by swiping it out of the RecyclerView grid.
     * @param position
     * The position of the last item the was swiped.
     */
    fun onItemDismiss(position: Int)

    /**
     * Called when an element has been repositioned within the RecyclerView grid by the user using a
     * drag-and-drop interaction.
     * @param fromPosition
     * The start position of the moved item.
     * @param toPosition
     * Then end position of the moved item.
     * @return
     * `true` if the contents have actually moved in the adapter
     */
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
}
