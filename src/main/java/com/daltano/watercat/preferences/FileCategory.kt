/*
 * Maps integer file category ids to localized labels and supplies the order in which categories
 * are listed.
 */
package com.daltano.watercat.preferences

import android.content.Context
import com.daltano.watercat.R

/**
 * With SOURCE retention the annotation is dropped after compilation, so it only marks Int values
 * in source.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class FileCategory {

    companion object FileCategoryLabels {
        /**
         * Ids 2 to 8 come first and 1, the "others" label, comes last.
         */
        private val categoryIds: IntArray = intArrayOf(2, 3, 4, 5, 6, 7, 8, 1)
        /**
         * Returns the shared backing array rather than a copy, so every caller sees the same
         * instance.
         */
        fun getCategoryIds(): IntArray = categoryIds

        /**
         * Any id outside 1 to 8, such as 0 or 9, falls through to the unknown label.
         */
        fun getCategoryLabel(context: Context, categoryId: Int): String {
            var string = ""
            when (categoryId) {
                1 -> string = context.getString(R.string.others)
                2 -> string = context.getString(R.string.audio)
                3 -> string = context.getString(R.string.video)
                4 -> string = context.getString(R.string.archive)
                5 -> string = context.getString(R.string.apps)
                6 -> string = context.getString(R.string.document)
                7 -> string = context.getString(R.string.picture)
                8 -> string = context.getString(R.string.disc_image)
                else -> string = context.getString(R.string.unknown)
            }
            return string
        }
    }
}
