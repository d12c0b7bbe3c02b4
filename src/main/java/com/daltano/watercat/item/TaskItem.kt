package com.daltano.watercat.item

import android.content.Context
import android.text.format.Formatter
import com.daltano.watercat.model.DownloadTask

/**
 * A class for task which extends [ListItem]
 *
 *
 * Consists of:
 *
 *  * [.id]
 *  * [.title]
 *  * [.name]
 *  * [.sizeText]
 *
 *
 * @see ListItem
 */
class TaskItem(context: Context, task: DownloadTask) : ListItem() {

    lateinit var name: String
    lateinit var sizeText: String

    init {
        id = task.id
        title = task.name
        name = task.url
        sizeText = Formatter.formatFileSize(context, task.size)
    }
}
