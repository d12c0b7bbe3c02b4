/*
 * Resets the new-task dialog after a failed connection and then reports the failure in a modal
 * MaterialDialog. It clears the connect state and re-enables the connect button and the URL field.
 * It hides both progress bars, shows a dash for file size and resumability, and disables the
 * dialog's positive button. The code passed in decides which buttons the error dialog shows.
 */
package com.daltano.watercat.dialog

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.watercat.R
import com.google.android.material.textfield.TextInputLayout
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class FailedConnectionUpdate(
  val listener: ConnectListener,
  val message: String?,
  val code: Int,
  val url: String
) {
  fun run() {
    listener.dialog.setConnectState(listener.button, false)
    listener.button.isEnabled = true
    listener.view.findViewById<MaterialProgressBar>(R.id.progressFileSize).visibility = View.INVISIBLE
    listener.view.findViewById<MaterialProgressBar>(
      R.id.progressResumable).visibility = View.INVISIBLE
    listener.view.findViewById<TextView>(R.id.tvFileSize).text = "—"
    listener.view.findViewById<TextView>(R.id.tvResumable).text = "—"
    listener.view.findViewById<TextInputLayout>(R.id.til_url).isEnabled = true
    listener.dialog.positiveButton?.isEnabled = false
    MaterialDialog(listener.activity).show {
      // A fixed message is shown when none was supplied.
      message(text = this@FailedConnectionUpdate.message ?: "Cannot fetch file info")
      cancelable(false)
      // With code 1 the button label is copy URL, otherwise close; either way, clicks go to
      // CopyUrlAction, which acts only for code 1.
      positiveButton(
          text = listener.dialog.getString(
      if (code == 1)
        R.string.copy_url
      else
        R.string.close
    ), click = CopyUrlAction(this@FailedConnectionUpdate))
      // Only code 1 adds a cancel button.
      if (code == 1) {
        negativeButton(text = listener.dialog.getString(android.R.string.cancel))
      }
    }
  }
}
