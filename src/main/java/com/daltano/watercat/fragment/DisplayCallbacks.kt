package com.daltano.watercat.fragment

import android.graphics.drawable.Drawable

interface DisplayCallbacks {
    fun setCount(count : Int)

    fun showItem(id: Int, title: CharSequence, icon: Drawable?)

    fun showItemToggle(id: Int, title: CharSequence, enableBtn: Boolean)


    fun setFlag(text: String?, flag: Boolean)

    fun setNames(names: Array<String>)

    /**
     * The status value may be null.
     */
    fun setNames(fragment: BrowserTabFragment, value: String?)
}
