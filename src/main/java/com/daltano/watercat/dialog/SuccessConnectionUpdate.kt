/*
 * Applies a successful connection to the new-task dialog. It stores the task and its file path in
 * the builder, marks the connect button connected and locks the URL field. It hides the progress
 * bars and fills in the URL, size, resumability, name and extension, then asks the dialog to
 * refresh its file info.
 */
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
    // Resumable state is cleared for tasks that are not enabled; the same flag is shown below as
    // yes or no.
    if (!task.enabled) {
      listener.dialog.clearResumableState()
    }
    listener.dialog.setConnectState(listener.button, state = true)
    listener.button.isEnabled = true
    listener.view.findViewById<TextInputLayout>(R.id.til_url).isEnabled = false
    listener.view.findViewById<MaterialProgressBar>(R.id.progressFileSize).visibility = View.INVISIBLE
    listener.view.findViewById<MaterialProgressBar>(
      R.id.progressResumable).visibility = View.INVISIBLE
    listener.view.findViewById<TextInputLayout>(R.id.til_url).editText?.setText(task.url)
    // A size of zero or less shows the unknown string, not a formatted size.
    listener.view.findViewById<TextView>(R.id.tvFileSize).text =
      if (task.size > 0) Formatter.formatFileSize(
      listener.activity, task.size) else listener.dialog.getString(
      R.string.unknown)
    listener.view.findViewById<TextView>(R.id.tvResumable).text =
      FormatUtils.toYesNo(listener.activity, task.enabled)
    listener.view.findViewById<TextInputLayout>(R.id.til_name).editText?.setText(task.name)
    listener.view.findViewById<TextView>(R.id.tvExtension).text = "." + task.getExtensionSuffix()
    listener.dialog.updateFileInfo()
  }
}
