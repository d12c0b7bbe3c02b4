package com.daltano.watercat.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/**
 * Opens a downloaded file by its path: the lookup runs in the background scope, the viewer is
 * started from the UI scope.
 */
object FileOpener {

    fun openFile(context: Context, backgroundScope: CoroutineScope, uiScope: CoroutineScope, path: String, mimeType: String?) =
        FileUtilsContainer.processFile(context, backgroundScope, uiScope, path, mimeType)
}

object FileUtilsContainer {

    fun processFile(context: Context, defaultScope: CoroutineScope, ioScope: CoroutineScope, filePath: String, fileMimeType: String?) {
        DocumentFileUtils.openFile(context, ioScope, defaultScope, filePath, fileMimeType)
    }
}
