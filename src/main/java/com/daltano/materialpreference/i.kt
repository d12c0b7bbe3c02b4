package com.daltano.materialpreference

import android.content.Context

/**
 * PreferenceManager under its minified name, reached as `i.a(ctx)`.
 */
object i {

    @JvmStatic
    fun a(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
}
