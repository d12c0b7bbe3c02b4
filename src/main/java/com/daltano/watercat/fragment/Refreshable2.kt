package com.daltano.watercat.fragment

/**
 * Single-method contract: refresh takes no arguments and returns nothing.
 */
interface Refreshable2 {
    fun refresh()

    /** Rebinds the native ad row once ads have loaded. */
    fun insertAds() = refresh()
}
