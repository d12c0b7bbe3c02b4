package com.daltano.materialpreference.w

import android.content.SharedPreferences

/**
 * The plan a migration step edits: each change is applied at once, so later steps read it.
 */
class MigrationEditor(private val preferences: SharedPreferences) {

    fun remove(key: String) = preferences.edit().remove(key).apply()

    fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

    fun putString(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun putStringSet(key: String, value: Set<String>) = preferences.edit().putStringSet(key, value).apply()

    fun getPreferences(): SharedPreferences = preferences
}
