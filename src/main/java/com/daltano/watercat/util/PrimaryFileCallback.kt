package com.daltano.watercat.util

import android.content.Context
import androidx.documentfile.provider.DocumentFile

/**
 * Opens the found document, passing path along to openFile.
 */
class PrimaryFileCallback(
    private val context: Context,
    private val path: String
) : FileUtils.FileCallback {

    override fun onFile(file: DocumentFile) {
        FileUtils.openFile(context, file, path)
    }
}
