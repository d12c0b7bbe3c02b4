/*
 * Gives every preference row the same private SharedPreferences file, through a static call that
 * Java code can also use.
 */
package com.daltano.materialpreference

import android.content.Context
import android.content.SharedPreferences

class PreferenceManager {

    companion object {
        /**
         * The one store the preference screens write: "<package>_preferences".
         */
        @JvmStatic
        fun getDefaultSharedPreferences(context: Context): SharedPreferences =
            context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}
