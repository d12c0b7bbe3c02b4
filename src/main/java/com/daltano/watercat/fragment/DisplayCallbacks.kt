/*
 * Callbacks a host implements to close a tab by id, show items or toggles, open one or many URLs,
 * and edit a BrowserTabFragment's address.
 */
package com.daltano.watercat.fragment

import android.graphics.drawable.Drawable

interface DisplayCallbacks {
    fun closeTab(tabId : Int)

    fun showItem(id: Int, title: CharSequence, icon: Drawable?)

    fun showItemToggle(id: Int, title: CharSequence, enableBtn: Boolean)


    fun openUrl(url: String?, show: Boolean)

    fun openUrls(urls: Array<String>)

    /**
     * The address value may be null.
     */
    fun editAddress(fragment: BrowserTabFragment, value: String?)
}
