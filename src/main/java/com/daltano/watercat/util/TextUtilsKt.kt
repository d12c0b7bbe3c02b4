/*
 * Null-tolerant string checks: an email pattern match and any-of tests for contains, prefix and
 * suffix, each false on a null receiver.
 */
package com.daltano.watercat.util

import java.util.regex.Pattern

fun CharSequence?.isValidEmail() =
    this != null && Pattern.compile("^[a-zA-Z0-9.!#\$%&'*+/=?^_`{|}~-]+@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))\$")
        .matcher(this).matches()

/**
 * An empty list of strings also yields false, because any over no elements is false.
 */
fun String?.containsAny(vararg strings: String) =
    this?.let { s -> strings.any { s.contains(it) } } ?: false

fun String?.startsWithAny(vararg strings: String) =
    this?.let { s -> strings.any { s.startsWith(it) } } ?: false

fun String?.endsWithAny(vararg strings: String) =
    this?.let { s -> strings.any { s.endsWith(it) } } ?: false
