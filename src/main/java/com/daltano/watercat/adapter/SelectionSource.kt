package com.daltano.watercat.adapter

import com.daltano.watercat.item.ListItem

/**
 * Read-only view of the current selection, whatever adapter holds it.
 */
interface SelectionSource<M : ListItem> {

    fun getSelectedCount(): Int

    /**
     * Ids follow list order, because selected positions are sorted first.
     */
    fun getSelectedIds(): ArrayList<Int>

    fun getSelectedItems(): List<M>
}
