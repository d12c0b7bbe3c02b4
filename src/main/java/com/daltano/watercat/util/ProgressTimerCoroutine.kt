package com.daltano.watercat.util

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * total must be nonzero or the division throws.
 */
class ProgressTimerCoroutine(
    private val delayMillis: Long,
    private val intervalMillis: Long,
    private val listener: DocumentFileUtils.ProgressReporter,
    private val progress: Ref.LongRef,
    private val total: Long
) {
    suspend fun run() {
        // The first report waits delayMillis. The loop then runs until the coroutine is cancelled.
        delay(delayMillis)
        if (intervalMillis <= 0) {
            // No repeat interval: report once and stop
            listener.onProgress((100 * progress.element / total).toInt(), progress.element)
            return
        }
        while (true) {
            listener.onProgress((100 * progress.element / total).toInt(), progress.element)
            delay(intervalMillis)
        }
    }
}
