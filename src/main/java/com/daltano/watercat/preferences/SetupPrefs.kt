package com.daltano.watercat.preferences

import android.content.Context
import android.content.SharedPreferences

object SetupPrefs {

    /**
     * A private file named appSetup, separate from the appGuide file.
     */
    fun getSetupPrefs(context: Context): SharedPreferences = context.getSharedPreferences("appSetup", Context.MODE_PRIVATE)
}
