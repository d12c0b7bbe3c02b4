/*
 * Turns a seek bar step into the speed-limit label: 0 reads unlimited, 20 reads 1048576 bytes/s,
 * and any other step n reads n × 51200 bytes/s, so 3 gives 153600.
 */
package com.daltano.watercat.dialog

import android.content.Context
import android.widget.TextView
import com.daltano.watercat.R
import com.daltano.watercat.util.FormatUtils

class SpeedLabelUpdater(
    private val textCurrentValue: TextView,
    private val context: Context
) : (Int) -> Unit {

  override fun invoke(progress: Int) {
    when (progress) {
      0 -> textCurrentValue.setText(R.string.unlimited)
      20 -> textCurrentValue.text = FormatUtils.formatSpeed(context, 1048576)
      else -> textCurrentValue.text = FormatUtils.formatSpeed(
          context,
          progress * 1024 * 50L
      )
    }
  }
}
