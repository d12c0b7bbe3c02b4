package com.daltano.watercat.fragment

/**
 * Extends Refreshable2. Implementers reload their content whenever refresh is called.
 */
interface Refreshable: Refreshable2 {
    override fun refresh()
}
