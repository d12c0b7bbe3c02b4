/*
 * Declares one suspending action that implementers run through perform.
 */
package com.daltano.watercat.util

interface SuspendAction {
    suspend fun perform()
}
