/*
 * Singleton function object that requests a JVM garbage collection when invoked.
 */
package com.daltano.watercat.dialog

object GcAction: () -> Unit {
  override fun invoke() {
    collectGarbage()
  }

  fun collectGarbage() {
    System.gc()
  }
}
