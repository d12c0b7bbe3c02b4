package com.daltano.watercat.fragment

/**
 * A master list that refreshes its ad row and highlights the row whose details are shown.
 */
interface MasterDetailListener : Refreshable {

    fun onPositionSelected(`object`: Any?)
}
