package com.daltano.watercat.fragment

import android.widget.TextView
import kotlin.jvm.internal.Ref

internal fun TaskDetailFragment.fillTableRows(
    valueHolder: Ref.ObjectRef<String>,
    values: java.util.ArrayList<String>
) {
    downloadedView?.text = valueHolder.element

    // The value cell of every table row is the TextView with id 1
    values.forEachIndexed { index, s ->
        with(tableRows[index]) {
            findViewById<TextView>(1).text = s
        }
    }
}
