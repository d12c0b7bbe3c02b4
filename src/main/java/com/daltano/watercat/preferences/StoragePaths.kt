package com.daltano.watercat.preferences

import android.content.Context
import android.os.Environment

/**
 * Default storage locations: the external storage root is the default partition, downloads go to
 * its Download folder, temp parts and the private box live in the app's external files folder.
 */
object StoragePaths {

    fun internalStoragePath(): String = Environment.getExternalStorageDirectory().absolutePath

    fun defaultPartition(): String = internalStoragePath()

    fun defaultSaveDir(): String = "${internalStoragePath()}/${Environment.DIRECTORY_DOWNLOADS}"

    fun defaultTempDir(context: Context): String = "${appFilesDir(context)}/temp"

    fun defaultPrivateBoxDir(context: Context): String = "${appFilesDir(context)}/secret"

    private fun appFilesDir(context: Context): String =
        (context.getExternalFilesDir(null) ?: context.filesDir).absolutePath
}
