/*
 * Downloads one byte range of a stored download task over HTTP into its own file in the task's
 * temporary folder, and reports the outcome to the moderator. run loads the task from Realm by id
 * and builds a request with optional User-Agent and Range headers. When restarting, it first parks
 * until its job is cancelled, then runs the call and streams the body through copyStreams.
 * copyStreams runs the copy as a coroutine stored in job, so other code can cancel it, and it
 * restarts the copy when retryPending is set. Progress is read through status, drainChunkBytes and
 * lastRead.
 */
package com.daltano.watercat.connect.listener

import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.WaterSession
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util2.IoUtils
import io.realm.Realm
import java.io.IOException
import java.io.InputStream
import java.io.InterruptedIOException
import java.io.OutputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.KoinComponent
import org.koin.core.get

class ChunkWorker(private val taskId: Int, val chunk: WaterSession, private val moderator: DownloadModerator) : Thread(), KoinComponent {

    /**
     * Holds the last read() result; run treats -1 as "whole body received", and it stays 0 if the
     * body was never read.
     */
    private var lastRead: Int = 0
    /**
     * Bytes written since the last drainChunkBytes call.
     */
    private var chunkBytes: Int = 0
    /**
     * When positive, the copy loop pauses this many milliseconds after the next write, then resets
     * it to 0 and sets status back to 2.
     */
    var throttleDelay: Long = 0
    var job: Job? = null
    /**
     * Only takes effect when the copy job is cancelled while this thread is not interrupted, and
     * is cleared after every copy job completes.
     */
    var retryPending: Boolean = false
    var restarting = false
    /**
     * Values set in this class: 0 reset, 2 transferring, 3 finished, 5 stopped early or
     * interrupted, 1 failed, 12 parked for restart.
     */
    var status: Int = 0

    init {
        // Each worker built for the chunk adds one, so goal counts workers; the retry flag below
        // is only true while goal is at most 3.
        chunk.goal = chunk.goal + 1
    }

    /**
     * Returns the count and zeroes it, e.g. 4096 bytes written gives 4096 now and 0 on an
     * immediate second call.
     */
    fun drainChunkBytes(): Int =
            chunkBytes.also {
                chunkBytes = 0
            }

    fun setRestart(restart: Boolean) {
        restarting = restart
    }

