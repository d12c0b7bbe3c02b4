/*
 * Joins numbered part files (name.001, name.002, and so on) into one file in a destination folder,
 * on its own thread. The parts come either from probing the folder next to a first part file or
 * from finished download tasks stored in Realm, and in both cases a missing part stops the run
 * with a toast that lists the missing names. Otherwise the thread asks the manager's partition
 * allocator for room and copies each part in order into one output stream. Meanwhile a coroutine
 * reads the shared counters and reports progress every half second. The companion flag tells
 * callers whether a join is under way.
 */
package com.daltano.watercat.connect.listener

import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.core.report.exceptions.DownloadAllocationException
import com.daltano.watercat.callback.UiCallback
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util2.IoUtils
import com.daltano.watercat.util2.parseIntOrDefault
import com.daltano.watercat.util.DocumentFileUtils
import androidx.documentfile.provider.DocumentFile
import io.realm.Realm
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.ArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import io.realm.kotlin.oneOf

class FileJoiner : Thread {

    private var manager: QueueManager?
    private val sourceFile: DocumentFile?
    private val taskIds: Collection<Int>?
    private var deleteParts: Boolean
    /**
     * Written only by the joining thread but read by the progress coroutine; counts parts copied
     * to the end without interruption.
     */
    private var filesJoined = 0
    private var bytesJoined = 0f
    private val listener: UiCallback
    private val saveFolder: String

    /**
     * File mode: the parts are found by probing the folder next to this first part, and taskIds
     * stays null.
     */
    constructor(
        deleteParts: Boolean,
        manager: QueueManager,
        file: DocumentFile,
        folderSaveTo: String,
        listener: UiCallback
    ) {
        sourceFile = file
        this.deleteParts = deleteParts
        saveFolder = folderSaveTo
        this.listener = listener
        this.manager = manager
        taskIds = null
    }

    /**
     * Task mode: the parts come from the download tasks with these ids, and sourceFile stays null.
     */
    constructor(
        deleteParts: Boolean,
        manager: QueueManager,
        taskIds: Collection<Int>,
        folderSaveTo: String,
        listener: UiCallback
    ) {
        this.deleteParts = deleteParts
        saveFolder = folderSaveTo
        this.listener = listener
        this.manager = manager
        this.taskIds = taskIds
        sourceFile = null
    }

