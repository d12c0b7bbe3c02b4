/*
 * Measures a task's temporary files on disk and passes a formatted size for each file, plus a
 * formatted total, to the owner on its UI scope. The lookup and measuring run inside a default
 * Realm that `use` closes afterwards. A missing task does nothing.
 */
package com.daltano.watercat.fragment

import android.text.format.Formatter
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.extension.await
import com.daltano.watercat.model.DownloadTask
import io.realm.Realm
import kotlinx.coroutines.launch

internal class TaskSizeLoader(private val owner: TaskDetailFragment) {

    suspend operator fun invoke() = Realm.getDefaultInstance().use { realm ->
        realm.where(DownloadTask::class.java).equalTo("id", owner.taskId).findFirst()?.let {
            var sizeText = ""
            // parts calculation
            val parts = ArrayList<String>(owner.tableRows.size)
            // On failure the total text becomes the message and the per-file sizes are dropped, so
            // the UI shows only the error.
            val onError = { message: String ->
                sizeText = message
                parts.clear()
            }
            try {
                var totalSize = 0L
                // Without a context the loader returns early and no UI update is launched.
                val context = owner.context ?: return@use
                for (subTask in it.getTempFiles(context)) {
                    val size = subTask.length().await()
                    parts += Formatter.formatFileSize(owner.context ?: return@use, size)
                    totalSize += size
                }
                sizeText = Formatter.formatFileSize(owner.context ?: return@use, totalSize)
            } catch (e: StoragePermissionDenialException) {
                onError("Missing storage permission")
            } catch (e: Throwable) {
                onError("File not found")
            }
            // UI update
            owner.uiScope.launch {
                owner.setPartContent(parts, sizeText)
            }
        }
    }
}
