package com.daltano.watercat.fragment

import kotlin.jvm.internal.Ref

/** Stores [value] and fills [values] with one copy of it per table row. */
class RowValueSetter(private val valueHolder: Ref.ObjectRef<String>, private val values: ArrayList<String>, private val fragment: TaskDetailFragment) : (String) -> Unit {

    override operator fun invoke(value: String) {
        valueHolder.element = value
        // Clearing first keeps repeated calls from growing the list; with 3 rows, the list becomes
        // [v, v, v].
        values.clear()
        values.addAll((0 until fragment.tableRows.size).map { valueHolder.element })
    }
}
