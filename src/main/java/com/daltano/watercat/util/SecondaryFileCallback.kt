package com.daltano.watercat.util

import android.content.Context
import androidx.documentfile.provider.DocumentFile

/**
 * Opens the found document, passing mimeType along to openFile.
 */
class SecondaryFileCallback(
    private val context: Context,
    private val mimeType: String
) : DocumentFileUtils.FileCallback {

    override fun onFile(file: DocumentFile) {
        DocumentFileUtils.openFile(context, file, mimeType)
    }
}
