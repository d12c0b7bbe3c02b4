/*
 * Listener for UI updates: a joined file with its count, goal and progress changes, cancellation,
 * and toast text.
 */
package com.daltano.watercat.callback

interface UiCallback {

    fun onJoined(
        fileCount: Int,
        file: androidx.documentfile.provider.DocumentFile
    )

    fun onGoalChanged(goal: Int)

    fun onProgressChanged(
        progress: Float,
        amount: Int,
        goal: Int
    )

    fun onCancelled()

    fun showToast(message: String)


}
