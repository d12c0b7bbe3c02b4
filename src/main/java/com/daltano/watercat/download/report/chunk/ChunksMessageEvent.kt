package com.daltano.watercat.download.report.chunk

import com.daltano.watercat.progress.DownloadStatus

typealias ChunksMessageEvent = DownloadStatus.ChunkStatus
