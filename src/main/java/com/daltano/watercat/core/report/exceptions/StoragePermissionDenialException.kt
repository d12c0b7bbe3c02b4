/*
 * IOException whose message is the localized permission_denial_runtime string, resolved from the
 * given Context when the exception is built.
 */
package com.daltano.watercat.core.report.exceptions

import android.content.Context
import com.daltano.watercat.R
import java.io.IOException

class StoragePermissionDenialException(context: Context) :
    IOException(context.getString(R.string.permission_denial_runtime))
