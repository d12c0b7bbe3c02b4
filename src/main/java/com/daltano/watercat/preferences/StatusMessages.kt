/*
 * Turns integer task state codes into localized status text and exposes the groups of codes that
 * callers filter by.
 */
package com.daltano.watercat.preferences

import android.content.Context
import com.daltano.watercat.R

object StatusMessages {

    // error, paused, added, connected, finished, completed
    private val stateCodes: Array<Int> = arrayOf(9, 4, 1, 2, 5, 8)
    // error, paused, added, connected, finished
    @JvmField val activeStateCodes: Array<Int> = arrayOf(9, 4, 1, 2, 5)
    // downloading, waiting for rebuild, rebuilding
    private val rebuildStateCodes: Array<Int> = arrayOf(3, 6, 7)

    /**
     * Returns the same array as the public activeStateCodes field, so both access paths share one
     * instance.
     */
    fun getActiveStateCodes() = activeStateCodes

    /**
     * Returns the backing array itself, not a copy.
     */
    fun getRebuildStateCodes() = rebuildStateCodes

    /**
     * Returns all plain codes except 3, 6 and 7, which are the rebuild group.
     */
    fun getStateCodes() = stateCodes

    // Flag bits take priority over the plain state code.
    fun getStatusText(context: Context, stateCode: Int): String = when {
        (stateCode and 0x40) != 0 ->
            context.getString(R.string.resetting)
        (stateCode and 0x20) != 0 ->
            context.getString(R.string.checking_chunks)
        (stateCode and 0x10) != 0 ->
            context.getString(R.string.connecting)
        // Plain codes match only when no flag bit is set. For example, 0x14 reads "connecting",
        // while 0x83 matches no branch and gives "".
        stateCode == 1 ->
            context.getString(R.string.added)
        stateCode == 2 ->
            context.getString(R.string.state_connected)
        stateCode == 3 ->
            context.getString(R.string.downloading)
        stateCode == 4 ->
            context.getString(R.string.paused)
        stateCode == 5 ->
            context.getString(R.string.finished_unrebuild)
        stateCode == 6 ->
            context.getString(R.string.waiting_rebuild)
        stateCode == 7 ->
            context.getString(R.string.rebuilding)
        stateCode == 8 ->
            context.getString(R.string.completed)
        // Anything else, including 0 or bits above 0x40 with no lower flag, gives an empty string.
        stateCode == 9 ->
            context.getString(R.string.error)
        else -> ""
    }
}
