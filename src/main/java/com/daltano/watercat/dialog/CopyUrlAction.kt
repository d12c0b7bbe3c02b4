/*
 * Click handler for the failure dialog's positive button. When the code is 1 and the URL is not
 * empty, it copies the URL to the clipboard, shows a toast and clicks the new-task dialog's
 * positive button.
 */
package com.daltano.watercat.dialog

import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.watercat.util.AppUtils

class CopyUrlAction(private val update: FailedConnectionUpdate): (MaterialDialog) -> Unit {
  override fun invoke(it: MaterialDialog) {
    if (update.code == 1 && update.url.isNotEmpty()) {
      AppUtils.copyToClipboard(update.listener.activity, update.url, "URL")
      Toast.makeText(update.listener.activity, "URL copied", Toast.LENGTH_SHORT).show()
      update.listener.dialog.positiveButton?.performClick()
    }
  }
}
