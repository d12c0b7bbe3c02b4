/*
 * Writes one int into the default SharedPreferences of the materialpreference library.
 */
package com.daltano.watercat.preferences

import android.content.Context
import com.daltano.materialpreference.PreferenceManager

object IntPrefs {

    fun saveIntPref(context: Context?, key: String, value: Int) {
        // A null context makes the call do nothing, and apply() writes asynchronously.
        context?.let {
            PreferenceManager.getDefaultSharedPreferences(it)
                .edit().putInt(key, value).apply()
        }
    }
}
