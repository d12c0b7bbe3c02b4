/*
 * Receives the end of an action mode and its menu preparation; the menu passed may be null.
 */
package com.daltano.watercat.fragment

import android.view.Menu
import androidx.appcompat.view.ActionMode

interface ActionModeListener {

    fun onDestroyActionMode(mode: ActionMode)

    fun onPrepareActionMode(mode: ActionMode, menu: Menu?)
}
