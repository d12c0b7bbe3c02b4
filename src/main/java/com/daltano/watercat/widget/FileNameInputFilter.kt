package com.daltano.watercat.widget

import android.text.InputFilter
import android.text.Spanned

class FileNameInputFilter : InputFilter {
    /**
     * A paste such as "a/b" is dropped entirely, not only the slash. Null keeps the input
     * unchanged.
     */
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        // reject input holding any character that is not allowed in file names
        return if (source != null && source.any { it in "\\/:*?<>|" }) "" else null
    }
}
