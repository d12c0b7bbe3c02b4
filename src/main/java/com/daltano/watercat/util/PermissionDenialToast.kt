/*
 * A Runnable that shows a short toast saying a runtime permission was denied.
 */
package com.daltano.watercat.util

import android.content.Context
import android.widget.Toast
import com.daltano.watercat.R

class PermissionDenialToast(private val context: Context) : Runnable {

    override fun run() {
        Toast.makeText(context, R.string.permission_denial_runtime, Toast.LENGTH_SHORT).show()
    }

}
