/*
 * Exception that carries only a caller-supplied message, which may be null; @Keep exempts it from
 * code shrinking.
 */
package com.daltano.watercat.core.report.exceptions

import androidx.annotation.Keep

@Keep
class DownloadAllocationException(message: String?) : Exception(message) {

}
