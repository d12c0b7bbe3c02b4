/*
 * Plain Realm entity recording a browser tab's page, visit count and position; toString shows
 * title and URL, printing null when title is unset.
 */
package com.daltano.watercat.model

import io.realm.RealmObject
import java.util.Date

@Suppress("PropertyName")
open class WebTabRecord(
        var rowId: Int = 0,
        var url: String = "",
        var title: String? = null,
        var host: String? = null,
        var icon: String? = null,

        var date: Date? = null,
        var visitCount: Int = 0,
        var position: Int = 0,
        var lastUpdated: Long = 0
) : RealmObject() {

    companion object {}

    override fun toString(): String {
        return "$title: $url"
    }
}
