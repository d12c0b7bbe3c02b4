/*
 * Runs one join of a finished download on whatever thread executes it, reading the task by id from
 * its own Realm instance and closing that instance on every exit. The parts named by each chunk's
 * countValue under tempPath are either moved as one file or copied in chunk order into a freshly
 * created target. A volatile flag set by interrupt() from another thread is checked by the move
 * callback, between parts and after each buffer. Once the flag is set, run leaves the task without
 * a final state, and no listener is told.
 */
package com.daltano.watercat.connect.listener

import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util2.IoUtils
import io.realm.Realm
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Builds the final file of a finished task: its only part is moved, or its parts are joined in
 * order. With needsRebuild (little free space) each part is deleted as soon as it is appended.
 * Success marks the task done through the moderator; a failure leaves it finished, not rebuilt.
 */
class JoinProgress(
    val taskId: Int,
    private val moderator: DownloadModerator,
    private val needsRebuild: Boolean
) : Runnable {

    /**
     * Stays null until run finds the row; it is a managed Realm object, so it is valid only on the
     * running thread and only until run closes its realm.
     */
    var task: DownloadTask? = null
        private set

    /**
     * Volatile so that a flag written by interrupt() on another thread is seen by the copy loop
     * and the move callback.
     */
    @Volatile
    private var interrupted = false

    /**
     * Only sets the flag: the copy stops at the next buffer or part, and run then returns without
     * writing any final state.
     */
    fun interrupt() {
        interrupted = true
    }

    override fun run() {
        // Its own instance, because managed objects cannot cross threads; each exit path below
        // closes it.
        val realm = Realm.getDefaultInstance()
        val task = realm.where(DownloadTask::class.java).equalTo("id", taskId).findFirst()
        // A task id with no row ends the run quietly, with nothing joined and no listener called.
        if (task == null) {
            realm.close()
            return
        }
        this.task = task
        val context = moderator.manager.service
        // Flag 7 is committed before any file work, so other readers of the row see it during the
        // join.
        realm.beginTransaction()
        task.flags = 7
        realm.commitTransaction()

        var error: String? = null
        try {
            // Each part lives inside tempPath under its chunk's countValue as the file name.
            val tempPath = task.tempPath!!
            val destination = DocumentFileUtils.buildPath(task.folder!!, task.getActualFileName())
            // With exactly one chunk, the part is moved rather than copied; a failed move leaves
            // its message in error for the checks below.
            if (task.subTasks.size == 1) {
                DocumentFileUtils.moveFile(
                    context,
                    DocumentFileUtils.buildPath(tempPath, task.subTasks.first()!!.countValue.toString()),
                    destination,
                    object : DocumentFileUtils.MoveCallback {
                        override fun isCancelled() = interrupted

                        override fun onFinished(message: String, success: Boolean) {
                            if (!success) error = message
                        }
                    })
            } else {
                // A null target becomes an IOException, so it ends in the same failure path as a
                // read error.
                val target = DocumentFileUtils.recreateFile(context, task.folder!!, task.getActualFileName())
                    ?: throw IOException("Cannot create file in destination path")
                var out: OutputStream? = null
                var input: InputStream? = null
                try {
                    out = DocumentFileUtils.openFileOutputStream(context, target)
                        ?: throw IOException("Cannot create file in destination path")
                    val buffer = ByteArray(8192)
                    // Parts are appended in subTasks order, so that list must be in byte order.
                    for (chunk in task.subTasks) {
                        if (interrupted) break
                        val part = DocumentFileUtils.getFile(context, tempPath, chunk.countValue.toString())
                            ?: throw IOException("Part ${chunk.countValue} not found")
                        input = DocumentFileUtils.openFileInputStream(context, part)
                            ?: throw IOException("Part ${chunk.countValue} not found")
                        // The copy of a part ends when read returns 0 or -1, or as soon as the
                        // flag is set.
                        var len = input.read(buffer)
                        while (len > 0 && !interrupted) {
                            out.write(buffer, 0, len)
                            len = input.read(buffer)
                        }
                        // Each part is closed before the next opens; the finally closes the last
                        // stream again if an exception skipped this line.
                        IoUtils.closeQuietly(input)
                        if (needsRebuild) part.delete()
                    }
                } finally {
                    IoUtils.closeQuietly(input)
                    IoUtils.closeQuietly(out)
                }
                // An interrupted join deletes the partial target; a full one deletes all of the
                // task's temp files.
                if (interrupted) target.delete()
                else task.getTempFiles(context).forEach { it.delete() }
            }
        } catch (e: IOException) {
            // An IOException without a message falls back to a fixed text, so error is non-null on
            // every failure.
            error = e.message ?: "An error has occurred while joining parts."
        }

        if (interrupted) {
            realm.close()
            return
        }
        if (error == null) {
            moderator.markTaskDone(task, 1)
            realm.close()
        } else {
            // On failure, flag 5 and the message go into the task's flags and cookies fields, the
            // task is released from the partition allocator, and then the listener hears of it.
            realm.beginTransaction()
            task.flags = 5
            task.cookies = error
            realm.commitTransaction()
            moderator.manager.partitionAllocator?.releaseTask(task)
            moderator.manager.taskListener.onTaskFailed(task, error)
            realm.close()
        }
    }
}
