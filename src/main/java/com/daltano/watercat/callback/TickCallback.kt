package com.daltano.watercat.callback

interface TickCallback {

    /**
     * The time arrives in milliseconds as an Int, so it cannot exceed about 24.8 days (2147483647
     * ms).
     */
    fun onTick(millis: Int)
}
