package com.daltano.watercat.dialog.queue

import com.daltano.watercat.dialog.AddQueueDialog

typealias QueueDialogBuilder = AddQueueDialog.QueueBuilder
