/*
 * Extends ItemActions with bulk operations on queues and highlighting by id.
 */
package com.daltano.watercat.fragment

/**
 * The queue list's actions.
 */
interface QueueActions : ItemActions {

    fun deleteQueues()

    fun pauseQueues()

    fun restartQueues()

    fun resumeQueues()

    fun selectAllQueues()

    fun selectPosition(id: Int)
}
