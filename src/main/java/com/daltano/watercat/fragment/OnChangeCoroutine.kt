/*
 * Reads the DownloadTask matching taskId from the default Realm and measures its temporary
 * download with a suspending call. Only the formatted text goes to coroutines on defaultScope that
 * write downloadedView. A missing storage permission and any other exception each show a fixed
 * message; a missing task or context leaves the view unchanged.
 */
package com.daltano.watercat.fragment

import android.text.format.Formatter
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.model.DownloadTask
import io.realm.Realm
import io.realm.kotlin.where
import kotlinx.coroutines.launch

/** Looks up the task by id and shows its measured file size, or the reason it could not be read. */
internal suspend fun TaskDetailFragment.onChangeCoroutine() {
    // use closes the Realm when the block ends, even on exception.
    Realm.getDefaultInstance().use { realm ->
        realm.where<DownloadTask>()
                .equalTo("id", taskId)
                .findFirst()?.let {
                    try {
                        context?.let { context ->
                            val downloadedText = Formatter.formatFileSize(context, it.suspendGetDownloadedTemp(context))
                            defaultScope.launch {
                                downloadedView?.text = downloadedText
                            }
                        }
                    } catch (e: StoragePermissionDenialException) {
                        // This catch comes before the general one so the permission case keeps its
                        // own message.
                        defaultScope.launch {
                            downloadedView?.text = "Missing storage permission"
                        }
                    } catch (e: Exception) {
                        defaultScope.launch {
                            downloadedView?.text = "File not found"
                        }
                    }
                }
    }
}
