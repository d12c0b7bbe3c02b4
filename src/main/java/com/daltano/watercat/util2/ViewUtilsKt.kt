/*
 * View, navigation and drawer extensions: bottom-navigation selection locking, drawer back
 * handling and lock modes, long-click toasts, visibility, dp elevation, and swapping an expandable
 * drawer item's sub-items.
 */
package com.daltano.watercat.util2

import android.os.Handler
import android.view.View
import android.widget.Toast
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.mikepenz.fastadapter.ISubItem
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem
import com.mikepenz.materialdrawer.util.getPosition
import com.mikepenz.materialdrawer.util.updateItem

fun AHBottomNavigation.lockSelection() {
    // Disables every item except the current one, so the user cannot switch tabs until
    // unlockSelection re-enables all.
    for (index in 0 until itemsCount) {
        if (index != currentItem) disableItemAtPosition(index)
    }
}

fun AHBottomNavigation.unlockSelection() {
    for (index in 0 until itemsCount) {
        enableItemAtPosition(index)
    }
}

/** @return true if an open drawer has been closed. */
fun DrawerLayout.onBackPressed(): Boolean {
    // Start drawer is checked first, so if both are open only it closes per call.
    if (isDrawerOpen(GravityCompat.START)) {
        closeDrawer(GravityCompat.START)
        return true
    }
    if (isDrawerOpen(GravityCompat.END)) {
        closeDrawer(GravityCompat.END)
        return true
    }
    return false
}

fun DrawerLayout.unlockDrawer() = setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)

fun DrawerLayout.closeAndLockDrawer() = setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)

fun View.toastOnLongClick(message: CharSequence) = setOnLongClickListener {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    true
}

fun View.toastContentDescriptionOnLongClick() = setOnLongClickListener {
    // contentDescription is read at long-click time; returning true consumes the event.
    Toast.makeText(context, contentDescription, Toast.LENGTH_SHORT).show()
    true
}

inline var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(visible) {
        // Hiding uses GONE, so the getter reports false for both INVISIBLE and GONE.
        visibility = if (visible) View.VISIBLE else View.GONE
    }

@JvmName("showIf") fun View.setVisible(visible: Boolean) { this.visible = visible }

/**
 * @param dp elevation value in dp
 */
inline fun View.elevate(dp: Float) {
    // Converts dp to pixels, e.g. 4dp at density 2.0 gives 8px.
    elevation = dp * context.resources.displayMetrics.density
}

fun ExpandableDrawerItem.replaceFilterSubItems(
    slider: MaterialDrawerSliderView,
    items: List<ISubItem<*>>,
    handler: Handler = Handler()
) {
    // Position is captured before collapsing and reused to expand, assuming the item stays at that
    // index.
    val position = slider.getPosition(this)
    slider.expandableExtension.collapse(position)

    withSubItems(items.toMutableList())
    slider.updateItem(this)

    // Expand the item again once the handler runs the posted task
    handler.post { slider.expandableExtension.expand(position) }
}
