/*
 * Writes the shared IntRef's task id into a bundle under show_new_added_task, read when invoked.
 */
package com.daltano.watercat.dialog

import android.os.Bundle
import kotlin.jvm.internal.Ref

class ShowNewTaskExtrasFiller(
  private val taskId: Ref.IntRef
) : (Bundle) -> Unit {
  override fun invoke(extras: Bundle) {
    extras.putInt("show_new_added_task", taskId.element)
  }
}
