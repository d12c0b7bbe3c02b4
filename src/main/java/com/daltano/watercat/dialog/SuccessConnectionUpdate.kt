package com.daltano.watercat.dialog

import android.text.format.Formatter
import android.view.View
import android.widget.TextView
import com.daltano.watercat.R
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.FormatUtils
import com.google.android.material.textfield.TextInputLayout
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class SuccessConnectionUpdate(val listener: ConnectListener, val task: DownloadTask) {
  fun run() {
    listener.dialog.builder.setTask(task)
    listener.dialog.builder.setTaskPath(task.getFilePath())
    // Without the enabled flag, the dialog's resumable state is cleared before the connected state
    // is shown.
    if (!task.isEnabledFlag()) {
      listener.dialog.clearResumableState()
    }
    listener.dialog.setConnectState(listener.button, state = true)
    listener.button.isEnabled = true
    // The URL field is locked once connected. FailedConnectionUpdate enables it again.
    listener.view.findViewById<TextInputLayout>(R.id.til_url).isEnabled = false
    listener.view.findViewById<MaterialProgressBar>(R.id.progressFileSize).visibility = View.INVISIBLE
    listener.view.findViewById<MaterialProgressBar>(
      R.id.progressResumable).visibility = View.INVISIBLE
    listener.view.findViewById<TextInputLayout>(R.id.til_url).editText?.setText(task.getUrlValue())
    // A positive size is formatted by the platform. Zero or a negative size shows as unknown.
    listener.view.findViewById<TextView>(R.id.tvFileSize).text =
      if (task.getSizeValue() > 0) Formatter.formatFileSize(
      listener.activity, task.getSizeValue()) else listener.dialog.getString(
      R.string.unknown)
    listener.view.findViewById<TextView>(R.id.tvResumable).text =
      FormatUtils.toYesNo(listener.activity, task.isEnabledFlag())
    listener.view.findViewById<TextInputLayout>(R.id.til_name).editText?.setText(task.getName())
    listener.view.findViewById<TextView>(R.id.tvExtension).text = "." + task.getExtensionSuffix()
    // Runs last so it sees the name and extension written above.
    listener.dialog.updateFileInfo()
  }
}
