/*
 * A base RecyclerView adapter for lists that can have one header row at adapter position 0. When
 * the header is present, list index equals adapter position minus one. positionMap maps each item
 * id to its adapter position and has to be cleared and rebuilt after every list change.
 * selectedStates records selected adapter positions, and the SelectionSource members turn them
 * into a count, ids and items.
 */
package com.daltano.watercat.adapter

import android.util.SparseBooleanArray
import android.util.SparseIntArray
import androidx.core.util.forEach
import androidx.recyclerview.widget.RecyclerView
import com.daltano.watercat.item.ListItem

abstract class SelectableAdapter<M, VH : RecyclerView.ViewHolder>(
    private val recyclerView: RecyclerView, values: List<M>, val hasHeader: Boolean
) : RecyclerView.Adapter<VH>(), SelectionSource<M> where M : ListItem, M : Comparable<M> {

    val values = values.toMutableList()

    // item id -> adapter position
    val positionMap = SparseIntArray(values.size)
    /**
     * Keyed by adapter position, not item id. Deselecting deletes the key, so every stored value
     * is true.
     */
    val selectedStates = SparseBooleanArray()

    init {
        rebuildPositionMap()
    }

    /**
     * Removes the items represented by [ids]
     */
    open fun removeByIds(ids: Collection<Int>) {
        if (ids.isEmpty()) return
        // The ids are turned into adapter positions, and unknown ids (-1) are dropped. Sorting in
        // descending order means removing one item never shifts the index of a later removal.
        val positions = ids.map { getPositionForId(it) }.filter { it != -1 }.sortedDescending()
        for (i in positions) {
            // Subtracts 1 to turn an adapter position into a list index when a header is present.
            values.removeAt(if (hasHeader) i - 1 else i)
        }
        // Must clear first, because rebuildPositionMap only adds entries and stale ids would
        // otherwise remain.
        positionMap.clear()
        rebuildPositionMap()
        notifyDataSetChanged()
    }

    open fun addItems(models: List<M>) {
        clearItems()
        // clearItems has already emptied the list, so an empty input still notifies and shows an
        // empty adapter.
        if (models.isEmpty()) return notifyDataSetChanged()
        values.addAll(models)
        positionMap.clear()
        rebuildPositionMap()
        notifyDataSetChanged()
    }

    override val selectedCount get() = selectedStates.size()

    override val selectedIds get() = ArrayList<Int>(selectedCount).apply {
        // Each selected position is turned back into its item's id through getItem, in ascending
        // position order.
        for (i in selectedKeys) this.add(getItem(i).id)
    }

    override val selectedItems: List<M> get() {
        return selectedKeys.map { getItem(it) }
    }

    override fun getItemCount(): Int {
        return if (hasHeader) values.size + 1 else values.size
    }

    open fun getPositionForId(id: Int): Int {
        // Returns -1 when the id is not in positionMap.
        return positionMap[id, -1]
    }

    open fun getItem(position: Int): M {
        return values[if (hasHeader) position - 1 else position]
    }

    open val selectedKeys: ArrayList<Int> get() = ArrayList<Int>(selectedStates.size()).apply {
        // The keys of selectedStates are adapter positions, and they are returned sorted in
        // ascending order.
        selectedStates.forEach { key, _ -> this.add(key) }
        sort()
    }

    open fun getItemById(id: Int): M? {
        val position = getPositionForId(id)
        return if (position == -1) null else getItem(position)
    }

    open fun clearSelection() {
        selectedStates.clear()
        notifyDataSetChanged()
    }

    fun rebuildPositionMap() {
        // Example: hasHeader with 3 values gives count 4, so positions 1..3 map the ids of
        // values[0..2].
        val count = itemCount
        val start = if (hasHeader) 1 else 0
        for (position in start until count) {
            positionMap.put(values[position - start].id, position)
        }
    }

    open fun selectAll() {
        val count = itemCount
        val start = if (hasHeader) 1 else 0
        for (position in start until count) {
            selectedStates.put(position, true)
        }
        // Notifies starting at the first item row, with a length equal to the total selection
        // count.
        notifyItemRangeChanged(start, selectedStates.size())
    }

    open fun clearItems() {
        values.clear()
        positionMap.clear()
        selectedStates.clear()
    }

    open fun toggleSelection(position: Int): Boolean {
        if (selectedStates[position])
            selectedStates.delete(position)
        else
            selectedStates.put(position, true)
        // Returns true when this toggle cleared the last selection, and then refreshes every row.
        // Otherwise only the toggled row is refreshed and it returns false.
        return if (selectedStates.size() == 0) {
            clearSelection()
            true
        } else {
            notifyItemChanged(position)
            false
        }
    }
}
