package com.daltano.watercat.fragment

/**
 * Extends Labelled. Implementers reload their content whenever refresh is called.
 */
interface Refreshable: Labelled {
    fun refresh()
}
