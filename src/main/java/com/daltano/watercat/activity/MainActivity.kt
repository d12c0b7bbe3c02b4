/*
 * Runs the main screen of a download manager. It wires up a navigator and a drawer helper, a
 * floating action button that morphs into a three-entry creation menu, native and interstitial ads
 * gated by an "ad_free" purchase, and the routing of launch intents and EventBus events to the
 * navigator. onCreate builds the content through setupContent before any navigator call, and later
 * callbacks rely on navigator and drawerHelper being set by then. The menu card's tag records
 * whether the menu is open, and back presses, outside touches and action mode all read it to
 * animate the card closed. A coroutine job held in the companion reloads native ads on a fixed
 * interval until it is cancelled.
 */
package com.daltano.watercat.activity

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Rect
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.format.Formatter
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.Keep
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.Toolbar
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.android.billingclient.api.Purchase
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.activity.navigator.MainActivityDrawerHelper
import com.daltano.watercat.activity.navigator.MainActivityNavigator
import com.daltano.watercat.activity.navigator.NavigatorProvider
import com.daltano.watercat.billing.BillingManager
import com.daltano.watercat.preferences.LayoutMode
import com.daltano.watercat.dialog.AddQueueDialog
import com.daltano.watercat.dialog.DialogInputPassword
import com.daltano.watercat.dialog.DialogNewSchedule
import com.daltano.watercat.dialog.NewTaskDialog
import com.daltano.watercat.util2.closeAndLockDrawer
import com.daltano.watercat.util2.noData
import com.daltano.watercat.util2.onBackPressed
import com.daltano.watercat.util2.openWebsite
import com.daltano.watercat.util2.parseIntOrDefault
import com.daltano.watercat.util2.unlockDrawer
import com.daltano.watercat.util2.visible
import com.daltano.watercat.fragment.ActionModeListener
import com.daltano.watercat.fragment.BrowserFragment
import com.daltano.watercat.fragment.Refreshable
import com.daltano.watercat.fragment.ItemActions
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.SettingsActivity
import com.daltano.watercat.storage.StorageMonitor
import com.daltano.watercat.download.PartitionAllocator
import com.daltano.watercat.util.PathBuilder
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.BezierEvaluator
import com.daltano.watercat.util.CurvePoint
import com.daltano.watercat.util.WatercatUpdateManager
import com.daltano.watercat.util.refreshableLazy
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.mikepenz.materialdrawer.util.setItems
import io.codetail.animation.ViewAnimationUtils
import io.realm.Realm
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

/**
 * Implements the password, action-mode, billing and navigator-provider callbacks that the dialogs,
 * fragments and billing client call back into.
 */
