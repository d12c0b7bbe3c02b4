package com.daltano.watercat.fragment

/**
 * The queue list's actions, and its names for the ItemActions roles.
 */
interface IdentifiedItem : ItemActions {

    fun deleteQueues()

    fun pauseQueues()

    fun restartQueues()

    fun resumeQueues()

    fun selectAllQueues()

    fun selectPosition(position: Int)

    fun setLabelFilterAndReload(label: String?)

    fun onItemSelected(item: Any?)

    fun onCountUpdate(count: Int)

    override fun showMessage(message: String?) = setLabelFilterAndReload(message)

    override fun onItemRemoved(id: Int) = onItemSelected(id)

    override fun onItemRemovedAt(position: Int) = onCountUpdate(position)
}
