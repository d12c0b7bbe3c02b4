/*
 * Puts the shared task id into the bundle as a one-element integer list under taskId.
 */
package com.daltano.watercat.dialog

import android.os.Bundle
import kotlin.jvm.internal.Ref

class TaskIdsExtrasFiller(
  private val taskId: Ref.IntRef
) : (Bundle) -> Unit {
  override fun invoke(extras: Bundle) {
    extras.putIntegerArrayList("taskId", arrayListOf(taskId.element))
  }
}
