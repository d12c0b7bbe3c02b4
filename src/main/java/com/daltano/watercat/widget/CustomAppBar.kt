/*
 * Places two toolbars side by side in one row and resizes the second to match the layout mode. The
 * first toolbar takes weight 1 of the row. setState gives the second toolbar zero base width and
 * weight ContainersLayout.DETAILS_WEIGHT in either two-column mode, so the row splits by those
 * weights. In any other mode it wraps its content and has no weight.
 */
package com.daltano.watercat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.daltano.watercat.R
import com.daltano.watercat.preferences.LayoutMode

/**
 * Tablet app bar: the general toolbar (title, drawer toggle) and the section's own toolbar, whose
 * width follows the columns of [ContainersLayout].
 */
class CustomAppBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val toolbarGeneral = Toolbar(context)

    val toolbarSpecific = Toolbar(context).apply { inflateMenu(R.menu.menu_main) }

    init {
        orientation = HORIZONTAL
        addView(toolbarGeneral, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(toolbarSpecific, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setState(state: LayoutMode) {
        val twoColumns = state == LayoutMode.TWO_COLUMNS_EMPTY || state == LayoutMode.TWO_COLUMNS_WITH_DETAILS
        // Assigning new LayoutParams also requests a new layout pass. With weight w, the second
        // toolbar gets w/(1+w) of the row's width.
        toolbarSpecific.layoutParams = LayoutParams(if (twoColumns) 0 else LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, if (twoColumns) ContainersLayout.DETAILS_WEIGHT else 0f)
    }
}
