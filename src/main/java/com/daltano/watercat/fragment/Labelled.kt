/*
 * Contract for types that accept a string label through setLabel.
 */
package com.daltano.watercat.fragment

interface Labelled {

    companion object

    fun setLabel(label: String)

}
