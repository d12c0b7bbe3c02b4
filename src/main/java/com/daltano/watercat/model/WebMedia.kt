package com.daltano.watercat.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.Required
import java.util.Date

/**
 * A video or audio resource the browser caught in a tab; type 3 is video, 2 is audio.
 */
open class WebMedia(
        @PrimaryKey
        var rowIdValue: Int = 0,
        var type: Int = 0,
        var size: Long = 0L,
        var fileName: String? = null,
        @Required
        var url: String = "",
        var tabId: Int = 0,
        var referer: String? = null,
        var userAgent: String? = null,
        var date: Date = Date()
) : RealmObject()
