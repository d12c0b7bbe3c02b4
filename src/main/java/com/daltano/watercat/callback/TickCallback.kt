package com.daltano.watercat.callback

interface TickCallback {

    /**
     * Called with the id of a task the moderator has released.
     */
    fun onTick(taskId: Int)
}
