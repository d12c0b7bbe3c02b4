package com.daltano.watercat.touch

import android.graphics.Canvas
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Callback class, that implements drag and swipe support to a RecyclerView with a
 * ItemTouchHelper.
 */
class SimpleItemTouchHelperCallback(private val mAdapter: ItemTouchAdapter)
  : ItemTouchHelper.Callback() {

    /**
     * Only affects non-grid layouts; grids always allow dragging in all four directions.
     */
    private var dragEnabled = false

    fun setDragEnabled(enabled: Boolean) {
        dragEnabled = enabled
    }

    override fun isLongPressDragEnabled() = true

    override fun isItemViewSwipeEnabled() = true

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Items of different view types never swap; returning false leaves the target where it is.
        if (source.itemViewType != target.itemViewType) return false
        // Returns true whatever the adapter reports, so ItemTouchHelper treats the move as done.
        mAdapter.onItemMove(source.adapterPosition, target.adapterPosition)
        return true
    }

    /**
     * Swipe flags are 0 in both branches, so only drag directions are granted here.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        return if (recyclerView.layoutManager is GridLayoutManager) {
            // Support up, down, left and right movement.
            makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
        } else {
            // Support only up and down movement.
            makeMovementFlags(if (dragEnabled) ItemTouchHelper.UP or ItemTouchHelper.DOWN else 0, 0)
        }
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Fade out the view as it is swiped out of the parent's bounds
            val alpha = 1f - Math.abs(dX) / viewHolder.itemView.width
            // Example: width 400 and dX -100 give alpha 0.75; a full-width swipe reaches 0.
            viewHolder.itemView.alpha = alpha
            viewHolder.itemView.translationX = dX
        } else {
            // Drag and idle states keep the default translation handling.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        mAdapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // We only want the active item to change
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is ItemTouchViewHolder) {
            viewHolder.onItemSelected()
        }

        // The view holder is notified before the default selection handling runs.
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)

        // Restores the opacity the swipe fade changed, since recycled views keep their alpha.
        viewHolder.itemView.alpha = 1.0f

        if (viewHolder is ItemTouchViewHolder) {
            // Tell the view holder it's time to restore the idle state
            viewHolder.onItemClear()
        }
    }

}
