package com.daltano.watercat.util2

import java.io.Closeable
import java.util.concurrent.Executors

object IoUtils {

    private val executor = Executors.newCachedThreadPool()

    fun close(closeable: Closeable?) {
        closeable?.close()
    }

    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }

    fun execute(runnable: Runnable) {
        executor.execute(runnable)
    }

    fun startThread(thread: Thread) {
        thread.start()
    }
}
