package com.daltano.watercat.fragment

/**
 * The schedule list's side of ItemActions.
 */
interface ScheduleFilterListener : ItemActions
