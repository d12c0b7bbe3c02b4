package com.daltano.watercat.util2

/**
 * Tries to extract a [Long] from a [Number]. If the value is null or can not
 * be converted, then return the default value.
 *
 * @param default the default value for the returned number if this function can not
 *  parse the [Long].
 *
 * @return the parsed [Long].
 */
fun Number?.toLongOrDefault(default: Long = 0L) =
    try {
        // Fractions are truncated, so 3.9 gives 3; null gives the default.
        this?.toLong() ?: default
    } catch (e: NumberFormatException) {
        default
    }

/**
 * Tries to extract a [Long] from a [String]. If the value is null or can not
 * be parsed, then return the default value.
 *
 * @param default the default value for the returned number if this function can not
 *  parse the [Long].
 *
 * @return the parsed [Long].
 */
fun String?.parseLongOrDefault(default: Long = 0L) =
    try {
        // Plain decimal text only: "42" gives 42, while "4.2" or values beyond Long range give the
        // default.
        this?.toLong() ?: default
    } catch (e: NumberFormatException) {
        default
    }

/**
 * Tries to extract a [Int] from a [String]. If the value is null or can not
 * be parsed, then return the default value.
 *
 * @param default the default value for the returned number if this function can not
 *  parse the [Int].
 *
 * @return the parsed [Int].
 */
fun String?.parseIntOrDefault(default: Int = 0) =
    try {
        // Values outside Int range fall back too: "3000000000" returns the default.
        this?.toInt() ?: default
    } catch (e: NumberFormatException) {
        default
    }

/**
 * Tries to extract a [Float] from a [String]. If the value is null or can not
 * be parsed, then return the default value.
 *
 * @param default the default value for the returned number if this function can not
 *  parse the [Float].
 *
 * @return the parsed [Float].
 */
fun String?.parseFloatOrDefault(default: Float = 0f) =
    try {
        // Uses Java float syntax, so "1e3" gives 1000.0; malformed text gives the default.
        this?.toFloat() ?: default
    } catch (e: NumberFormatException) {
        default
    }
