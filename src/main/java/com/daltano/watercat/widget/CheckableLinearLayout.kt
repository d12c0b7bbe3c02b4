package com.daltano.watercat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Checkable
import android.widget.LinearLayout

/**
 * Custom [LinearLayout] that implements checked mode
 */
class CheckableLinearLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), Checkable {

    companion object {
        /**
         * Merged in while checked, so selectors using state_checked match.
         */
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)

        /**
         * Merges a supplemental state set into a base state set.
         *
         * @param baseState the base state set
         * @param additionalState the supplemental state set
         * @return the base state set with the supplemental states merged in
         */
        fun mergeStates(baseState: IntArray, additionalState: IntArray): IntArray =
            mergeDrawableStates(baseState, additionalState)
    }

    var onCheckedChangeListener: OnCheckedChangeListener? = null
    private var checkedState = false

    override fun isChecked(): Boolean = checkedState

    /**
     * Changes the current state of the view to checked state, updates the drawable state
     * and notifies the checked state change listener
     */
    override fun setChecked(checked: Boolean) {
        // Setting the current value again does nothing, so the listener fires only on a real
        // change.
        if (this.checkedState != checked) {
            this.checkedState = checked
            // This rebuilds the drawable state through onCreateDrawableState.
            refreshDrawableState()

            // Runs after state and drawables are updated, so the listener sees the new state.
            onCheckedChangeListener?.onCheckedChanged(this, this.checkedState)
        }
    }

    /**
     * Updates the current state to the opposite, updates the drawable state
     * and notifies the checked state change listener
     */
    override fun toggle() {
        isChecked = !isChecked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Add 1 extra space to add an extra provide state
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (isChecked) {
            // The merge writes into drawableState in place, so its return value is not needed.
            mergeStates(drawableState, CHECKED_STATE_SET)
        }
        return drawableState
    }
}
