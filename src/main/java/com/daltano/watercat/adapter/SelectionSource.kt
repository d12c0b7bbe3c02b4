/*
 * Read-only view of a list's current selection.
 */
package com.daltano.watercat.adapter

import com.daltano.watercat.item.ListItem

interface SelectionSource<M : ListItem> {

    val selectedCount: Int

    val selectedIds: ArrayList<Int>

    val selectedItems: List<M>
}
