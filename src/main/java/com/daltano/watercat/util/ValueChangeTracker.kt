package com.daltano.watercat.util

import java.util.ArrayList

/**
 * Simple value tracker
 */
class ValueChangeTracker<V>(

    private val listener: Listener<V>,

    // 0 notifies when the two latest values are different instances, anything else when they are the same one
    private val mode: Int = 0

) {

    // values[0] : old, values[1] : new
    private val values: ArrayList<V> = ArrayList(2)

    interface Listener<V> {

        fun onValueChanged(old: V, new: V)

    }

    companion object

    /**
     * Throws until two values have been pushed.
     */
    fun getLatest() = values[1]

    private val shouldNotify get() =
        if (mode == 0) values[0] !== values[1] else values[0] === values[1]

    /**
     * The first push never notifies. The second push compares against the first, and after that
     * each push moves the previous new value into old.
     */
    fun push(value: V) {
        when {
            values.size < 2 -> {
                values.add(value)
                if (values.size == 2 && shouldNotify)
                    listener.onValueChanged(values[0], values[1])
            }
            else -> {
                values[0] = values[1]
                values[1] = value
                if (shouldNotify)
                    listener.onValueChanged(values[0], values[1])
            }
        }
    }

}
