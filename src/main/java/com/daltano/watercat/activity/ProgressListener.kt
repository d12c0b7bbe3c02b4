/*
 * Turns a SeekBar listener into a single lambda that gets every progress change, from the user or
 * from code; touch start and stop are ignored.
 */
package com.daltano.watercat.activity

import android.widget.SeekBar

class ProgressListener(
  @Suppress("UNUSED_PARAMETER") value: Int,
  private val onProgress: (progress: Int) -> Unit
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = onProgress(progress)

  override fun onStartTrackingTouch(seekBar: SeekBar) { /* no-op */ }

  override fun onStopTrackingTouch(seekBar: SeekBar) { /* no-op */ }
}
