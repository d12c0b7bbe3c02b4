package com.daltano.watercat.preferences

import android.content.Context
import com.daltano.materialpreference.i_2

object IntPrefs {

    /**
     * A null context makes this a silent no-op; apply() writes asynchronously.
     */
    fun saveIntPref(context: Context?, key: String, value: Int) {
        context?.let {
            i_2.a(it)
                .edit().putInt(key, value).apply()
        }
    }

    fun putInt(context: Context?, key: String, value: Int) = saveIntPref(context, key, value)
}
