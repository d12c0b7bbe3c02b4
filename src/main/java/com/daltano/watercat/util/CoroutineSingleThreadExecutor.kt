package com.daltano.watercat.util

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Collections

/**
 * Runs submitted actions one at a time, in submission order, on at most one draining coroutine.
 */
class CoroutineSingleThreadExecutor {

    private val runnables = Collections.synchronizedList(ArrayList<SuspendAction>())
    private var currentJob: Job? = null

    fun submit(action: SuspendAction) {
        synchronized(this) {
            runnables.add(action)
            // start a new draining coroutine only when none is running
            if (currentJob?.isActive != true) {
                currentJob = GlobalScope.launch {
                    // Actions added while draining run in this same loop rather than in a new
                    // coroutine. The list is found empty under submit's lock, which then launches
                    // a new drainer for the next action.
                    while (synchronized(this@CoroutineSingleThreadExecutor) { runnables.isNotEmpty().also { if (!it) currentJob = null } }) {
                        val next = runnables.removeAt(0)
                        next.perform()
                    }
                }
            }
        }
    }

    @Synchronized
    fun shutdown() {
        // Cancellation reaches the running action only at its next suspension point. Queued
        // actions are dropped.
        currentJob?.cancel()
        runnables.clear()
    }

}
