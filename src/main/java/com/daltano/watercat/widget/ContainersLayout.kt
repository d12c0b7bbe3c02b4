/*
 * Shows the master and details frames side by side in a horizontal row; assigning state hides one
 * frame in either single-column mode and gives both frames zero width with weights. The setter
 * finds the frames by id, so both must already be children when it runs.
 */
package com.daltano.watercat.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.daltano.watercat.R
import com.daltano.watercat.preferences.LayoutMode

/**
 * Tablet content: the master column and the details column, shown as [state] says.
 */
class ContainersLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var state = LayoutMode.TWO_COLUMNS_EMPTY
        set(value) {
            field = value
            val master = findViewById<View>(R.id.activity_main__frame_master)
            val details = findViewById<View>(R.id.activity_main__frame_details)
            master.visibility = if (value == LayoutMode.SINGLE_COLUMN_DETAILS) View.GONE else View.VISIBLE
            details.visibility = if (value == LayoutMode.SINGLE_COLUMN_MASTER) View.GONE else View.VISIBLE
            // Zero width with weights 1 and DETAILS_WEIGHT splits the row 1 : 1.5, so with both
            // frames visible master gets 40% and details 60%; a frame set to GONE leaves the whole
            // row to the other.
            master.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
            details.layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, DETAILS_WEIGHT)
        }

    init {
        orientation = HORIZONTAL
    }

    companion object {
        const val DETAILS_WEIGHT = 1.5f
    }
}
