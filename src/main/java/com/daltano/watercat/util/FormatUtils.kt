package com.daltano.watercat.util

import android.content.Context
import android.text.format.Formatter
import com.daltano.watercat.R
import java.text.NumberFormat

object FormatUtils {

    /**
     * Converts boolean value to "Yes" or "No" words
     * @param value Boolean value of state
     * @return String "Yes" or "No" words based on user locale
     */
    fun toYesNo(context: Context, value: Boolean): String {
        return context.getString(if (value) R.string.yes else R.string.no)
    }

    /**
     * Converts float value to "%" words based on user locale
     * @param value Float value of state
     * @return Formatted percentage
     */
    fun formatPercent(value: Float): String {
        // value is on a 0–100 scale and is divided back to a fraction, e.g. 45.67 gives "45.7%" in
        // an English locale.
        val percentFormatter = NumberFormat.getPercentInstance()
        percentFormatter.maximumFractionDigits = 1
        return percentFormatter.format((value / 100).toDouble())
    }

    /**
     * Converts long value for data transfer speed to format like "x.xx GB/s"
     * @param context Owner of String resource
     * @param value Long of data transfer speed
     * @param suffix Suffix String
     * @return Formatted data transfer speed with optional suffix
     */
    fun formatSpeed(context: Context, value: Long, suffix: String = "/s"): String =
        Formatter.formatShortFileSize(context, value) + suffix

    /**
     * Converts second to format "7 days 23 hours" based on user locale
     * @param seconds Total seconds
     * @return string like "7 days 23 hours" based on user locale
     */
    fun formatDuration(context: Context, seconds: Long): String {
        // Only the two largest non-zero units are shown. For example, 90061 s gives day 1, hour 1,
        // minute 1, second 1, which renders as the day+hour string, and the minutes and seconds
        // are dropped.
        val secondsEachDay: Long = 24 * 3600
        val day = (seconds / secondsEachDay).toInt()
        val sDay = (seconds % secondsEachDay).toInt()
        val hour = sDay / 3600
        val sHour = sDay % 3600
        val minute = sHour / 60
        val second = sHour % 60
        // With days present and hour 0, minutes are never shown. For example, 86460 s renders as
        // "1 day" only.
        return if (day > 0)
            if (hour > 0)
                context.getString(
                    when {
                        // Each unit's plural form is chosen separately, so all four
                        // singular/plural combinations need their own resource.
                        day == 1 && hour == 1 -> R.string.durationDayHour
                        day > 1 && hour > 1 -> R.string.durationDaysHours
                        day == 1 -> R.string.durationDayHours
                        else -> R.string.durationDaysHour
                    }, day, hour
                )
            else
                context.getString(if (day == 1) R.string.durationDay else R.string.durationDays, day)
        else
            if (hour > 0)
                if (minute > 0)
                    context.getString(
                        when {
                            hour == 1 && minute == 1 -> R.string.durationHourMinute
                            hour > 1 && minute > 1 -> R.string.durationHoursMinutes
                            hour == 1 -> R.string.durationHourMinutes
                            else -> R.string.durationHoursMinute
                        }, hour, minute
                    )
                else
                    context.getString(
                        if (hour == 1) R.string.durationHour else R.string.durationHours,
                        hour
                    )
            else
                if (minute > 0)
                    if (second > 0)
                        context.getString(
                            when {
                                minute == 1 && second == 1 -> R.string.durationMinuteSecond
                                minute > 1 && second > 1 -> R.string.durationMinutesSeconds
                                minute == 1 -> R.string.durationMinuteSeconds
                                else -> R.string.durationMinutesSecond
                            }, minute, second
                        )
                    else
                        context.getString(
                            if (minute == 1) R.string.durationMinute else R.string.durationMinutes,
                            minute
                        )
                else
                    context.getString(
                        if (second > 1) R.string.durationSeconds else R.string.durationSecond,
                        second
                    )
    }
}
