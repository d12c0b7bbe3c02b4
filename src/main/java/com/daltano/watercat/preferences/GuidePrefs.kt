/*
 * Opens the private "appGuide" SharedPreferences file, which is kept apart from the default
 * preferences.
 */
package com.daltano.watercat.preferences

import android.content.Context
import android.content.SharedPreferences

object GuidePrefs {

    fun getGuidePrefs(context: Context): SharedPreferences = context.getSharedPreferences("appGuide", Context.MODE_PRIVATE)
}
