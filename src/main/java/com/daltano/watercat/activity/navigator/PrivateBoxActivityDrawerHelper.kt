/*
 * Builds the private box screen's main drawer and routes its clicks. Task and queue switch the
 * activity navigator's section, settings opens the private box settings screen, and exit finishes
 * the activity. The filter slider, toolbar and saved state go to DrawerController, while this
 * class restores and saves the main slider's own state. Clicks are ignored while the master list
 * fragment is in selection mode.
 */
package com.daltano.watercat.activity.navigator

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.daltano.watercat.R
import com.daltano.watercat.activity.PrivateBoxActivity
import com.daltano.watercat.fragment.ItemActions
import com.daltano.watercat.settings.SettingsActivity
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameRes
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView

class PrivateBoxActivityDrawerHelper(
        private val activity: PrivateBoxActivity,
        drawerLayout: DrawerLayout,
        mainSlider: MaterialDrawerSliderView,
        filterSlider: MaterialDrawerSliderView,
        mainToolbar: Toolbar,
        savedInstanceState: Bundle?
) : DrawerController<PrivateBoxActivity>(
        activity,
        drawerLayout,
        filterSlider,
        mainToolbar,
        savedInstanceState
) {

    private val slider = mainSlider

    init {
        slider.apply {
            // Stable ids let the adapter track items by the identifiers set in createItem.
            hasStableIds = true
            itemAdapter.add(createDrawerItems())
            // Task is selected first, and setSavedInstance afterwards can restore a different
            // selection from the bundle.
            setSelection(0L)
            setSavedInstance(savedInstanceState)
        }
        setupDrawerClickListener()
    }

    /**
     * Ids 0, 1, 4 and 6 must match the cases in setupDrawerClickListener. Only task and queue are
     * selectable, so settings and exit never stay highlighted.
     */
    private fun createDrawerItems(): List<IDrawerItem<*>> {
        return listOf(
                createItem(0L, R.string.task, R.drawable.baseline_file_download_24, true),
                createItem(1L, R.string.queue, R.drawable.baseline_queue_24, true),
                DividerDrawerItem(),
                createItem(4L, R.string.settings, R.drawable.baseline_settings_24, false),
                createItem(6L, R.string.exit, R.drawable.baseline_exit_to_app_24, false)
        )
    }

    private fun setupDrawerClickListener() {
        // Returning false lets the drawer library continue its default handling, while true marks
        // the click as consumed.
        slider.onDrawerItemClickListener = listener@{ _, drawerItem, _ ->
            activity.supportFragmentManager.findFragmentByTag("tag_master")?.let {
                // In selection mode every click returns false before any navigation happens. A
                // tag_master fragment that is not ItemActions would fail this cast.
                if ((it as ItemActions).isSelectionMode) return@listener false
            }
            when (drawerItem.identifier) {
                0L -> {
                    activity.navigator.goToTask(false)
                    return@listener false
                }
                1L -> {
                    activity.navigator.goToQueue(false)
                    return@listener false
                }
                // Opens settings at the screenPrivateBox key, the same extra
                // PrivateBoxActivityNavigator passes from its settings menu item.
                4L -> activity.startActivity(Intent(activity, SettingsActivity::class.java).putExtra("screenKey", "screenPrivateBox"))
                6L -> activity.finish()
            }
            true
        }
    }

    private fun createItem(id: Long, name: Int, icon: Int, isSelectable: Boolean) = PrimaryDrawerItem().apply {
        nameRes = name
        identifier = id
        isEnabled = true
        iconRes = icon
        this.isSelectable = isSelectable
        // Copies the typeface field from DrawerController onto each item.
        typeface = this@PrivateBoxActivityDrawerHelper.typeface
    }

    fun getMainSlider(): MaterialDrawerSliderView {
        return slider
    }

    /**
     * The base saves its state first, then the slider adds its own to the same bundle.
     */
    override fun saveState(outState: Bundle) {
        super.saveState(outState)
        slider.saveInstanceState(outState)
    }
}
