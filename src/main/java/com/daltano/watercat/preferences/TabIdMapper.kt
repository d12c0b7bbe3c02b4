/*
 * Maps tab index 1 to task and 2 to queue; any other index, including 0, maps to schedule.
 */
package com.daltano.watercat.preferences

import com.daltano.watercat.R

object TabIdMapper {

    fun toTabId(tabIndex: Int) = when (tabIndex) {
        1 -> R.id.task
        2 -> R.id.queue
        else -> R.id.schedule
    }
}
