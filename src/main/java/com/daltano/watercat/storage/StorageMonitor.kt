package com.daltano.watercat.storage

import com.daltano.watercat.service.DownloadService
import org.greenrobot.eventbus.EventBus

object StorageMonitor {

    /**
     * Asks the service to publish the storage info again; it arrives as a StorageInfoEvent.
     */
    fun refresh() = EventBus.getDefault().post(DownloadService.MessageEvent(28))
}
