package com.daltano.watercat.callback

interface UiCallback {

    fun onItemSelected(
        type: Int,
        e: androidx.documentfile.provider.DocumentFile
    )

    fun onGoalChanged(goal: Int)

    /**
     * The Float progress arrives together with the raw amount and goal.
     */
    fun onProgressChanged(
        progress: Float,
        amount: Int,
        goal: Int
    )

    fun onRefresh()

    fun showToast(message: String)


}
