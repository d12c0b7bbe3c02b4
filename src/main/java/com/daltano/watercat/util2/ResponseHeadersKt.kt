/*
 * Reads OkHttp response headers; a missing or non-numeric Content-Length yields 0 via
 * parseLongOrDefault.
 */
package com.daltano.watercat.util2

import okhttp3.Response

inline val Response.contentDisposition: String?
    get() = header("Content-Disposition")

inline val Response.contentLength: Long
    get() = header("Content-Length").parseLongOrDefault()

inline val Response.contentType: String?
    get() = header("Content-Type")
