/*
 * A swipe result action that, after the base class's own handling, tells the adapter its position
 * was detached when the action is performed and attached again when the slide animation ends. The
 * adapter must be both a RecyclerView.Adapter and a PositionListener, and the position captured at
 * construction is reported unchanged to both callbacks.
 */
package com.daltano.watercat.util

import androidx.recyclerview.widget.RecyclerView
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder

class PositionTracker<VH : AbstractSwipeableItemViewHolder, T>(private var adapter: T?, private val position: Int) : SwipeResultActionRemoveItem()
        where T : RecyclerView.Adapter<VH>, T : PositionTracker.PositionListener {

    /**
     * Releases the adapter. onPerformAction() and onSlideAnimationEnd() must not run after this, because they dereference it with
     * !!.
     */
    override fun onCleanUp() {
        super.onCleanUp()
        adapter = null
    }

    override fun onPerformAction() {
        super.onPerformAction()
        adapter!!.onPositionDetached(position)
    }

    override fun onSlideAnimationEnd() {
        super.onSlideAnimationEnd()
        adapter!!.onPositionAttached(position)
    }

    interface PositionListener {
        fun onPositionDetached(position: Int)
        fun onPositionAttached(position: Int)
    }

}
