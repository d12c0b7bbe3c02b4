/*
 * Static helpers for string slicing, posting short toasts, copying plain text to the clipboard and
 * checking URLs for a dotted host.
 */
package com.daltano.watercat.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.widget.Toast

object AppUtils {

    /**
     * Skips one character past the start of the first match; with no match indexOf gives -1, so
     * the whole string comes back.
     */
    fun substringAfter(character: String, lastIndex: String) =
        character.substring(character.indexOf(lastIndex) + 1)

    /**
     * Returns what follows the first occurrence of word, e.g. ("key:val", ":") gives "val"; no
     * match returns str unchanged.
     */
    fun substringAfterWord(str: String, word: String): String {
        if (str.length >= word.length) {
            for (i in str.indices) {
                val s = str.substring(i)
                if (s.startsWith(word)) {
                    return s.substring(word.length)
                }
            }
        }
        return str
    }

    fun showToast(handler: Handler?, context: Context, sequence: CharSequence?) {
        if (handler != null && sequence != null) handler.post {
            Toast.makeText(context, sequence, Toast.LENGTH_SHORT).show()
        }
    }

    fun copyToClipboard(context: Context, text: String, label: String) {
        val systemService = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        systemService.setPrimaryClip(clip)
    }

    fun hasHostDomain(url: String): Boolean {
        val parts = url.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        return (url.startsWith("http://") || url.startsWith("https://")) &&
                parts.size > 2 && parts[2].split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
            .toTypedArray().size > 1
    }
}
