/*
 * Caps the card's measured size. The constructor reads optional width and height bounds, in
 * pixels, from the BoundedView styleable. On each measure pass, the parent's width or height spec
 * shrinks to its bound when the bound is positive and smaller, keeping the spec's mode, before the
 * card measures itself.
 */
package com.daltano.watercat.widget

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView
import com.daltano.watercat.R

/**
 * Define [maxWidth] and [maxHeight] of [BoundedCardView]. These attributes can be used only within [BoundedCardView]
 */
class BoundedCardView(context: Context, attrs: AttributeSet) : CardView(context, attrs) {

    /**
     * Both bounds are in pixels and default to 0 when the attribute is missing, which onMeasure
     * treats as no bound.
     */
    private val maxWidth: Int
    private val maxHeight: Int

    init {
        context.obtainStyledAttributes(attrs, R.styleable.BoundedView).run {
            // index 1 holds the width bound, index 0 the height bound
            maxWidth = getDimensionPixelSize(1, 0)
            maxHeight = getDimensionPixelSize(0, 0)
            recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val newMeasuredWidth: Int
        val newMeasuredHeight: Int
        var width = MeasureSpec.getSize(widthMeasureSpec)
        // Example: a spec size of 800 and a maxWidth of 600 give a spec of 600 in the same mode. A
        // maxWidth of 900, or a spec size of 0, leaves the spec untouched.
        if (maxWidth in 1..(width - 1)) {
            width = maxWidth
            val mode = MeasureSpec.getMode(widthMeasureSpec)
            newMeasuredWidth = MeasureSpec.makeMeasureSpec(width, mode)
        } else {
            newMeasuredWidth = widthMeasureSpec
        }

        var height = MeasureSpec.getSize(heightMeasureSpec)
        if (maxHeight in 1..(height - 1)) {
            height = maxHeight
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            newMeasuredHeight = MeasureSpec.makeMeasureSpec(height, mode)
        } else {
            newMeasuredHeight = heightMeasureSpec
        }

        super.onMeasure(newMeasuredWidth, newMeasuredHeight)
    }
}
