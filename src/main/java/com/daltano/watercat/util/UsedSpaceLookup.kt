/*
 * Reports the used space at a path after getting or creating its directory; a null directory or
 * any thrown error yields 0.
 */
package com.daltano.watercat.util

import android.content.Context

class UsedSpaceLookup(private val context: Context, private val path: String) : () -> Long {

    override fun invoke(): Long {
        return try {
            if (DocumentFileUtils.getOrCreateDirectory(context, path) != null)
                DocumentFileUtils.getUsedSpace(context, path)
            else 0
        } catch (e: Throwable) {
            0
        }
    }

}
