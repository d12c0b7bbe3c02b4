package com.daltano.watercat.widget

import android.view.View

/**
 * Interface definition for a callback to be invoked when the checked state
 * of a [CheckableLinearLayout] has changed.
 */
interface OnCheckedChangeListener {

    /**
     * Called when the checked state of a checkable view has changed.
     *
     * @param checkableView The checkable with changed checked state
     * @param isChecked  The new checked state of checkableView
     */
    fun onCheckedChanged(checkableView: View, isChecked: Boolean)
}
