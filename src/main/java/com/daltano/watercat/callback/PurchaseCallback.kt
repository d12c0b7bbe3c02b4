/*
 * Receives purchase-flow events, each tied to a DownloadTask and, for SKU details and results, to
 * a Queue. It also offers ways to show a DownloadStatus, a DownloadReport or both to the user.
 */
package com.daltano.watercat.callback

import com.daltano.watercat.progress.DownloadStatus
import com.daltano.watercat.progress.DownloadReport
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue

interface PurchaseCallback {
    fun onSkuDetails(queue: Queue)
    fun onPurchaseResult(queue: Queue, task: DownloadTask, sku: String)
    fun onPurchaseStarted(task: DownloadTask)
    fun onPurchaseError(task: DownloadTask, sku: String)
    fun onPurchaseProgress(task: DownloadTask, chunkId: Int)
    fun onPurchaseCancelled(task: DownloadTask)
    fun onPurchaseVerified(task: DownloadTask, sku: String)
    fun onPurchaseRestored(task: DownloadTask)
    fun onPurchaseAcknowledged(task: DownloadTask)
    fun onPurchaseConsumed(task: DownloadTask)
    /**
     * Takes both a status and a report, so one call can cover what showDialog and showMessage do
     * separately.
     */
    fun showMessageWithDialog(message: DownloadStatus, event: DownloadReport)
    fun showMessage(m: DownloadReport)
    fun showDialog(m: DownloadStatus)
}
