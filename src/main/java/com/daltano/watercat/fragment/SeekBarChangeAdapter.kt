/*
 * Adapts a progress callback to SeekBar's listener, forwarding every progress change, whether from
 * the user or from code; touch tracking is ignored.
 */
package com.daltano.watercat.fragment

import android.widget.SeekBar

class SeekBarChangeAdapter(initialProgress: Int, private val callback: (Int) -> Unit) : SeekBar.OnSeekBarChangeListener {

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        callback.invoke(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
