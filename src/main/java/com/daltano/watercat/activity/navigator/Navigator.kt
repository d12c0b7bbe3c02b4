package com.daltano.watercat.activity.navigator

import java.io.Closeable

/**
 * Navigates to the task, queue and schedule lists
 */
interface Navigator : Closeable {

  /**
   * Each dataChanged flag defaults to true when callers omit it.
   */
  fun goToTask(dataChanged: Boolean = true)

  fun goToQueue(dataChanged: Boolean = true)

  fun goToSchedule(dataChanged: Boolean = true)
}
