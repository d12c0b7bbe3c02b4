package com.daltano.materialpreference.w

import android.content.SharedPreferences

/**
 * The plan a migration step edits: each change is applied at once, so later steps read it.
 */
class a(private val preferences: SharedPreferences) {

    fun a(key: String) = preferences.edit().remove(key).apply()

    fun a(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun a(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun a(key: String, value: Set<String>) = preferences.edit().putStringSet(key, value).apply()

    fun a(): SharedPreferences = preferences
}
