package com.daltano.watercat.engine.report.chunk

import com.daltano.watercat.progress.DownloadStatus

/** The per-chunk report the service posts while a task downloads. */
typealias ChunkReportEvent = DownloadStatus.ChunkStatus

object ChunkState {

    fun getText(code: Int) = DownloadStatus.getStatusText(code)
}
