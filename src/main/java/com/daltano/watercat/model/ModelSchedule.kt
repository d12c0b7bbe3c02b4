package com.daltano.watercat.model

/** The schedule list's row model. */
typealias ModelSchedule = com.daltano.watercat.item.ScheduleItem
