package com.daltano.watercat.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

/**
 * Shrinks the FAB as a Snackbar slides in, instead of moving it up.
 */
class FABBehavior(context: Context, attrs: AttributeSet) : CoordinatorLayout.Behavior<FloatingActionButton>(context, attrs) {

  override fun layoutDependsOn(parent: CoordinatorLayout, child: FloatingActionButton, dependency: View): Boolean {
    // We are watching for changes to a SnackbarLayout
    return dependency is Snackbar.SnackbarLayout
  }

  override fun onDependentViewChanged(parent: CoordinatorLayout, child: FloatingActionButton, dependency: View): Boolean {
    // Calculate the progress, scaling based on Snackbar height
    val progress = -calculateFabOffset(parent, child) / dependency.height
    val scale = 1 - progress

    // Now set the scale on the child (FAB)
    child.scaleX = scale
    child.scaleY = scale

    // Return false so that we don't change the FAB's translationY
    return false
  }

  /**
   * Returns the most negative (translationY - height) among overlapping Snackbars, or 0 when none
   * overlap. A fully shown 100px Snackbar gives -100.
   */
  private fun calculateFabOffset(layout: CoordinatorLayout, button: FloatingActionButton): Float {
    val dependencies = layout.getDependencies(button)
    val count = dependencies.size

    var minOffset = 0f

    for (i in 0 until count) {
      val dependency = dependencies[i]
      if (dependency is Snackbar.SnackbarLayout && layout.doViewsOverlap(button, dependency)) {
        val height = dependency.height
        val offset = dependency.translationY - height
        minOffset = Math.min(minOffset, offset)
      }
    }
    return minOffset
  }
}
