/*
 * Forwards every progress change of a seek bar, whether from the user or from code, to one
 * listener; touch start and stop do nothing.
 */
package com.daltano.watercat.dialog

import android.widget.SeekBar

// the first argument is not used
class SeekBarChangeAdapter(
    internalState: Int,
    private val listener: (Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    listener(progress)
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {

  }

  override fun onStopTrackingTouch(seekBar: SeekBar) {

  }
}
