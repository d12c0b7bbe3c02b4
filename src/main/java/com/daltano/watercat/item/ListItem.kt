package com.daltano.watercat.item

/**
 * Base list entry.
 *
 *
 * It consists of:
 *
 *  * [.id]
 *  * [.title]
 *  * [.summary]
 *  * [.sortType]
 *  * [.group]
 *
 *
 */
open class ListItem {
    var id: Int = 0
    var title: String? = null
    var summary: String? = null
    // sort order used by compareTo() of the subclasses
    var sortType = 4
    var group: Int = 0

    init {
        this.title = summary
    }

    constructor()

    constructor(id: Int, title: String) {
        this.id = id
        this.title = title
    }
}
