/*
 * Extracts text between two delimiter characters, or an empty string when no pair is found.
 */
package com.daltano.watercat.util2

fun String.substringBetween(firstChar: Char, secondChar: Char): String {
    var i = indexOf(secondChar) + 1
    if (firstChar == secondChar) {
        val l = length
        while (i < l) {
            if (this[i] == firstChar) return substring(indexOf(firstChar) + 1, i)
            i++
        }
    } else {
        // Scans back from the first secondChar for the nearest firstChar; "f(x)" yields "x".
        i--
        while (i >= 0) {
            if (this[i] == firstChar) return substring(i + 1, indexOf(secondChar))
            i--
        }
    }
    return ""
}
