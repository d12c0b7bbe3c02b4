/*
 * Handles a choice from a dialog list by opening the intent with the chosen MIME type, or shows a
 * toast when no app can handle it.
 */
package com.daltano.watercat.util

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.daltano.watercat.R

class OpenWithChooserAction(
    private val intent: Intent,
    private val context: Context
) : (MaterialDialog, Int, String) -> Unit {

    override fun invoke(dialog: MaterialDialog, index: Int, text: String) {
        dialog.dismiss()
        // The dialog index maps to this array by position, so list items must follow this order;
        // an index past 4 throws.
        val types = arrayOf("image/*", "audio/*", "video/*", "application/zip", "text/*")
        if (intent.setType(types[index]).resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            Toast.makeText(context, R.string.no_app_to_open_file, Toast.LENGTH_SHORT).show()
        }
    }

}
