/*
 * Mutable progress figures reported for one download task, keyed by its id.
 */
package com.daltano.watercat.progress

data class DownloadReport(
    val taskId: Int,
    var percent: Float = 0f,
    var downloadedLength: Long = 0,
    var remainSize: Long = 0,
    var eta: String? = "",
    var chunkWriteSpeed: String? = null,
    var chunkProgress: String? = null,
    var speed: Int = 0
)
