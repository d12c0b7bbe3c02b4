package com.daltano.watercat.util

import android.content.Context
import androidx.documentfile.provider.DocumentFile

/**
 * Opens the found document, passing path along to openFile.
 */
class PrimaryFileCallback(
    private val context: Context,
    private val path: String?
) : DocumentFileUtils.FileCallback {

    override fun onFile(file: DocumentFile) {
        DocumentFileUtils.openFile(context, file, path)
    }
}
