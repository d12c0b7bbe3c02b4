package com.daltano.watercat.fragment

/**
 * Single-method contract: refresh takes no arguments and returns nothing.
 */
interface Refreshable2 {
    fun refresh()
}
