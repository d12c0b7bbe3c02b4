package com.daltano.watercat.extension

import androidx.documentfile.provider.DocumentFile
import java.io.FileNotFoundException

/*
 * Storage lookups are waited on inside coroutines: the value is ready once the lookup returns, and
 * these keep that suspend form at the call sites.
 */
suspend fun <T> T.await(): T = this

suspend fun DocumentFile?.awaitFile(): DocumentFile? = this

/** A folder that cannot be reached ends the lookup with an error, which the callers catch. */
@Throws(FileNotFoundException::class)
suspend fun DocumentFile?.awaitFolder(): DocumentFile = this ?: throw FileNotFoundException("Folder not found")
