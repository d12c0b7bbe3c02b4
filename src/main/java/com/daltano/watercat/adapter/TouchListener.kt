package com.daltano.watercat.adapter

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * [RecyclerView.OnItemTouchListener] with no-op defaults for touch handling and disallow-intercept requests.
 */
interface TouchListener : RecyclerView.OnItemTouchListener {

  /**
   * onInterceptTouchEvent has no default, so implementers must still provide it.
   */
  override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
  }

  override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
  }
}