    override fun run() {
        FileJoiner.running = true
        if (isInterrupted) {
            FileJoiner.running = false
            listener.onCancelled()
            return
        }

        val partFiles: List<DocumentFile>
        val lastFileName: String

        if (sourceFile != null) {
            partFiles = getPartFiles(sourceFile)
            val name = sourceFile.name!!
            val dotIndex = name.lastIndexOf('.')
            // Drops only the last extension, so "movie.mkv.001" gives "movie.mkv", which also
            // becomes the output name.
            val fileNameWithoutExt = name.substring(0, dotIndex)
            lastFileName = fileNameWithoutExt
            // The highest part number in the folder tells how many parts there should be.
            val expectedFileNum = sourceFile.parentFile!!.listFiles().mapNotNull { it.name }
                .filter { it.startsWith("$fileNameWithoutExt.") }
                .maxOf { it.substringAfterLast('.').parseIntOrDefault(1) }
            // getPartFiles stops at the first gap. For example, if .001 to .003 exist and .005
            // exists, it returns 3 parts while the expected count is 5, so the loop below lists
            // movie.mkv.004 as missing.
            if (expectedFileNum > partFiles.size) {
                val saveFolder = sourceFile.parentFile!!
                val missingFileIDs = StringBuilder()
                val min = 1
                val max = expectedFileNum
                var m = min
                while (m <= max) {
                    // Pads to three digits: 7 gives ".007", 42 gives ".042", and 120 gives ".120".
                    var ext = if (m < 10) {
                        ".00$m"
                    } else if (m >= 100) {
                        ".$m"
                    } else ".0$m"

                    val innerFile: DocumentFile? = saveFolder.findFile(fileNameWithoutExt + ext)
                    if (innerFile == null || !innerFile.exists()) {
                        missingFileIDs.append("\n").append(fileNameWithoutExt + ext)
                    }
                    m++
                }
                listener.showToast("These files could not be found: $missingFileIDs")
                // This return comes before the try, so clearJoin and setJoinThread(null) do not
                // run on this path.
                FileJoiner.running = false
                return
            }
        } else {
            val realm = Realm.getDefaultInstance()
            val query = realm.where(DownloadTask::class.java)
            // Keeps only tasks with these ids, state 8 and a part, ordered by part number so the
            // bytes join in sequence.
            query.oneOf("id", taskIds!!.toTypedArray())
            query.equalTo("state", 8)
            query.isNotNull("part")
            query.sort("part.number")
            val partTasks = query.findAll()
            val existingFiles = ArrayList<DocumentFile>(partTasks.size)
            val missingFileIDs = StringBuilder()
            for (task in partTasks) {
                val file: DocumentFile? = task.getDocumentFile(manager!!.service)
                if (file != null && file.exists()) {
                    existingFiles.add(file)
                } else missingFileIDs.append("\n").append(task.getActualFileName())
            }
            // An empty result also ends the run, with a toast whose list is empty.
            if (missingFileIDs.isNotEmpty() || partTasks.isEmpty()) {
                realm.close()
                listener.showToast("These files could not be found: $missingFileIDs")
                FileJoiner.running = false
                return
            }
            // The output is named after the first part's task name plus its file extension.
            lastFileName = partTasks.first()!!.let { "${it.name}.${it.getFileExtension()}" }
            realm.close()
            partFiles = existingFiles
        }

        // This total is the denominator of every progress ratio reported below.
        val fileSize = partFiles.sumOf { it.length() }
        try {
            // Runs only when the manager has an allocator. An allocation failure ends the run
            // here, before the try, so clearJoin is not called.
            manager!!.partitionAllocator?.joinParts(fileSize, saveFolder)
        } catch (e: DownloadAllocationException) {
            listener.showToast("No space left to join the parts, or try different path.")
            FileJoiner.running = false
            return
        }
        listener.onGoalChanged(partFiles.size)

        var inputStream: InputStream? = null
        var out: OutputStream? = null
        var listenerJob: Job? = null

        try {
            val appendedFile = DocumentFileUtils.recreateFile(manager!!.service, saveFolder, lastFileName)
            if (appendedFile == null) {
                listener.showToast("Cannot create file in destination path")
                FileJoiner.running = false
                return
            }

            out = DocumentFileUtils.openFileOutputStream(manager!!.service, appendedFile)
            if (out == null) {
                listener.showToast("Cannot create file in destination path")
                FileJoiner.running = false
                return
            }

            // reports the progress periodically while the parts are being joined
            listenerJob = GlobalScope.launch {
                // Yields once before the first report, so the launch returns to the joining thread
                // promptly.
                delay(0L)
                val delayTime = 500L
                if (delayTime <= 0) {
                    listener.onProgressChanged(
                        bytesJoined / fileSize, filesJoined, partFiles.size
                    )
                    return@launch
                }
                // Runs until the job is cancelled after the copy loop or in the IOException
                // handler.
                while (true) {
                    listener.onProgressChanged(bytesJoined / fileSize, filesJoined, partFiles.size)
                    delay(delayTime)
                }
            }

            // Parts are copied 1 KB at a time, so an interrupt is noticed within one buffer.
            val buffer = ByteArray(1024)
            for (file in partFiles) {
                if (isInterrupted) {
                    listener.onCancelled()
                    break
                }
                inputStream = DocumentFileUtils.openFileInputStream(manager!!.service, file)!!

                var len = inputStream.read(buffer)
                // read returns -1 at end of stream. An interrupt also ends the copy partway
                // through the current part.
                while (!isInterrupted && len > 0) {
                    out.write(buffer, 0, len)
                    bytesJoined += len
                    len = inputStream.read(buffer)
                }
                IoUtils.closeQuietly(inputStream)

                // A part cut short by an interrupt is not counted as joined.
                if (!isInterrupted) {
                    filesJoined++
                    listener.onProgressChanged(
                        bytesJoined / fileSize, filesJoined, partFiles.size
                    )
                }
            }
            listenerJob.cancel()

            // The parts are deleted only once all of them are joined.
            if (isInterrupted || inputStream == null) {
                appendedFile.delete() // delete it
            } else {
                if (deleteParts) partFiles.forEach { it.delete() }
                listener.onJoined(filesJoined, appendedFile)
            }

        } catch (e: IOException) {
            e.printStackTrace()
            // The progress reports end before the toast takes their notification away.
            runBlocking { listenerJob?.cancelAndJoin() }
            // The reason is chosen by matching the exception text, so only a message containing
            // "No space left" gets the device-full wording.
            val errorMessage = if (e.message.orEmpty().contains("No space left"))
                "No space left on device."
            else "An error has occurred while joining parts."
            listener.showToast(errorMessage)
        } finally {
            // This runs on every exit from the try, including the early returns when the output
            // cannot be created.
            IoUtils.closeQuietly(inputStream)
            IoUtils.closeQuietly(out)
            manager!!.partitionAllocator?.clearJoin()
            manager!!.setJoinThread(null)
            FileJoiner.running = false
        }
    }

    companion object {

        /**
         * Set at the start of run and cleared on every exit path of run.
         */
        private var running = false

        fun isRunning() = running

        /**
         * Always puts the given part first. It then scans the sorted listing, and once it meets
         * the entry with the same URI, it probes .002, .003 and onward until the first name that
         * is absent. With .001, .002 and .004 present, the result is [.001, .002]. If the given
         * file is not in the listing, only it is returned.
         */
        fun getPartFiles(file001: DocumentFile): List<DocumentFile> {
            val name = file001.name!!
            val dotIndex = name.lastIndexOf('.')
            val fileNameWithoutExt = name.substring(0, dotIndex)
            val saveFolder = file001.parentFile!!

            val nearFiles = saveFolder.listFiles()
            nearFiles.sortBy { it.name }

            val partFiles = ArrayList<DocumentFile>(nearFiles.size)
            partFiles.add(file001)

            val file001Uri = file001.uri

            for (file in nearFiles) {
                if (file.uri != file001Uri) continue
                var fileNum = 2
                while (true) {
                    val ext = when {
                        fileNum < 10 -> ".00$fileNum"
                        fileNum < 100 -> ".0$fileNum"
                        else -> ".$fileNum"
                    }
                    val probableNextFile = saveFolder.findFile(fileNameWithoutExt + ext)
                    if (probableNextFile != null && probableNextFile.exists()) {
                        partFiles.add(probableNextFile)
                    } else break
                    fileNum++
                }
                break
            }
            return partFiles
        }
    }
}
