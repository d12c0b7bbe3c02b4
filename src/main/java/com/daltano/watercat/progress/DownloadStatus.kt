/*
 * Per-chunk download state, plus a lookup from numeric state codes to display labels.
 */
package com.daltano.watercat.progress

class DownloadStatus {

    var chunkId = 0
    var downloadedBytes: Long = 0
    /**
     * -1 has no label, so getStatusText shows "—" until a real state is set.
     */
    var state = -1

    /**
     * Parallel arrays indexed by chunk position, filled by TaskProgressTracker.buildProgressInfo.
     */
    class ChunkStatus(
        val taskId: Int,
        var states: Array<Int> = emptyArray(),
        var downloadedStrings: Array<String?> = emptyArray(),
    )

    companion object {

        /**
         * These codes are labelled Failed, Missing storage permission and File not found.
         */
        val failedStates = arrayOf(1, 11, 10)

        fun getStatusText(code: Int) = when (code) {
            1 -> "Failed"
            11 -> "Missing storage permission"
            4 -> "Retrying"
            5 -> "Stopped"
            7 -> "Rebuilding"
            12 -> "Asleep"
            0 -> "Connecting"
            2 -> "Receiving data"
            6 -> "Waiting"
            8 -> "Done"
            10 -> "File not found"
            3 -> "Completed"
            9 -> "Deleted"
            13 -> "Delaying fetch"
            else -> "—"
        }
    }
}
