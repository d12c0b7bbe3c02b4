/*
 * Looks up a document by path and passes it to the callback inside the given scope; a storage
 * permission denial is shown as a toast instead.
 */
package com.daltano.watercat.util

import android.content.Context
import android.widget.Toast
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OpenDocumentCoroutine(
    private val context: Context,
    private val path: String,
    private val scope: CoroutineScope,
    private val callback: DocumentFileUtils.FileCallback
) {
    fun run() {
        try {
            // The lookup runs at once on the caller's thread, and a null result launches nothing.
            DocumentFileUtils.findFileByPath(context, path)?.let {
                scope.launch { callback.onFile(it) }
            }
        } catch (e: StoragePermissionDenialException) {
            scope.launch { Toast.makeText(context, e.message, Toast.LENGTH_SHORT).show() }
        }
    }
}
