package com.daltano.watercat.settings

import android.content.Context
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.files.folderChooser
import com.daltano.materialpreference.PreferenceManager
import java.io.File

object StorageSettings {

    /**
     * Picks a folder, starting at the stored one (else the app's external files folder), and
     * stores its path under [key].
     */
    fun pickDirectory(context: Context, key: String = "saveDir") {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val current = preferences.getString(key, null)?.let { File(it) }?.takeIf { it.isDirectory }
        MaterialDialog(context).show {
            folderChooser(context, initialDirectory = current ?: context.getExternalFilesDir(null), allowFolderCreation = true) { _, folder ->
                preferences.edit().putString(key, folder.absolutePath).apply()
            }
            negativeButton(android.R.string.cancel)
            positiveButton(android.R.string.ok)
        }
    }
}
