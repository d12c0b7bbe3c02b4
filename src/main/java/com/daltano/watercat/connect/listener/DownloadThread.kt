/*
 * Runs once per task on its own thread. It asks for the range starting at byte 0, so the reply
 * shows whether the server can resume. Any failure becomes a message, and an interrupt discards
 * all results. Results go to both the in-memory task and the Realm copy with the same id, and then
 * to exactly one callback.
 */
package com.daltano.watercat.connect.listener

import android.content.Context
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util2.contentDisposition
import com.daltano.watercat.util2.contentLength
import com.daltano.watercat.util2.contentType
import io.realm.Realm
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Connects to the task's URL and learns its size, type, whether it can be resumed and, for a task
 * still carrying the placeholder name, its file name. The stored task (when there is one) is
 * updated before the callback is told.
 */
class DownloadThread(
    private val context: Context,
    private val task: DownloadTask,
    private val callback: Callback
) : Thread(), KoinComponent {

    interface Callback {
        fun onTaskRemoved(id: Int)
        fun onTaskUpdated(realm: Realm, task: DownloadTask)
        fun onTaskFailed(realm: Realm, task: DownloadTask, code: Int, message: String?)
    }

    private var skipNaming = false

    fun setSkipNaming(skipNaming: Boolean) {
        this.skipNaming = skipNaming
    }

    override fun run() {
        var message: String? = null
        try {
            val request = Request.Builder().url(task.url)
                .apply { task.pathInfo?.let { header("User-Agent", it) } }
                .header("Range", "bytes=0-")
                .build()
            get<OkHttpClient>().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // The message is the status code and reason, for example "404 Not Found".
                    message = "${response.code()} ${response.message()}"
                    return@use
                }
                val contentType = response.contentType
                task.contentType = contentType
                // Parameters are stripped, so "text/html; charset=utf-8" becomes "text/html".
                task.mimeType = contentType?.substringBefore(';')?.trim()
                // The task can be resumed when the server answered with a partial response (206)
                // or declared byte ranges.
                task.enabled = response.code() == 206 || response.header("Accept-Ranges") == "bytes"
                // The size is the total after the slash, so "bytes 0-999/5000" gives 5000. Without
                // that header, the Content-Length is used.
                task.size = response.header("Content-Range")?.substringAfterLast('/')?.toLongOrNull()
                    ?: response.contentLength
                if (!skipNaming && (task.name == null || task.name!!.contains("server-name"))) {
                    // Handles both filename="a.pdf" and filename*=UTF-8''a.pdf. Without that
                    // header, the name is taken from the final URL after redirects.
                    val fileName = response.contentDisposition
                        ?.let { Regex("filename\\*?=(?:UTF-8'')?\"?([^\";]+)").find(it)?.groupValues?.get(1) }
                        ?: DocumentFileUtils.getFileNameFromUrl(response.request().url().toString())
                    // The name is stored without its last extension, so "report.tar.gz" becomes
                    // "report.tar"; a blank result keeps the old name.
                    if (fileName.isNotBlank()) task.name = fileName.substringBeforeLast('.')
                }
                task.category = categoryOf(task.mimeType, task.getFileExtension().lowercase())
            }
        } catch (e: IOException) {
            message = e.message ?: e.toString()
        } catch (e: IllegalArgumentException) {
            // Thrown, for example, by OkHttp when the URL cannot be parsed.
            message = e.message
        }
        // An interrupted thread reports the task as removed and writes nothing to the store.
        if (isInterrupted) {
            callback.onTaskRemoved(task.id)
            return
        }
        val failed = message != null
        if (failed) {
            // A failure sets flags to 9 and keeps the error text in cookies, and the same is done
            // to the stored copy below.
            task.flags = 9
            task.cookies = message
        }
        // Only a task already in Realm is updated. The callback gets the managed copy when there
        // is one, else the in-memory task, while the Realm is still open.
        Realm.getDefaultInstance().use { realm ->
            val stored = realm.where(DownloadTask::class.java).equalTo("id", task.id).findFirst()
            if (stored != null) {
                realm.beginTransaction()
                if (failed) {
                    stored.flags = 9
                    stored.cookies = message
                } else {
                    stored.contentType = task.contentType
                    stored.mimeType = task.mimeType
                    stored.enabled = task.enabled
                    stored.size = task.size
                    stored.name = task.name
                    stored.category = task.category
                }
                realm.commitTransaction()
            }
            if (failed) callback.onTaskFailed(realm, stored ?: task, 1, message)
            else callback.onTaskUpdated(realm, stored ?: task)
        }
    }

    /**
     * The checks run in order and the first match wins. For example, "video/mp4" with extension
     * "zip" gives 3, and a "pdf" extension with an "image/" type gives 6. Anything unmatched gives
     * 1.
     */
    private fun categoryOf(mimeType: String?, extension: String): Int = when {
        mimeType?.startsWith("audio/") == true -> 2
        mimeType?.startsWith("video/") == true -> 3
        extension in arrayOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz") -> 4
        extension == "apk" -> 5
        mimeType?.startsWith("text/") == true || extension in arrayOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "epub") -> 6
        mimeType?.startsWith("image/") == true -> 7
        extension in arrayOf("iso", "img") -> 8
        else -> 1
    }
}