class MainActivity : BaseActivity(),
    Toolbar.OnMenuItemClickListener,
    DialogInputPassword.PasswordCallback,
    ActionModeListener,
    BillingManager.BillingUpdatesListener,
    NavigatorProvider {

    /**
     * Saved and restored through StateSaver in onSaveInstanceState and onCreate; set to true once
     * the private box is entered, either through the password callback or through
     * OpenPrivateBoxEvent.
     */
    @State
    var privateBoxLoginCached: Boolean = false

    /**
     * Assigned in setupContent, so every use must come after onCreate has run it.
     */
    override lateinit var navigator: MainActivityNavigator

    lateinit var drawerHelper: MainActivityDrawerHelper

    /**
     * Id of a task to open on the next onResume; 0 means none is pending.
     */
    private var newTaskId = 0

    private lateinit var updateManager: WatercatUpdateManager

    private lateinit var layoutTabCount: View

    private lateinit var textTabCount: TextView

    /**
     * Set only on a first creation that shows ads and stays null otherwise, in which case
     * onDestroy skips the reload.
     */
    private var interstitialAd: InterstitialAd? = null

    /**
     * Rebuilt by each loadNativeAds call; the load listeners read it to learn whether the batch
     * has finished.
     */
    private lateinit var adLoader: AdLoader

    private lateinit var billingManager: BillingManager

    /**
     * Holds the current batch of native ads; the capacity matches the two ads requested per load.
     */
    val nativeAds = ArrayList<UnifiedNativeAd>(2)
    val allowAds2 get() = allowAds
    fun isPrivateBoxLoginCached() = privateBoxLoginCached

    /**
     * Opened on first access and reused by the intent lookups and the ad check in setupContent.
     */
    val realm: Realm by lazy {
        Realm.getDefaultInstance()
    }

    /**
     * True while billingManager holds no "ad_free" purchase.
     */
    val allowAds: Boolean by refreshableLazy(true) {
        authCheck()
    }

    val firebaseAuth: FirebaseAuth by inject()

    private fun authCheck(): Boolean {
        return billingManager.findPurchase("ad_free") == null
    }

    private fun showBatteryOptimizationDialog() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Returns early if the user ticked "don't show again" before, or if battery optimization
        // is already off for the app.
        if (sharedPreferences.getBoolean("dontShowDialogBatteryOptimization", false)
            || App.isBatteryOptimizationDisabled(this)
        ) return
        val intent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If no activity handles this settings action, the dialog would lead nowhere, so it is not
        // shown.
        if (intent.resolveActivity(packageManager) == null) return
        // Captured by the list callback and written in onDismiss, so the choice is kept whichever
        // button closes the dialog.
        var dontShowAgain = false

        MaterialDialog(this)
                .title(R.string.warning)
                .message(R.string.battery_optimization_warning)
                .negativeButton { it.dismiss() }
                .positiveButton {
                    it.dismiss()
                    startActivity(intent)
                }
                .listItemsMultiChoice(
                        items = listOf(getString(R.string.dont_show_again)),
                        waitForPositiveButton = false,
                        allowEmptySelection = true
                ) { _, indices, _ ->
                    dontShowAgain = indices.isNotEmpty()
                }
                .onDismiss {
                    sharedPreferences.edit().putBoolean("dontShowDialogBatteryOptimization", dontShowAgain).apply()
                }
                .show()
    }

    /**
     * Expands the FAB into the menu card. The card is first moved so its centre sits on the FAB's
     * centre. A cubic curve then carries it back to its laid-out corner while a circular reveal
     * grows from the FAB's radius to half the card's diagonal. For a 200 by 120 card, the final
     * radius is hypot(100, 60), about 116.6.
     */
    private fun openMenu() {
        if (!DownloadService.isServiceRunning()) {
            Toast.makeText(this, "Service is not running, there must be something wrong.", Toast.LENGTH_SHORT).show()
            return
        }
        // The FAB stays disabled until runMenuAnimation's end listener enables it again, so
        // repeated taps can't start a second animation.
        fab.cancelPendingInputEvents()
        fab.isEnabled = false
        fab.isClickable = false
        val parent = menuCard.parent as ViewGroup
        val fabAreaTarget = Rect()
        val menuCardAreaReveal = Rect()
        fab.getDrawingRect(fabAreaTarget)
        menuCard.getDrawingRect(menuCardAreaReveal)
        // Both rects are converted into the parent's coordinates, so the difference of their
        // centres below is a real on-screen offset.
        parent.offsetDescendantRectToMyCoords(fab, fabAreaTarget)
        parent.offsetDescendantRectToMyCoords(menuCard, menuCardAreaReveal)
        fab.visibility = View.INVISIBLE
        menuCard.visibility = View.VISIBLE
        val translationX = (fabAreaTarget.centerX() - menuCardAreaReveal.centerX()).toFloat()
        val translationY = (fabAreaTarget.centerY() - menuCardAreaReveal.centerY()).toFloat()
        menuCard.x = (menuCardAreaReveal.left + translationX)
        menuCard.y = (menuCardAreaReveal.top + translationY)
        val menuCardRect = Rect()
        menuCard.getDrawingRect(menuCardRect)
        val centerX = menuCardRect.centerX()
        val centerY = menuCardRect.centerY()
        val finalRadius =
            Math.hypot((menuCardAreaReveal.width() * 0.5f).toDouble(), (menuCardAreaReveal.height() * 0.5f).toDouble()).toFloat()
        val fabRadius = (fab.width / 2).toFloat()
        val circularReveal = ViewAnimationUtils.createCircularReveal(menuCard, centerX, centerY, fabRadius, finalRadius, View.LAYER_TYPE_HARDWARE)
        val left = menuCardAreaReveal.left
        val startX = left + translationX
        val top = menuCardAreaReveal.top
        val startY = top + translationY
        val path = PathBuilder()
        path.addPoint(startX, startY)
        path.addCubicCurve(startX, startY, left.toFloat(), startY, left.toFloat(), top.toFloat())
        // ObjectAnimator resolves "maskLocation" to setMaskLocation and feeds it each CurvePoint
        // that BezierEvaluator produces along the path.
        val animation = ObjectAnimator.ofObject(this, "maskLocation", BezierEvaluator(), *path.getPoints().toTypedArray())
        // Also marks the card as open through its tag.
        setMenuItemsVisible(true)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(circularReveal, animation)
        animatorSet.interpolator = FastOutSlowInInterpolator()
        animatorSet.duration = 300
        animatorSet.start()
    }

    /**
     * First asks the master fragment to insert ads, then starts one shared repeat job if none is
     * running. The job waits 160,000 ms and then calls loadNativeAds(true) on the UI scope every
     * 160,000 ms. Because the job lives in the companion, it outlives this instance until
     * onDestroy or setupContent cancels it.
     */
    private fun startAdTimer() {
        Handler().post {
            val f = supportFragmentManager.findFragmentByTag("tag_master")
            if (f is Refreshable) {
                f.insertAds()
            }
        }

        // The null check keeps a second call from starting a parallel loop.
        if (adTimerJob == null)
            adTimerJob = GlobalScope.launch {
                val adDelayMillis: Long = 160000
                val adRepeatMillis: Long = 160000
                delay(adDelayMillis)

                if (adRepeatMillis <= 0) {
                    uiScope.launch {
                        loadNativeAds(true)
                    }
                } else {
                    while (true) {
                        uiScope.launch {
                            loadNativeAds(true)
                        }
                        delay(adRepeatMillis)
                    }
                }
            }
    }

    /**
     * Inflates one row per icon. The index stored in each row's tag picks the dialog in the shared
     * click listener, so the icons, the texts and the when branches must stay in the same order.
     */
    private fun setupMenuItems() {
        val menuContainer = findViewById<LinearLayout>(R.id.menu_container)
        val menuIcons = intArrayOf(
                R.drawable.baseline_file_download_24,
                R.drawable.baseline_queue_24,
                R.drawable.baseline_schedule_24
        )
        val clickListener = View.OnClickListener { view ->
            runMenuAnimation(false)
            when (view.tag as Int) {
                0 -> NewTaskDialog.show(this@MainActivity, NewTaskDialog.Config())
                1 -> AddQueueDialog.QueueBuilder().show(this@MainActivity)
                2 -> DialogNewSchedule.show(this@MainActivity)
            }
        }
        val menuTexts = intArrayOf(
                R.string.task,
                R.string.queue,
                R.string.schedule
        )
        val inflater = LayoutInflater.from(this)
        menuIcons.indices.forEach {
            val linearLayout = inflater.inflate(R.layout.menu_item_with_icon, menuContainer, false) as LinearLayout
            val textView = linearLayout.findViewById<TextView>(R.id.title)
            val imageView = linearLayout.findViewById<ImageView>(R.id.menu_icon)
            textView.text = resources.getString(menuTexts[it])
            imageView.setImageResource(menuIcons[it])
            linearLayout.contentDescription = textView.text
            linearLayout.tag = it
            menuContainer.addView(linearLayout)
            linearLayout.setOnClickListener(clickListener)
        }
        // Any touch on the reveal layout closes an open menu; returning false lets the touch carry
        // on to the views below.
        findViewById<View>(R.id.revealLayout).setOnTouchListener { _, _ ->
            if (menuCard.tag != null && menuCard.tag as Boolean) {
                runMenuAnimation(false)
            }
            false
        }
    }

    /**
     * With refresh, nativeAds is cleared only when the first new ad arrives, so old ads stay
     * available until a replacement loads. firstTime is per call.
     */
    private fun loadNativeAds(refresh: Boolean = false) {
        var firstTime = refresh
        val builder = AdLoader.Builder(this, this.getString(R.string.ad_id_native))
        builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
            override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
                if (firstTime) {
                    firstTime = false
                    nativeAds.clear()
                }
                nativeAds.add(unifiedNativeAd)
                // Once the loader reports it is done and at least one ad is held, the timer is
                // asked to start; startAdTimer leaves an existing job alone.
                if (!adLoader.isLoading && nativeAds.isNotEmpty()) {
                    startAdTimer()
                }
            }
        })
        builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.e("MainActivity", "The previous native ad failed to load. Attempting to load another.")
                // A failed ad still starts the timer if earlier ads are on hand.
                if (!adLoader.isLoading && nativeAds.isNotEmpty()) {
                    startAdTimer()
                }
            }
        })
        adLoader = builder.build()
        adLoader.loadAds(AdRequest.Builder().build(), 2)
    }

    /**
     * Toggles every inflated row and records the open state in menuCard.tag, which other handlers
     * test before closing the menu.
     */
    private fun setMenuItemsVisible(isVisible: Boolean) {
        val menuContainer = findViewById<LinearLayout>(R.id.menu_container)
        val visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
        (0 until menuContainer.childCount).forEach {
            menuContainer.getChildAt(it).visibility = visibility
        }

        menuCard.tag = isVisible
    }

    override fun onBillingClientSetupFinished() {

    }

    /**
     * For example, 12 open tabs show "9+", and 0 tabs hide the badge.
     */
    fun updateTabCount() {
        val tabCount = BrowserFragment.tabs.size
        layoutTabCount.visibility = if (tabCount > 0) View.VISIBLE else View.INVISIBLE
        textTabCount.text = if (tabCount > 9) "9+" else tabCount.toString()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        updateManager.onUpdateFlowResult(requestCode, resultCode)
        // Returns early only for a cancel that carries no data; a cancel with data still falls
        // through to the when.
        if (resultCode == Activity.RESULT_CANCELED && data == null) return
        when (requestCode) {
            // The result code is passed on as the id of the task or queue whose details are shown.
            1 -> {
                navigator.goToTask()
                navigator.showTaskDetails(resultCode)
            }
            2 -> {
                navigator.goToQueue()
                navigator.showQueueDetails(resultCode)
            }
        }
    }

    /**
     * Back is consumed, in order, by the drawer, an open menu card, the browser fragment and the
     * tablet back-stack rules, and only then by the default handling.
     */
    override fun onBackPressed() {
        if (drawerLayout.onBackPressed()) return

        if (menuCard.tag != null && menuCard.tag as Boolean) {
            runMenuAnimation(false)
            return
        }
        val browserFragment = supportFragmentManager.findFragmentByTag("BrowserActivity_") as BrowserFragment?
        if (browserFragment != null && browserFragment.handleBackPressed()) return

        if (App.isTablet) {
            // On tablets, the back-stack size is compared before and after the default pop to tell
            // what the press did.
            val prevStackCount = supportFragmentManager.backStackEntryCount
            super.onBackPressed()
            val currentStackCount = supportFragmentManager.backStackEntryCount
            when {
                // Popping the last detail entry returns a single-column layout to the master pane
                // and clears the master list's highlight.
                prevStackCount > currentStackCount && currentStackCount == 0 -> {
                    if (!App.isTwoColumn) {
                        customAppBar.setState(LayoutMode.SINGLE_COLUMN_MASTER)
                        containersLayout!!.state = LayoutMode.SINGLE_COLUMN_MASTER
                    }

                    val masterFragment = supportFragmentManager.findFragmentByTag("tag_master") as ItemActions?
                    if (masterFragment != null) {
                        masterFragment.clearHighlight()
                    }
                }
                // On a two-column layout with nothing left to pop, every activity in the task is
                // finished.
                prevStackCount == 0 && currentStackCount == 0 -> if (App.isTwoColumn) {
                    finishAffinity()
                }
            }
            return
        }

        super.onBackPressed()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        drawerHelper.drawerToggle?.onConfigurationChanged(configuration)
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_main)
        billingManager = BillingManager(this, this)
        volumeControlStream = AudioManager.STREAM_MUSIC

        // Restores privateBoxLoginCached before setupContent builds the UI.
        StateSaver.restoreInstanceState(this, bundle)

        // Open browser tabs are kept across recreation and cleared only on a fresh start.
        if (bundle == null) {
            BrowserFragment.tabs.clear()
        }

        // Creates navigator and drawerHelper, which the rest of onCreate and the later callbacks
        // need.
        setupContent(bundle, bundle == null)

        // The update prompt attaches to the inset view on tablets and to the main content
        // otherwise.
        updateManager = WatercatUpdateManager(this, if (App.isTablet) R.id.insetsView else R.id.mainContent)
        lifecycle.addObserver(updateManager)

        // Launch-only work: open the default section, handle the launching intent, start the
        // download service if it is not running, and check for an app update.
        if (bundle == null) {
            navigator.goToTask(false)
            handleIntent(intent)
            if (!DownloadService.isServiceRunning()) startService(Intent(this, DownloadService::class.java))
            updateManager.checkForAppUpdate()
        }

        // Runs on every creation, including recreation; the dialog method itself returns early
        // when it was dismissed for good or is not needed.
        showBatteryOptimizationDialog()
    }

    override fun onCreateOptionsMenu(optionsMenu: Menu): Boolean {
        menuInflater.inflate(
                if (App.isPhone()) R.menu.menu_main
                else R.menu.menu_main_actions,
                optionsMenu)
        // Kept so that navigator.updateMenuVisibility, called next, can reach the menu.
        this.optionsMenu = optionsMenu
        navigator.updateMenuVisibility()
        return super.onCreateOptionsMenu(optionsMenu)
    }

    override fun onDestroy() {
        job.cancel()
        adTimerJob?.cancel()
        adTimerJob = null
        navigator.close()
        billingManager.destroy()
        lifecycle.removeObserver(updateManager)
        // A reload is requested only when more than 2 h (2 × 60 × 60 × 1000 = 7,200,000 ms) have
        // passed since "last_shown_interstitial_ad"; the listener set in setupContent shows the ad
        // once it loads.
        if (interstitialAd != null) {
            val lastRequestDate = get<SharedPreferences>().getLong("last_shown_interstitial_ad", 0)
            val nowTime = System.currentTimeMillis()
            if (nowTime - lastRequestDate > 2.toLong() * 60 * 60 * 1000)
                interstitialAd!!.loadAd(AdRequest.Builder().build())
        }
        super.onDestroy()
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Pause applies to whichever section the navigator has selected.
            R.id.action_pause -> when (navigator.navigationItemId) {
                R.id.queue -> navigator.pauseAllQueue()
                R.id.schedule -> navigator.pauseAllSchedule()
                R.id.task -> navigator.pauseAllTask()
            }
            R.id.action_search -> navigator.openSearchResults()
            R.id.nav_exit -> {
                // Stops the download service before finishing every activity in the task.
                stopService(Intent(this, DownloadService::class.java))
                finishAffinity()
            }
            R.id.nav_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        val actionBarDrawerToggle = drawerHelper.drawerToggle
        // The drawer toggle gets the first chance at the item; if it handles it, the navigator is
        // not told.
        if (actionBarDrawerToggle != null && actionBarDrawerToggle.onOptionsItemSelected(menuItem)) {
            return true
        }
        navigator.onMenuItemClick(menuItem)
        return super.onOptionsItemSelected(menuItem)
    }

    override fun onPause() {
        super.onPause()
        isForeground = false
    }

    override fun onPostCreate(bundle: Bundle?) {
        super.onPostCreate(bundle)
        drawerHelper.drawerToggle?.syncState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageEvent(event: OpenPrivateBoxEvent) {
        // Marks the private box as already unlocked before opening it.
        privateBoxLoginCached = true
        startActivity(Intent(this, PrivateBoxActivity::class.java))
    }

    override fun onRestoreInstanceState(savedState: Bundle) {
        super.onRestoreInstanceState(savedState)
        navigator.restoreState(savedState)
    }

    override fun onResume() {
        super.onResume()
        isForeground = true
        StorageMonitor.refresh()
        EventBus.getDefault().post(DownloadService.MessageEvent(27))
        // A task announced by a "show_new_added_task" event is opened by a runnable posted through
        // the FAB, then cleared so it opens only once.
        if (newTaskId > 0) {
            fab.post {
                navigator.openTask(newTaskId)
                newTaskId = 0
            }
        }
        drawerHelper.updateSettingsIndicator()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        StateSaver.saveInstanceState(this, outState)
        navigator.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Each quota key updates only its own drawer views; unlisted keys go to the base class.
        when (key) {
            "visibleHomeSlidingMenus" -> {
                mainSlider.setItems(*drawerHelper.createDrawerItems().toTypedArray())
            }
            "enableQuota" -> {
                drawerHelper.progressQuota.visible = sharedPreferences.getBoolean(key, false)
                // The three other quota views copy the progress bar's visibility.
                drawerHelper.textViewQuota.visibility = drawerHelper.progressQuota.visibility
                drawerHelper.textViewBudgetQuota.visibility = drawerHelper.progressQuota.visibility
                drawerHelper.quotaDivider.visibility = drawerHelper.progressQuota.visibility
            }
            "quotaLimit" -> {
                drawerHelper.textViewBudgetQuota.text = this.getString(R.string.budget_, Formatter.formatFileSize(this, sharedPreferences.getLong(key, 0)))
                updateQuotaProgress(drawerHelper, sharedPreferences)
            }
            "currentQuota" -> {
                drawerHelper.quota = sharedPreferences.getLong(key, 0)
                drawerHelper.textViewQuota.text = this.getString(R.string.quota_, Formatter.formatFileSize(this, drawerHelper.quota))
                updateQuotaProgress(drawerHelper, sharedPreferences)
            }
            else -> super.onSharedPreferenceChanged(sharedPreferences, key)
        }
    }

    /**
     * Variabel ini terpaksa harus dibuat public
     */
    @Keep
    fun setMaskLocation(location: CurvePoint) {
        // Called by ObjectAnimator with each CurvePoint along the curve; @Keep preserves the name
        // it looks up.
        menuCard.x = location.x
        menuCard.y = location.y
    }

    override fun onPurchasesUpdated(purchases: List<Purchase>) {

    }

    /**
     * Push messages carrying "google.message_id" are dispatched by their numeric "action": 1 opens
     * this app's store page, 2 opens the "url" extra and returns if that extra is absent, and
     * other values do nothing. Other intents either open "openThisUrl" in the browser or go on to
     * the detail handling.
     */
    private fun handleIntent(intent: Intent) {
        val extra = intent.extras ?: return

        if (extra.containsKey("google.message_id")) {
            when (extra.getString("action").parseIntOrDefault()) {
                1 ->
                    openWebsite("https://play.google.com/store/apps/details?id=$packageName")
                2 ->
                    openWebsite(extra.getString("url") ?: return)
            }
        } else {
            when {
                extra.containsKey("openThisUrl") -> navigator.openWebBrowser(extra.getString("openThisUrl"))
                else -> handleDetailIntent(intent)
            }
        }
    }

    /**
     * Scales the FAB between 0 and 1 over 200 ms. Clickable is set first, so a FAB that is
     * shrinking stops taking taps at once.
     */
    private fun animateFab(isShow: Boolean) {
        fab.isClickable = isShow
        if (fab.visibility == View.INVISIBLE) {
            fab.visibility = View.VISIBLE
        }
        val animatorSet = AnimatorSet()
        if (isShow) {
            animatorSet.playTogether(ObjectAnimator.ofFloat(fab, "scaleX", 0f, 1f).setDuration(200),
                    ObjectAnimator.ofFloat(fab, "scaleY", 0f, 1f).setDuration(200))
        } else {
            animatorSet.playTogether(ObjectAnimator.ofFloat(fab, "scaleX", 1f, 0f).setDuration(200),
                    ObjectAnimator.ofFloat(fab, "scaleY", 1f, 0f).setDuration(200))
        }
        animatorSet.start()
    }

    /**
     * Reverses openMenu. The curve runs from the card's laid-out corner to where its centre meets
     * the FAB, while the reveal shrinks from half the diagonal to the FAB's radius, or to 0 when
     * isShow is true. isShow true is the action-mode case: the FAB stays hidden afterwards and the
     * run takes 380 ms instead of 300.
     */
    private fun runMenuAnimation(isShow: Boolean) {
        val parent = menuCard.parent as ViewGroup
        val fabAreaTarget = Rect()
        val menuCardAreaReveal = Rect()
        fab.getDrawingRect(fabAreaTarget)
        menuCard.getDrawingRect(menuCardAreaReveal)
        parent.offsetDescendantRectToMyCoords(fab, fabAreaTarget)
        parent.offsetDescendantRectToMyCoords(menuCard, menuCardAreaReveal)
        val menuCardRect = Rect()
        menuCard.getDrawingRect(menuCardRect)
        val centerX = menuCardRect.centerX()
        val centerY = menuCardRect.centerY()
        val initialRadius =
            Math.hypot((menuCardAreaReveal.width() * 0.5f).toDouble(), (menuCardAreaReveal.height() * 0.5f).toDouble()).toFloat()
        val fabRadius = if (isShow) 0f else fab.width / 2f
        val circularReveal = ViewAnimationUtils.createCircularReveal(menuCard, centerX, centerY, initialRadius, fabRadius, View.LAYER_TYPE_HARDWARE)

        val translationX = (fabAreaTarget.centerX() - menuCardAreaReveal.centerX()).toFloat()
        val translationY = (fabAreaTarget.centerY() - menuCardAreaReveal.centerY()).toFloat()
        val left = menuCardAreaReveal.left
        val startX = left.toFloat()
        val top = menuCardAreaReveal.top
        val startY = top.toFloat()
        val path = PathBuilder()
        path.addPoint(startX, startY)
        path.addCubicCurve(startX, startY, left.toFloat(), startY + translationY, left + translationX, top + translationY)
        val animation = ObjectAnimator.ofObject(this, "maskLocation", BezierEvaluator(), *path.getPoints().toTypedArray())
        // The tag turns false at once, so a second close request during the animation is ignored.
        setMenuItemsVisible(false)
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(circularReveal, animation)
        animatorSet.interpolator = FastOutSlowInInterpolator()
        animatorSet.duration = if (isShow) 380 else 300
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // The card always ends hidden, and the FAB is enabled again either way, undoing
                // the disable in openMenu.
                menuCard.visibility = View.INVISIBLE
                fab.visibility = if (!isShow) View.VISIBLE else View.INVISIBLE
                fab.isEnabled = true
                fab.isClickable = true
            }
        })
        animatorSet.start()
    }

    /**
     * Each action switches section, collapses the search and checks that the row still exists in
     * Realm; a missing id extra looks up id 0. Deleted items get a toast instead of a details
     * screen.
     */
    private fun handleDetailIntent(intent: Intent) {
        when (intent.action ?: return) {
            "open_detail_task" -> {
                navigator.goToTask()
                navigator.collapseSearchView()
                val taskId = intent.getIntExtra("taskId", 0)
                val task = realm.where(DownloadTask::class.java).equalTo("id", taskId)
                if (task.noData()) {
                    Toast.makeText(this, getString(R.string.was_deleted, getString(R.string.task)), Toast.LENGTH_SHORT).show()
                } else {
                    navigator.showTaskDetails(taskId)
                }
            }
            "open_detail_queue" -> {
                navigator.goToQueue()
                navigator.collapseSearchView()
                val queueId = intent.getIntExtra("queueId", 0)
                val queue = realm.where(Queue::class.java).equalTo("id", queueId)
                if (queue.noData()) {
                    Toast.makeText(this, getString(R.string.was_deleted, getString(R.string.queue)), Toast.LENGTH_SHORT).show()
                } else {
                    navigator.showQueueDetails(queueId)
                }
            }
            "open_detail_schedule" -> {
                navigator.goToSchedule()
                navigator.collapseSearchView()
                val schedule = realm.where(QueueItem::class.java).equalTo("id", intent.getIntExtra("scheduleId", 0))
                if (schedule.noData()) {
                    Toast.makeText(this, getString(R.string.was_deleted, getString(R.string.schedule)), Toast.LENGTH_SHORT).show()
                } else {
                    // Also passes the "id" and "asTask" extras, which default to 0 and false.
                    navigator.showScheduleDetails(intent.getIntExtra("scheduleId", 0),
                            intent.getIntExtra("id", 0),
                            intent.getBooleanExtra("asTask", false)
                    )
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveMessageEvent(event: OpenWebBrowserEvent) {
        navigator.openBrowser(null, true)
    }

    private fun setupContent(savedState: Bundle?, isFirstCreate: Boolean) {
        // Cancels any previous ad timer before deciding again whether ads show.
        adTimerJob?.cancel()
        adTimerJob = null
        // Ads show when nobody is signed in, or when the signed-in user has no verified "ad_free"
        // entry in the purchase history.
        val showAds = if (firebaseAuth.currentUser != null) {
            realm.where(PurchaseHistory::class.java)
                    .equalTo("purchase.sku", "ad_free")
                    .equalTo("verified", true)
                    .noData()
        } else {
            true
        }
        if (showAds) {
            loadNativeAds()
        }
        // The interstitial is set up only on a fresh start. Its listener shows the ad as soon as
        // it loads and stores the time it opened.
        if (isFirstCreate && showAds) {
            val ad = InterstitialAd(this)
            ad.adUnitId = getString(R.string.ad_id_interstitial)
            ad.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    interstitialAd?.show()
                }

                override fun onAdOpened() {
                    PreferenceManager.getDefaultSharedPreferences(this@MainActivity).edit()
                            .putLong("last_shown_interstitial_ad", System.currentTimeMillis()).apply()
                }
            }
            interstitialAd = ad
        }
        navigator = MainActivityNavigator(this)
        drawerHelper = MainActivityDrawerHelper(this, savedState)
        setupMenuItems()
        fab.setOnClickListener { openMenu() }
        findViewById<View>(R.id.btnOpenBrowser).setOnClickListener { navigator.openWebBrowser(null) }
        // Assigned before updateTabCount reads them.
        layoutTabCount = findViewById(R.id.layoutTabCount)
        textTabCount = findViewById(R.id.textTabCount)
        updateTabCount()
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread instead of running it inside the post call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveMessageEvent(event: MessageEvent) {
        when (event.action) {
            "update5MinsSpeed" -> {
                // The speed array is stored under the action name itself.
                val intArray = event.extras.getIntArray(event.action) ?: return
                drawerHelper.onSpeedUpdate(intArray)
            }
            "openSnackbar" -> {
                val message = getString(R.string.downloaded_successfully, event.extras.getString("name"))
                val snackbar = Snackbar.make(fab, message.trim(), Snackbar.LENGTH_LONG)
                // Opening the file waits for the snackbar action and is skipped when no file path
                // came with the event.
                snackbar.setAction(R.string.open) {
                    val file = event.extras.getString("file")
                    if (file != null) {
                        DocumentFileUtils.openFile(this, uiScope, ioScope, file, event.extras.getString("mime"))
                    }
                }
                snackbar.show()
            }
            "show_new_added_task" -> newTaskId = event.extras.getInt(event.action, 0)
            "quota" -> {
                drawerHelper.quota = event.extras.getLong("quotaLeft", 0)
                drawerHelper.textViewQuota.text = getString(R.string.quota_, Formatter.formatFileSize(this, drawerHelper.quota))
                // The quota limit for the progress bar is read from the default preferences.
                updateQuotaProgress(drawerHelper, PreferenceManager.getDefaultSharedPreferences(this))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveMessageEvent(event: StorageInfoEvent) {
        drawerHelper.onStorageUpdate(event)
    }

    /**
     * Locks out navigation while items are selected. An open menu card is collapsed with isShow
     * true so the FAB stays hidden; otherwise the FAB shrinks away.
     */
    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu?) {
        drawerLayout.closeAndLockDrawer()
        bottomNavigationMain.hideBottomNavigation()
        btnOpenBrowser.isEnabled = false
        menu?.removeItem(R.id.action_move_out_private_box)

        val appBar = customAppBar
        if (appBar != null) {
            navigator.collapseSearchView()
            val toolbarMenu = appBar.toolbarSpecific.menu
            (0 until toolbarMenu.size()).forEach { toolbarMenu.getItem(it).isEnabled = false }
        }

        if (menuCard.tag != null && menuCard.tag as Boolean) {
            runMenuAnimation(true)
            return
        }

        animateFab(false)
    }

    /**
     * Undoes onPrepareActionMode and grows the FAB back.
     */
    override fun onDestroyActionMode(actionMode: ActionMode) {
        drawerLayout.unlockDrawer()
        bottomNavigationMain.restoreBottomNavigation()
        btnOpenBrowser.isEnabled = true

        val appBar = customAppBar
        if (appBar != null) {
            val toolbar = appBar.toolbarSpecific
            val toolbarMenu = toolbar.menu
            if (toolbarMenu != null) {
                (0 until toolbarMenu.size()).forEach { toolbarMenu.getItem(it).isEnabled = true }
            }
        }

        animateFab(true)
    }

    /**
     * Continues to the screen the password dialog was guarding; other keys do nothing.
     */
    override fun onPasswordConfirmed(screenKey: String?) {
        when (screenKey) {
            "screenWebBrowser" -> navigator.openBrowser(null, true)
            "screenPrivateBox" -> {
                privateBoxLoginCached = true
                startActivity(Intent(this, PrivateBoxActivity::class.java))
            }
        }
    }

    private fun updateQuotaProgress(helper: MainActivityDrawerHelper, sharedPreferences: SharedPreferences) {
        // A missing limit reads as 1. For example, a quota of 250 against a limit of 1000 gives
        // 250 × 100 / 1000 = 25.
        val quotaLimit = sharedPreferences.getLong("quotaLimit", 1)
        // guards against a zero or negative limit
        helper.progressQuota.progress = (helper.quota * 100 / (if (quotaLimit >= 1) quotaLimit else 1)).toInt()
    }

    /**
     * Carries an action name and its extras; handlers read the extras by keys that depend on the
     * action.
     */
    data class MessageEvent(val action: String, val extras: Bundle) {

        /**
         * Builds the Bundle from a lambda, e.g. MessageEvent("quota") { it.putLong("quotaLeft", n) }.
         */
        constructor(action: String, extrasFiller: (Bundle) -> Unit) : this(action, Bundle().also(extrasFiller))
    }

    /**
     * Passed straight to drawerHelper.onStorageUpdate.
     */
    class StorageInfoEvent(val storageInfos: List<PartitionAllocator.PartitionStat>)

    /**
     * An empty marker; its type alone selects the subscriber, as with OpenWebBrowserEvent.
     */
    class OpenPrivateBoxEvent

    class OpenWebBrowserEvent

    companion object {

        /**
         * Written by onResume and onPause and readable from other classes.
         */
        var isForeground = false
            private set

        /**
         * Kept at class level, so one refresh loop is shared by all instances of this activity.
         */
        private var adTimerJob: Job? = null
    }
}
