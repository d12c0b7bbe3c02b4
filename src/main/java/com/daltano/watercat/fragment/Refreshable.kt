package com.daltano.watercat.fragment

/**
 * Implementers reload their content whenever refresh is called.
 */
interface Refreshable {
    fun refresh()

    /** Rebinds the native ad row once ads have loaded. */
    fun insertAds() = refresh()
}
