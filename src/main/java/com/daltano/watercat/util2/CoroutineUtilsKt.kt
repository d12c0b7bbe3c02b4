package com.daltano.watercat.util2

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Throws [NullPointerException] if [value] is null.
 *
 * @return [T] object
 */
suspend inline fun <T : Any> awaitNonNull(value: T?): T = suspendCancellableCoroutine {
    // Resumes at once; a null value surfaces as NullPointerException at the call site.
    if (value != null) it.resume(value) else it.resumeWithException(NullPointerException("Null return value"))
}

/**
 * For waiting the [value].
 *
 * @return [T] object
 */
suspend inline fun <T> awaitValue(value: T): T = suspendCancellableCoroutine {
    // Resumes immediately with the given value.
    it.resume(value)
}
