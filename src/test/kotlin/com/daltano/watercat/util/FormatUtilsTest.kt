/*
 * Checks FormatUtils' texts for the task list under Robolectric with a plain Application and
 * English strings: durations from seconds, percents and speeds.
 */
package com.daltano.watercat.util

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FormatUtilsTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun speedAndEtaTextsAsTheTaskListShowsThem() {
        // 3725 s is 1 h 2 min 5 s; the seconds are dropped.
        assertEquals("1 hour 2 minutes", FormatUtils.formatDuration(context, 3725))
        assertEquals("2 minutes 1 second", FormatUtils.formatDuration(context, 121))
        assertEquals("45.7%", FormatUtils.formatPercent(45.67f))
        assertEquals(android.text.format.Formatter.formatShortFileSize(context, 2048) + "/s",
            FormatUtils.formatSpeed(context, 2048))
    }

    @Test
    fun onlyTheTwoLargestUnitsAreShown() {
        assertEquals("1 day 1 hour", FormatUtils.formatDuration(context, 90061))
        // 86,460 s is 1 day 0 h 1 min: only the unit right below days counts, and at zero it is
        // left out, so the minute is not shown.
        assertEquals("1 day", FormatUtils.formatDuration(context, 86460))
        assertEquals("0 second", FormatUtils.formatDuration(context, 0))
    }
}
