package com.daltano.watercat.adapter

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * [GestureDetector.OnGestureListener] with no-op defaults for the callbacks implementers rarely need.
 */
interface FlingGestureListener : GestureDetector.OnGestureListener {

  /**
   * onLongPress has no default here, so every implementer must still provide it.
   */
  override fun onDown(motionEvent: MotionEvent): Boolean {
    return false
  }

  override fun onShowPress(motionEvent: MotionEvent) {
  }

  override fun onSingleTapUp(motionEvent: MotionEvent): Boolean {
    return false
  }

  override fun onScroll(motionEvent: MotionEvent, motionEvent1: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
    return false
  }

  /**
   * Returning false reports the fling as not consumed, so implementers override this to handle it.
   */
  override fun onFling(motionEvent: MotionEvent, motionEvent1: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
    return false
  }
}