    override fun run() {
        val realm = Realm.getDefaultInstance()
        try {
            // With no matching task it returns quietly, and the finally block still closes the
            // Realm instance.
            val task = realm.where(DownloadTask::class.java).equalTo("id", taskId).findFirst() ?: return
            val request = Request.Builder()
                    .url(task.url)
                    .apply {
                        task.pathInfo?.let { header("User-Agent", it) }
                    }
                    .apply {
                        if (task.enabled)
                            // A non-positive endTime leaves the range open, so startTime 1000
                            // gives "bytes=1000-".
                            header("Range", "bytes=${chunk.startTime}-${if (chunk.endTime > 0) chunk.endTime else ""}")
                    }.build()

            try {
                if (restarting) {
                    // Blocks until the parked job gets cancelled
                    runBlocking {
                        status = 12
                        job = launch {
                            awaitResult()
                        }
                    }
                    throttleDelay = 0
                    restarting = false
                    retryPending = false
                    status = 0
                }

                // Sets a JVM-wide property before every call, not only for this request.
                System.setProperty("http.keepAlive", "false")
                get<OkHttpClient>().newCall(request).execute().use { response ->
                    if (isInterrupted)
                        return

                    // Only 200 and 206 are streamed; another 2xx such as 204 goes to
                    // setChunkActive instead.
                    if (response.code() == 200 || response.code() == 206) {
                        status = 2

                        val context = moderator.manager.service
                        val folder = DocumentFileUtils.getOrCreateDirectory(context, task.tempPath!!)
                        if (folder == null) {
                            status = 1
                            moderator.stopTask(task)
                            return
                        }

                        // An existing file is looked up by countValue; if none is found, or it is
                        // a directory, a new one is created under chunk.id.
                        var fileResult = folder.findFile("${chunk.countValue}")
                        // Without a range the body starts from byte 0, so an old chunk file is
                        // deleted first.
                        if (!task.enabled && fileResult != null && fileResult.exists()) {
                            fileResult.delete()
                        }
                        if (fileResult == null || fileResult.isDirectory) {
                            fileResult = DocumentFileUtils.createFile(context, task.tempPath!!, "${chunk.id}")
                        }
                        if (fileResult == null) {
                            status = 1
                            moderator.stopTask(task)
                            return
                        }

                        response.body()?.byteStream()?.let { `in` ->
                            var out: OutputStream? = null

                            try {
                                out = DocumentFileUtils.openFileOutputStream(moderator.manager.service, fileResult)
                                out?.let {
                                    val buf = ByteArray(1024)
                                    // Blocks until the copy and any retried copies have finished.
                                    copyStreams(`in`, it, buf)
                                }
                            } finally {
                                IoUtils.closeQuietly(out)
                                IoUtils.closeQuietly(`in`)
                            }

                            // Any value other than -1 means the loop ended on interrupt, so the
                            // chunk is left unfinished with status 5.
                            if (lastRead == -1) {
                                status = 3
                                if (task.subTasks.size > 1) {
                                    moderator.onChunkCompleted(task, chunk)
                                } else {
                                    moderator.onSingleChunkCompleted(task, chunk)
                                }
                            } else {
                                status = 5
                            }
                        }
                    } else {
                        if (response.isSuccessful) {
                            // The flag drops to false from the fourth worker onward, e.g. goal 4
                            // gives false even with several subtasks.
                            moderator.setChunkActive(task, chunk.id, chunk.goal <= 3 && task.subTasks.size > 1)
                        } else {
                            status = 1
                            moderator.stopTask(task)
                        }
                    }
                }
            } catch (e: SSLHandshakeException) {
                status = 1
                moderator.stopTask(task)
            } catch (e: UnknownHostException) {
                status = 1
                moderator.stopTask(task)
            } catch (e: SocketTimeoutException) {
                // A timeout is handled like a non-streamed 2xx reply rather than as a failure.
                moderator.setChunkActive(task, chunk.id, chunk.goal <= 3 && task.subTasks.size > 1)
            } catch (e: InterruptedIOException) {
                status = 5
            } catch (e: InterruptedException) {
                status = 5
            } catch (e: IOException) {
                status = 1
                moderator.stopTask(task)
            }
        } finally {
            realm.close()
        }
    }

    private fun copyStreams(`in`: InputStream, out: OutputStream, buffer: ByteArray) {
        runBlocking {
            val copyJob = launch {
                // The first read happens before the loop, so an empty body sets lastRead to -1 and
                // writes nothing.
                lastRead = `in`.read(buffer)
                while (!isInterrupted && lastRead != -1) {
                    out.write(buffer, 0, lastRead)
                    chunkBytes += lastRead
                    if (throttleDelay > 0) {
                        delay(throttleDelay)
                        throttleDelay = 0
                        status = 2
                    }
                    lastRead = `in`.read(buffer)
                }
            }

            // The handler runs once the copy job ends, whether it finished or was cancelled.
            copyJob.invokeOnCompletion {
                try {
                    if (copyJob.isCancelled && retryPending && !isInterrupted) {
                        // Resumes on the same streams, so bytes already written stay and reading
                        // goes on from where it stopped.
                        copyStreams(`in`, out, buffer)
                    }
                } finally {
                    throttleDelay = 0
                    retryPending = false
                }
            }
            // Assigned after launch, so a cancel on job reaches this copy only once this line has
            // run.
            job = copyJob
        }
    }

    // Suspends until the coroutine gets cancelled
    private suspend fun awaitResult() = suspendCancellableCoroutine<Unit> {
    }

    companion object
}
