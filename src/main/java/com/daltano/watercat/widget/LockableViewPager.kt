/*
 * A ViewPager whose touch swiping can be switched off with allowSwipe. Both touch hooks check the
 * flag on every event.
 */
package com.daltano.watercat.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * Custom [ViewPager] that can be configured to block or allow swiping.
 */
class LockableViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    var allowSwipe = true

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (allowSwipe) super.onTouchEvent(ev) else false
    }

    /**
     * Returning false stops the pager from taking touches away from its pages, so they still
     * receive them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (allowSwipe) super.onInterceptTouchEvent(ev) else false
    }
}
