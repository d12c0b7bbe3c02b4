/*
 * Switches the new task's directory when the private-box checkbox changes. It shows the chosen
 * path in the dialog and saves the choice as the privateBoxTask preference.
 */
package com.daltano.watercat.dialog

import android.graphics.Typeface
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import com.daltano.watercat.R
import com.daltano.watercat.preferences.StoragePaths

class PrivateBoxCheckListener(
  private val box: CheckBox,
  private val dialog: NewTaskDialog,
  typeface: Typeface,
  private val view: View
): CompoundButton.OnCheckedChangeListener {
  override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
    // Checked picks the private-box directory, unchecked the save directory; either falls back to
    // a StoragePaths default when its setting is null.
    dialog.builder.dirPath = if (isChecked) dialog.settings.privateBoxDir ?: StoragePaths.defaultPrivateBoxDir(box.context!!) else dialog.settings.saveDir ?: StoragePaths.defaultSaveDir()
    view.findViewById<TextView>(R.id.tvDirPath).text = dialog.builder.dirPath
    dialog.preferences!!.edit().putBoolean("privateBoxTask", isChecked).apply()
  }
}
