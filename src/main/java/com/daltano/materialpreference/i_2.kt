package com.daltano.materialpreference

import android.content.Context

/**
 * PreferenceManager under its minified name, reached as `i_2.a(ctx)` and `i_2.n.a(ctx)`.
 */
class i_2 {

    companion object n {
        @JvmStatic
        fun a(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)
    }
}
