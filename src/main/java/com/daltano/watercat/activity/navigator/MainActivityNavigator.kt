/*
 * Drives navigation for the main screen. Construction wires the listeners, menu clicks map to
 * pause, sort, filter, search, settings and exit, and the open methods jump straight to a
 * schedule, queue or task entry. Each jump sets the section's filter, switches section, refreshes
 * the menu, shows the entry's details and, on tablets, highlights it in the master list. Opening
 * the web browser skips any check when the browser fragment already exists, protection is off or
 * no verified purchase is found. Otherwise it asks for a fingerprint or a password first, and
 * openBrowser then shows or reuses the browser fragment.
 */
package com.daltano.watercat.activity.navigator

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.biometric.BiometricPrompt
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.dialog.DialogInputPassword
import com.daltano.watercat.fragment.BrowserFragment
import com.daltano.watercat.fragment.ItemActions
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.settings.SettingsActivity
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.closeAndLockDrawer
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.hasPasswordProvider
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import org.greenrobot.eventbus.EventBus
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.concurrent.Executors

class MainActivityNavigator(private val activity: MainActivity) : BaseActivityNavigator(activity,
        activity.realm,
        activity.findViewById<AHBottomNavigation>(ViewIds.bottomNavigationMain),
        activity.findViewById<DrawerLayout>(ViewIds.drawerLayout)), KoinComponent {


    /**
     * Injected through Koin on first access. Only openWebBrowser reads it here.
     */
    private val settings: AppSettings by inject()
    /**
     * Built on first use. The callback runs on this executor's thread, not the main thread.
     * Success only posts OpenWebBrowserEvent, and failures are not handled here.
     */
    private val biometricPrompt: BiometricPrompt by lazy {
        val executor = Executors.newSingleThreadExecutor()
        BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                EventBus.getDefault().post(MainActivity.OpenWebBrowserEvent())
            }
        })
    }

    init {
        setupListeners()
    }

    /**
     * Does nothing on phones or when no fragment is tagged tag_master. The highlight is posted
     * through the FAB view, so it runs on a later pass of the main thread's queue, after the
     * section switch its callers make just before it.
     */
    private fun updateMasterFragment(fileId: Int) {
        if (App.isTablet) {
            (activity.supportFragmentManager.findFragmentByTag("tag_master") as ItemActions?)?.let {
                activity.findViewById<FloatingActionButton>(ViewIds.fab).post {
                    it.highlightItem(fileId)
                }
            }
        }
    }

    fun pauseAllSchedule() {
        // Schedules are paused only by posting a DownloadService.MessageEvent with code 18 for
        // whichever subscriber handles it. Nothing here waits for a result.
        EventBus.getDefault().post(DownloadService.MessageEvent(18))
    }

    /**
     * scheduleCategoryFilter 0 means the active list and 1 the scheduled list, as set below.
     * Example: called with activeScheduleNav = true while the filter is 1, selectedDrawer resets
     * to 0 and the filter becomes 0 before goToSchedule runs.
     */
    fun navigateToTab(scheduleId: Int, slotNumber: Int, activeScheduleNav: Boolean) {
        // Switching between the active and the scheduled list resets the drawer selection
        if ((activeScheduleNav && scheduleCategoryFilter == 1) || (!activeScheduleNav && scheduleCategoryFilter == 0))
            selectedDrawer = 0
        scheduleCategoryFilter = if (activeScheduleNav) 0 else 1
        goToSchedule()
        updateMenuVisibility()
        showScheduleDetails(scheduleId, slotNumber, activeScheduleNav)
        updateMasterFragment(scheduleId)
        // Keeps the side NavigationView's checked item in step. The ?. skips this when
        // findViewById finds no such view.
        activity.findViewById<NavigationView>(ViewIds.navViewSide)?.setCheckedItem(R.id.schedule)
    }

    fun openWebBrowser(url: String?) {
        val browserFragment = activity.supportFragmentManager.findFragmentByTag("BrowserActivity_")
        val user = activity.firebaseAuth.currentUser

        // Returns false without any Realm query when nobody is signed in.
        fun hasWebBrowserPurchase(): Boolean {
            return user != null && realm.where(PurchaseHistory::class.java).run {
                equalTo("purchase.sku", "protected_web_browser")
                equalTo("verified", true)
                exists()
            }
        }

        // The browser opens with no check when its fragment exists, when protection is off, or
        // when no signed-in user has a verified protected_web_browser purchase.
        if (browserFragment != null || !settings.isProtectWebBrowser || !hasWebBrowserPurchase()) {
            openBrowser(url, true)
        } else {
            // Fingerprint is used only when that setting is on and the user has a password
            // provider. Otherwise the password dialog for key screenWebBrowser is shown, and its
            // result is not handled in this method.
            if (settings.isEnableFingerprintWebBrowser && user.hasPasswordProvider()) {
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                        .setTitle(activity.getText(R.string.web_browser))
                        .setDescription(activity.getText(R.string.use_fingerprint_to_enter))
                        .setNegativeButtonText(activity.getText(android.R.string.cancel))
                        .build()
                // Success does not open the browser here. It only posts OpenWebBrowserEvent from the
                // callback.
                biometricPrompt.authenticate(promptInfo)
            } else {
                DialogInputPassword.show(activity, "screenWebBrowser", activity.getString(R.string.web_browser), activity.getString(R.string.feature_needs_login_password))
            }
        }
    }

    fun openQueue(queueId: Int) {
        queueStatusFilter = 0
        goToQueue()
        updateMenuVisibility()
        showQueueDetails(queueId)
        updateMasterFragment(queueId)
        activity.findViewById<NavigationView>(ViewIds.navViewSide)?.setCheckedItem(R.id.queue)
    }

    fun openTask(taskId: Int) {
        taskStatusFilter = 0
        goToTask()
        updateMenuVisibility()
        showTaskDetails(taskId)
        updateMasterFragment(taskId)
        activity.findViewById<NavigationView>(ViewIds.navViewSide)?.setCheckedItem(R.id.task)
    }

    /**
     * Always reports the click as handled, even for ids not listed. Pause acts on the section in
     * navigationItemId, and other sections do nothing.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_pause -> {
                when (navigationItemId) {
                    R.id.task -> pauseAllTask()
                    R.id.queue -> pauseAllQueue()
                    R.id.schedule -> pauseAllSchedule()
                }
            }
            R.id.action_sort -> showSortDialog()
            R.id.action_filter -> activity.findViewById<DrawerLayout>(ViewIds.drawerLayout).openDrawer(GravityCompat.END)
            R.id.action_search -> openSearchResults()
            R.id.nav_settings -> activity.startActivity(Intent(activity, SettingsActivity::class.java))
            R.id.nav_exit -> {
                // The download service is stopped before finishAffinity closes this activity and
                // those below it in the task with the same affinity.
                activity.stopService(Intent(activity, DownloadService::class.java))
                activity.finishAffinity()
            }
        }
        return true
    }

    override fun getDrawerNavigator(): DrawerController<*> {
        return activity.drawerHelper
    }

    override fun getDrawerSliderView(): MaterialDrawerSliderView {
        return activity.findViewById(ViewIds.mainSlider)
    }

    override fun restoreState(savedInstanceState: Bundle?) {
        super.restoreState(savedInstanceState)
        // When a saved bundle exists and isBrowsing is true after super.restoreState, the browser
        // is shown again without animation. A null url leaves the existing fragment's page alone.
        if (isBrowsing && savedInstanceState != null)
            openBrowser(null, false)
    }

    fun openBrowser(url: String?, animate: Boolean) {
        // Set first, so that a later restoreState can tell the browser was showing.
        isBrowsing = true
        bottomNavigation.hideBottomNavigation()
        activity.findViewById<DrawerLayout>(ViewIds.drawerLayout).closeAndLockDrawer()
        activity.findViewById<FrameLayout>(ViewIds.browserFrame)!!.visibility = View.VISIBLE
        if (animate) {
            ViewUtils.fadeIn(activity.findViewById<FrameLayout>(ViewIds.browserFrame)!!)
        }

        val fm = activity.supportFragmentManager
        val browserFragment = fm.findFragmentByTag("BrowserActivity_") as BrowserFragment?
        val ft = fm.beginTransaction()
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
        // A new fragment is built with the url only when none is tagged BrowserActivity_. An
        // existing one is shown and sent to the url only if url is non-null, so openBrowser(null,
        // …) keeps its current page.
        if (browserFragment == null) {
            ft.replace(R.id.browserFrame, BrowserFragment.newInstance(url), "BrowserActivity_")
            ft.commit()
        } else {
            ft.show(browserFragment)
            ft.commit()
            if (url != null)
                browserFragment.openUrl(url, true)
        }
    }
}
