/*
 * Navigator for the private box screen. It reuses the base navigation with this screen's bottom
 * bar and drawer, and removes the search action from the app bar menu. Menu clicks map to pausing
 * tasks or queues, sorting, filtering, settings and closing. The drawer comes from the activity's
 * drawer helper.
 */
package com.daltano.watercat.activity.navigator

import android.content.Intent
import android.view.MenuItem
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.PrivateBoxActivity
import com.daltano.watercat.settings.SettingsActivity
import com.daltano.watercat.widget.CustomAppBar
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView

class PrivateBoxActivityNavigator(private val activity: PrivateBoxActivity) : BaseActivityNavigator(
        activity,
        activity.realm,
        activity.findViewById<AHBottomNavigation>(ViewIds.bottomNavigation),
        activity.findViewById<DrawerLayout>(ViewIds.drawerLayout)
) {

    init {
        setupListeners()
        // Search has no case in onMenuItemClick below. The ?. chain skips removal when the app
        // bar, toolbar or menu is missing.
        activity.findViewById<CustomAppBar>(ViewIds.customAppBar)?.toolbarSpecific?.menu?.removeItem(R.id.action_search)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_pause -> {
                when (navigationItemId) {
                    // Both pause calls pass true, and there is no schedule case on this screen.
                    R.id.task -> pauseAllTask(true)
                    R.id.queue -> pauseAllQueue(true)
                }
            }
            R.id.action_sort -> showSortDialog()
            R.id.action_filter -> activity.findViewById<DrawerLayout>(ViewIds.drawerLayout).openDrawer(GravityCompat.END)
            R.id.nav_settings -> activity.startActivity(Intent(activity, SettingsActivity::class.java).putExtra("screenKey", "screenPrivateBox"))
            // The toolbar's home button closes the screen just like exit.
            R.id.nav_exit, android.R.id.home -> activity.finish()
        }
        return true
    }

    override fun getDrawerNavigator(): DrawerController<*> {
        return activity.drawerHelper
    }

    override fun getDrawerSliderView(): MaterialDrawerSliderView? {
        // Returns null when the activity's drawer helper is not a PrivateBoxActivityDrawerHelper.
        return (activity.drawerHelper as? PrivateBoxActivityDrawerHelper)?.getMainSlider()
    }
}
