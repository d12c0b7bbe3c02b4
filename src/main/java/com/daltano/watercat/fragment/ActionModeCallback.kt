/*
 * Gives ActionMode callbacks a default onPrepareActionMode that returns false, so the menu is
 * reported unchanged.
 */
package com.daltano.watercat.fragment

import android.view.Menu
import androidx.appcompat.view.ActionMode

interface ActionModeCallback : ActionMode.Callback {

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }
}
