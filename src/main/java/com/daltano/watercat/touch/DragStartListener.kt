/*
 * Callback for starting a drag on a RecyclerView view holder.
 */
package com.daltano.watercat.touch

import androidx.recyclerview.widget.RecyclerView

interface DragStartListener {
    fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
}
