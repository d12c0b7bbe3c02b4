/*
 * Runs the private-box screen. It creates a navigator and a drawer controller: a plain
 * DrawerController on tablets, or a helper with a main slider and toolbar on phones. Menu,
 * back-press and lifecycle calls are routed through both. While an action mode is open, the
 * drawer, bottom navigation and toolbar items are locked, and they are unlocked when the mode
 * ends. Download-completion events arrive on the main thread and show a snackbar that can open the
 * file.
 */
package com.daltano.watercat.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.FragmentManager
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.navigator.DrawerController
import com.daltano.watercat.activity.navigator.NavigatorProvider
import com.daltano.watercat.activity.navigator.PrivateBoxActivityDrawerHelper
import com.daltano.watercat.activity.navigator.PrivateBoxActivityNavigator
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.fragment.ActionModeListener
import com.daltano.watercat.fragment.ItemActions
import com.daltano.watercat.preferences.LayoutMode
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util2.closeAndLockDrawer
import com.daltano.watercat.util2.lockSelection
import com.daltano.watercat.util2.onBackPressed
import com.daltano.watercat.util2.unlockDrawer
import com.daltano.watercat.util2.unlockSelection
import com.google.android.material.snackbar.Snackbar
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_private_box.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PrivateBoxActivity : ServiceStartingActivity(), ActionModeListener, NavigatorProvider {

    companion object {
        /**
         * Is in foreground, or stopped?
         */
        var isResumed = false
            /**
             * Only onResume and onPause of this activity change the flag, while other code can
             * read it without holding an instance.
             */
            private set
    }

    lateinit var drawerHelper: DrawerController<PrivateBoxActivity>

    override lateinit var navigator: PrivateBoxActivityNavigator

    /**
     * Set on the first back tap and cleared 1500 ms later, so the activity exits only if a second
     * tap comes within that window.
     */
    private var backPressedOnce = false

    /**
     * The drawer and bottom navigation stay locked until onDestroyActionMode unlocks them, so the
     * user cannot switch sections while items are selected.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu?) {
        drawerLayout.closeAndLockDrawer()
        bottomNavigation.lockSelection()
        menu?.removeItem(R.id.action_move_to_private_box)
        // Disable all menu items of toolbarSpecific
        customAppBar?.apply {
            // Passing null with POP_BACK_STACK_INCLUSIVE pops every back-stack entry at once. This
            // leaves no detail fragment showing, which matches the empty two-column state set just
            // below.
            supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            setState(LayoutMode.TWO_COLUMNS_EMPTY)
            containersLayout!!.state = LayoutMode.TWO_COLUMNS_EMPTY

            val menus = toolbarSpecific.menu
            // These items are enabled again in onDestroyActionMode.
            repeat(menus.size()) {
                menus.getItem(it).isEnabled = false
            }
        }
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        drawerLayout.unlockDrawer()
        bottomNavigation.unlockSelection()
        customAppBar?.toolbarSpecific?.menu?.run {
            repeat(this.size()) {
                getItem(it).isEnabled = true
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_box)

        navigator = PrivateBoxActivityNavigator(this)

        drawerHelper = if (App.isTablet) {
            // On tablets no main slider is passed (null), and the navigation icon becomes a back
            // arrow instead of a drawer toggle.
            DrawerController(this, drawerLayout, filterSlider, null, savedInstanceState)
                .apply {
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setHomeButtonEnabled(true)
                    customAppBar.toolbarGeneral.setNavigationIcon(R.drawable.baseline_arrow_back_24)
                }
        } else {
            PrivateBoxActivityDrawerHelper(this, drawerLayout, mainSlider, filterSlider, toolbar, savedInstanceState)
        }

        customAppBar?.toolbarSpecific?.menu?.removeItem(R.id.action_search)
        supportActionBar?.title = getText(R.string.private_box)

        // Only on first creation. After recreation, the navigator's state comes back through
        // onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            navigator.goToTask(false)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        navigator.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The navigator and drawer write their state into the bundle before super saves the view
        // hierarchy.
        navigator.saveState(outState)
        drawerHelper.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        drawerHelper.drawerToggle?.syncState()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerHelper.drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main_actions, menu)
        menuInflater.inflate(R.menu.menu_main, menu)

        // Remove unwanted items
        menu.removeItem(R.id.action_search)

        // Tablets drop the filter, pause and sort items but keep settings and exit in this menu.
        // Phones remove settings and exit.
        if (App.isTablet) {
            menu.removeItem(R.id.action_filter)
            menu.removeItem(R.id.action_pause)
            menu.removeItem(R.id.action_sort)
            menu.findItem(R.id.nav_exit).title = getText(R.string.exit)
        } else {
            menu.removeItem(R.id.nav_settings)
            menu.removeItem(R.id.nav_exit)
        }

        // The menu is stored before the navigator updates item visibility for its current section.
        optionsMenu = menu
        navigator.updateMenuVisibility()

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle consumes home-button taps. Any other item is first handed to the
        // navigator and then to the default handling.
        if (drawerHelper.drawerToggle?.onOptionsItemSelected(item) == true) {
            return true
        }
        navigator.onMenuItemClick(item)
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        PrivateBoxActivity.isResumed = false
    }

    override fun onResume() {
        super.onResume()
        PrivateBoxActivity.isResumed = true
        // Each return to the foreground asks QueueManager to post a fresh update event.
        QueueManager.postUpdateEvent()
    }

    override fun onDestroy() {
        // The navigator is closed before the activity's coroutine job is cancelled and the
        // activity is destroyed.
        navigator.close()

        job.cancel()
        super.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveMessageEvent(event: MessageEvent) {
        // On tablets the snackbar is anchored to the container layout; on phones it uses the main
        // content view.
        val rootView = if (App.isTablet) containersLayout!! else mainContent
        val msg = getString(R.string.downloaded_successfully, event.extras.getString("name"))
        val snackbar = Snackbar.make(rootView, msg.trim(), Snackbar.LENGTH_LONG)
        snackbar.setAction(R.string.open) {
            DocumentFileUtils.openFile(
                context = it.context,
                ioScope = ioScope,
                uiScope = uiScope,
                path = event.extras.getString("file") ?: return@setAction,
                mimeType = event.extras.getString("mime")
            )
        }
        snackbar.show()
    }

    /**
     * Obtained on first access only, so the activity opens a Realm instance only if something
     * reads this property.
     */
    val realm: Realm by lazy { Realm.getDefaultInstance() }

    override fun onBackPressed() {
        // If the drawer handles the press (for example by closing), nothing else happens.
        if (drawerLayout.onBackPressed()) return

        if (!App.isTablet) {
            handleBackPress()
            return
        }

        // Example: with one entry on the stack, countBefore is 1 and super pops it, so countAfter
        // is 0. In single-column mode the layout then returns to the master column, and the master
        // fragment's highlight is cleared.
        val countBefore =  supportFragmentManager.backStackEntryCount
        if (countBefore == 0) {
            handleBackPress()
        } else {
            super.onBackPressed()

            val countAfter = supportFragmentManager.backStackEntryCount

            // When back pressed then set Column State
            if (countBefore > countAfter && countAfter == 0) {
                if (!App.isTwoColumn) {
                    customAppBar.setState(LayoutMode.SINGLE_COLUMN_MASTER)
                    containersLayout!!.state = LayoutMode.SINGLE_COLUMN_MASTER
                }
                (supportFragmentManager.findFragmentByTag("tag_master") as ItemActions?)?.clearHighlight()
            }
        }
    }

    /**
     * The first call shows a hint and arms the flag. A second call while the flag is still set
     * passes the press to the default handling, which finishes the activity.
     */
    private fun handleBackPress() {
        if (backPressedOnce) {
            super.onBackPressed()
            return
        }

        backPressedOnce = true

        Toast.makeText(this, R.string.please_tap_back_twice, Toast.LENGTH_SHORT).show()

        // The reset is posted on the bottom navigation view, so it runs on the main thread 1500 ms
        // later.
        bottomNavigation.postDelayed({ backPressedOnce = false }, 1500)
    }

    /**
     * onReceiveMessageEvent reads the "name", "file" and "mime" keys from extras.
     */
    data class MessageEvent(private val action: String, val extras: Bundle)
}
