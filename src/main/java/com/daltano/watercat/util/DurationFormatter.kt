package com.daltano.watercat.util

import android.content.Context

object DurationFormatter {

    fun format(context: Context, value: Long, suffix: String) = FormatUtils.formatFileSize(context, value, suffix)

    fun format(context: Context, value: Long) = FormatUtils.formatFileSize(context, value)

    fun format(context: Context, value: Boolean) = FormatUtils.toYesNo(context, value)

    fun formatSpeed(context: Context, value: Long) = FormatUtils.formatFileSize(context, value)

    fun formatMillis(value: Float) = FormatUtils.formatPercent(value)

    fun formatDuration(context: Context, seconds: Int) = FormatUtils.formatDuration(context, seconds.toLong())

    fun format(context: Context, value: Int) = FormatUtils.formatFileSize(context, value.toLong())

    fun format(value: Float) = FormatUtils.formatPercent(value)

    fun formatSpeed(context: Context, value: Int) = FormatUtils.formatFileSize(context, value.toLong())
}
