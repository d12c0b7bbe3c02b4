package com.daltano.watercat.config

import android.content.Context
import android.content.SharedPreferences
import com.daltano.materialpreference.PreferenceManager

object AppPreferences {

    fun get(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
}
