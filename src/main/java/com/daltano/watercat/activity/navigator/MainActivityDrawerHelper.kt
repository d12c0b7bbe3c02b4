/*
 * Builds and drives the main screen's navigation drawer: it inflates a header with storage usage,
 * a download quota bar, start/stop buttons and a download speed chart, fills the slider with menu
 * items chosen by feature settings and device type, and routes item clicks to in-screen
 * navigation, other activities, dialogs or EventBus messages. Storage figures come from two
 * sources that write the same header views: a background scan started in bindStorageViews, and
 * StorageInfoEvent pushes handled by onStorageUpdate. The chart gets a zero-valued dataset at
 * setup so that onSpeedUpdate can swap the values of dataset 0 in place. The header views are
 * lateinit and are bound only when the main slider exists at construction, so the public update
 * methods depend on that.
 */
package com.daltano.watercat.activity.navigator

import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.afollestad.materialdialogs.utils.MDUtil
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.activity.PrivateBoxActivity
import com.daltano.watercat.activity.ShopActivity
import com.daltano.watercat.connect.listener.FileJoiner
import com.daltano.watercat.dialog.DialogCheckFileHash
import com.daltano.watercat.dialog.DialogFileJoiner
import com.daltano.watercat.dialog.DialogInputPassword
import com.daltano.watercat.dialog.TaskFromTxtDialog
import com.daltano.watercat.fragment.ItemActions
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.preferences.StoragePaths
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.settings.SettingsActivity
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.FormatUtils
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.widget.CheckableLinearLayout
import com.daltano.watercat.widget.CustomAppBar
import com.daltano.watercat.util2.hasPasswordProvider
import com.daltano.watercat.util2.toastOnLongClick
import com.daltano.watercat.util2.visible
import com.daltano.watercat.widget.IndicatorDrawerItem
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.ValueFormatter
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.SectionDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.iconRes
import com.mikepenz.materialdrawer.model.interfaces.nameRes
import com.mikepenz.materialdrawer.util.updateItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import io.realm.Realm
import kotlinx.coroutines.launch
import net.cachapa.expandablelayout.ExpandableLayout
import org.greenrobot.eventbus.EventBus
import java.util.ArrayList
import java.util.concurrent.Executors

/**
 * Hands the drawer layout and the filter slider to DrawerController; on tablets the toolbar is the
 * custom app bar's general toolbar, otherwise the standalone toolbar view, and the safe call
 * leaves it null if the app bar is absent.
 */
class MainActivityDrawerHelper(
    private val mainActivity: MainActivity,
    savedInstanceState: Bundle?,
) : DrawerController<MainActivity>(
    mainActivity,
    mainActivity.findViewById<DrawerLayout>(ViewIds.drawerLayout),
    mainActivity.findViewById<MaterialDrawerSliderView>(ViewIds.filterSlider),
    (if (App.isTablet) mainActivity.findViewById<CustomAppBar>(ViewIds.customAppBar)?.toolbarGeneral else mainActivity.findViewById<Toolbar>(ViewIds.toolbar)),
    savedInstanceState
) {

    /**
     * Storage row views, written first by the background scan in bindStorageViews and later by
     * onStorageUpdate; the SD card ones are hidden or shown together by setSdcardVisibility.
     */
    private lateinit var progressInternalStorage: ProgressBar
    private lateinit var textInternalStorageFree: TextView
    private lateinit var textSDCardStorageFree: TextView
    private lateinit var textInternalStorageAllocated: TextView
    private lateinit var textSDCardStorageAllocated: TextView
    private lateinit var textSDCardStorage: TextView
    private lateinit var progressSdcard: ProgressBar
    private lateinit var dividerInternalStorage: View
    private lateinit var sdcardDivider: View
    private lateinit var sdCardIcon: View

    /**
     * Header speed texts and chart; onSpeedUpdate rewrites all three on each update.
     */
    private lateinit var txtPerMin: TextView
    private lateinit var txtPerAvg: TextView
    private lateinit var chart: LineChart

    /**
     * Quota widgets are public; quota holds the value of the currentQuota preference as read when
     * the header was bound.
     */
    lateinit var quotaDivider: View
    lateinit var progressQuota: ProgressBar
    lateinit var textViewQuota: TextView
    lateinit var textViewBudgetQuota: TextView
    var quota = 0L
    /**
     * Built on first use by the private box item; the callback runs on its own single-thread
     * executor, not the main thread, and only a successful authentication posts an event.
     */
    private val biometricPrompt by lazy {
        BiometricPrompt(
            mainActivity,
            Executors.newSingleThreadExecutor(),
            BiometricAuthCallback()
        )
    }

    /**
     * Header binding and item creation happen only when the main slider is in the layout; the
     * click listener setup below tolerates a missing slider on its own.
     */
    init {
        val drawerView =
            mainActivity.findViewById<MaterialDrawerSliderView?>(ViewIds.mainSlider)
        if (drawerView != null) {
            val headerView =
                mainActivity.layoutInflater.inflate(R.layout.nav_header_speed_graph, null)
            // Storage views must be bound before the header is attached, because the background
            // refresh started inside writes to them.
            bindStorageViews(headerView)
            bindQuotaViews(headerView)
            drawerView.headerView = headerView
            drawerView.headerDivider = false
            drawerView.hasStableIds = true
            // Stable ids let the slider track items by the identifiers 0 to 9 assigned in
            // createDrawerItems.
            drawerView.itemAdapter.add(createDrawerItems())
            // Selects the Task item by default; the saved state applied next can replace this
            // selection after a configuration change.
            drawerView.setSelection(0L)
            drawerView.setSavedInstance(savedInstanceState)
        }

        setupDrawerItemClick()
    }

    private fun bindStorageViews(headerView: View) {
        val textInternalStorage = headerView.findViewById<TextView>(R.id.textInternalStorage)
        textSDCardStorage = headerView.findViewById(R.id.textSDCardStorage)
        // Zero bytes formatted for the locale, used as a placeholder in the free and allocated
        // texts until real figures arrive.
        val dummyStr = Formatter.formatFileSize(mainActivity, 0L)
        textInternalStorageAllocated =
            headerView.findViewById<TextView>(R.id.textInternalStorageAllocated).apply {
                text = mainActivity.getString(R.string.allocated_, dummyStr)
            }
        textInternalStorageFree =
            headerView.findViewById<TextView>(R.id.textInternalStorageFree).apply {
                text = mainActivity.getString(R.string.free_, dummyStr)
            }
        textSDCardStorageFree =
            headerView.findViewById<TextView>(R.id.textSDCardStorageFree).apply {
                text = mainActivity.getString(R.string.free_, dummyStr)
            }
        textSDCardStorageAllocated =
            headerView.findViewById<TextView>(R.id.textSDCardStorageAllocated).apply {
                text = mainActivity.getString(R.string.allocated_, dummyStr)
            }
        sdCardIcon = headerView.findViewById(R.id.iconStorage2)
        progressInternalStorage = headerView.findViewById(R.id.progressInternalStorage)
        progressSdcard = headerView.findViewById(R.id.progressSDCardStorage)

        val iconDividerColor = MDUtil.resolveColor(
            mainActivity,
            attr = android.R.attr.textColorSecondary
        )
        dividerInternalStorage = headerView.findViewById<View>(R.id.divider1).apply {
            setBackgroundColor(iconDividerColor)
        }
        sdcardDivider = headerView.findViewById<View>(R.id.divider2).apply {
            setBackgroundColor(iconDividerColor)
        }

        // Re-reads storage on the IO scope and then posts the results to the UI scope; it runs
        // once at setup and again each time the refresh button is tapped.
        val updateSpace = {
            mainActivity.ioScope.launch {
                Realm.getDefaultInstance().use { realm ->
                    val sdcardTask = realm.where(DownloadTask::class.java).apply {
                        not()
                        beginsWith("saveAddress", "/")
                        or()
                        not()
                        beginsWith("temp", "/")
                    }.findFirst()
                    // Picks the task's folder if it does not begin with "/", else its tempPath
                    // under the same rule, else null; a path that does not begin with "/" is
                    // treated as the SD card location throughout this block.
                    var sdcardPath = sdcardTask?.run {
                        if (folder?.startsWith("/") == false) folder else {
                            if (tempPath?.startsWith("/") == false) tempPath else null
                        }
                    }
                    // No task is saved outside internal storage, so fall back to the configured paths
                    if (sdcardPath?.startsWith("/") != false) {
                        val settingsSdcardPath = mainActivity.settings.tempDir
                        // When both configured paths qualify, saveDir is checked second and wins;
                        // for example a tempDir and a saveDir that both lack a leading "/" leave
                        // sdcardPath equal to saveDir.
                        if (settingsSdcardPath?.startsWith("/") == false) sdcardPath = settingsSdcardPath
                        val defaultSavePath = mainActivity.settings.saveDir
                        if (defaultSavePath?.startsWith("/") == false) sdcardPath = defaultSavePath
                    }

                    // A null path also counts as no SD card, so sdcardTotal, sdcardUsage and the
                    // free text fall back to zero values and the SD rows are hidden.
                    val sdcardExists = sdcardPath?.startsWith("/") == false
                    val internalStoragePath = StoragePaths.internalStoragePath()
                    val internalTotal = DocumentFileUtils.getTotalSpace(mainActivity, internalStoragePath)
                    val sdcardTotal = if (sdcardExists)
                        DocumentFileUtils.getTotalSpace(mainActivity, sdcardPath!!) else 0L

                    val internalCapacity =
                        "Internal: ${Formatter.formatFileSize(mainActivity, internalTotal)}"
                    val sdcardCapacity =
                        "SD Card: ${Formatter.formatFileSize(mainActivity, sdcardTotal)}"
                    // Usage as a percentage of total space; for example 32 GB used of 64 GB gives
                    // 50f, and toInt below truncates any fraction before it reaches the progress
                    // bar.
                    val internalUsage =
                        DocumentFileUtils.getUsedSpace(mainActivity, internalStoragePath) * 100f / internalTotal
                    val sdcardUsage = if (sdcardExists) DocumentFileUtils.getUsedSpace(mainActivity, sdcardPath!!) * 100f / sdcardTotal else 0f
                    val sdcardFreeSpace = if (sdcardExists) {
                        mainActivity.getString(
                            R.string.free_,
                            Formatter.formatFileSize(
                                mainActivity,
                                DocumentFileUtils.getAvailableSpace(mainActivity, sdcardPath!!)
                            )
                        )
                    } else {
                        mainActivity.getString(R.string.free_, dummyStr)
                    }
                    // View writes are sent to the UI scope because this coroutine runs on the IO
                    // scope.
                    mainActivity.uiScope.launch {
                        textInternalStorage.text = internalCapacity
                        textSDCardStorage.text = sdcardCapacity
                        textSDCardStorageFree.text = sdcardFreeSpace
                        progressInternalStorage.progress = internalUsage.toInt()
                        progressSdcard.progress = sdcardUsage.toInt()
                        setSdcardVisibility(sdcardExists)
                        // Posts a MessageEvent with code 28 to EventBus once the new figures are
                        // on screen.
                        EventBus.getDefault().post(DownloadService.MessageEvent(28))
                    }
                }
            }
        }
        // Runs the scan immediately so the header shows real capacities soon after the drawer is
        // built.
        updateSpace()
        headerView.findViewById<View>(R.id.refreshStorage).apply {
            setOnClickListener { updateSpace() }
            toastOnLongClick("Refresh storage information")
        }
    }

    private fun bindQuotaViews(headerView: View) {
        txtPerMin = headerView.findViewById(R.id.txt_speed_per_min)
        txtPerAvg = headerView.findViewById(R.id.txt_speed_per_5min)

        progressQuota = headerView.findViewById(R.id.progressQuota)
        quota = mainActivity.settings.preferences.getLong("currentQuota", 0L)
        val quotaLimit = mainActivity.settings.preferences.getLong("quotaLimit", 0L)
        // Quota as a percentage of the limit, with a limit below 1 replaced by 1 to avoid dividing
        // by zero; quota 512 with limit 1024 gives 50, while limit 0 gives quota times 100.
        progressQuota.progress = (quota * 100 / (if (quotaLimit < 1) 1L else quotaLimit)).toInt()
        textViewQuota = headerView.findViewById<TextView>(R.id.text_quota).apply {
            text = mainActivity.getString(R.string.quota_, Formatter.formatFileSize(mainActivity, quota))
        }
        textViewBudgetQuota = headerView.findViewById<TextView>(R.id.text_budget).apply {
            text = mainActivity.getString(R.string.budget_, Formatter.formatFileSize(mainActivity, quotaLimit))
        }

        // The quota bar's visibility follows the isEnableQuota setting, and the texts and divider
        // below copy it so the whole quota block shows or hides as one.
        progressQuota.visible = mainActivity.settings.isEnableQuota
        textViewQuota.visibility = progressQuota.visibility
        textViewBudgetQuota.visibility = progressQuota.visibility

        val iconDividerColor = MDUtil.resolveColor(
            mainActivity,
            attr = android.R.attr.textColorSecondary
        )
        quotaDivider = headerView.findViewById<View>(R.id.divider3).apply {
            setBackgroundColor(iconDividerColor)
            this.visibility = progressQuota.visibility
        }

        val expandableLayout = headerView.findViewById<ExpandableLayout>(R.id.expandable_layout)
        expandableLayout.setInterpolator(FastOutSlowInInterpolator())
        val expandImageView = headerView.findViewById<ImageView>(R.id.image_checked)
        val checkableLinearLayout = headerView.findViewById<CheckableLinearLayout>(R.id.checkable_layout)
        // Toggles the checkable row and keeps the arrow icon and the expandable section in step
        // with its checked state.
        checkableLinearLayout.setOnClickListener {
            checkableLinearLayout.isChecked = !checkableLinearLayout.isChecked
            expandImageView.setImageResource(if (checkableLinearLayout.isChecked) R.drawable.baseline_expand_less_24 else R.drawable.baseline_expand_more_24)
            if (checkableLinearLayout.isChecked) {
                expandableLayout.expand()
            } else {
                expandableLayout.collapse()
            }
        }

        // Both buttons post fixed MessageEvent codes, 3 for start and 4 for stop, through the
        // stateless listener objects below.
        headerView.findViewById<View>(R.id.btn_start).setOnClickListener(StartDownloadClickListener)
        headerView.findViewById<View>(R.id.btn_stop).setOnClickListener(StopDownloadClickListener)

        chart = headerView.findViewById(R.id.chart)
        // The chart is display-only: no offsets, description, right axis, touch, scaling or
        // dragging.
        chart.setViewPortOffsets(0f, 0f, 0f, 0f)
        chart.description.isEnabled = false
        chart.axisRight.isEnabled = false
        chart.setTouchEnabled(false)
        chart.setScaleEnabled(false)
        chart.setDragEnabled(false)

        val hindVadodaraFont = ResourcesCompat.getFont(mainActivity, R.font.hind_vadodara)

        chart.axisLeft.apply {
            typeface = hindVadodaraFont
            setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART)
            setLabelCount(5, false)
            setDrawGridLines(true)
            setDrawZeroLine(false)
            setDrawAxisLine(false)
            axisMinimum = 0f
            textColor = MDUtil.resolveColor(
                mainActivity,
                attr = android.R.attr.textColorPrimary
            )
            // Labels at or below zero are left blank, so the baseline carries no text; other
            // values show as a short file size per minute.
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return if (value <= 0) "" else
                        "${Formatter.formatShortFileSize(mainActivity, value.toLong())}/${mainActivity.getString(R.string.min)}"
                }
            }
        }

        chart.xAxis.apply {
            typeface = hindVadodaraFont
            position = XAxis.XAxisPosition.BOTTOM_INSIDE
            setLabelCount(5, false)
            setDrawGridLines(false)
            setDrawAxisLine(false)
            granularity = 1f
            textColor = chart.axisLeft.textColor
            // X values are the sample positions 1 to 5 set by the zero dataset and by
            // onSpeedUpdate, each shown through the minutesFloat string.
            valueFormatter = object : ValueFormatter() {
                override fun getFormattedValue(value: Float): String {
                    return mainActivity.getString(R.string.minutesFloat, value)
                }
            }
        }

        // Five entries at x 1 to 5 with y 0 give the chart its single dataset at index 0, which
        // onSpeedUpdate later casts and refills instead of building a new one.
        val zeroData = ArrayList<Entry>(5)
        for (x in 1..5) {
            zeroData.add(Entry(x.toFloat(), 0f))
        }
        val zeroDataSet = LineDataSet(zeroData, null)
        zeroDataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
        zeroDataSet.form = Legend.LegendForm.NONE
        zeroDataSet.setDrawValues(false)
        zeroDataSet.setDrawCircles(false)
        zeroDataSet.setDrawFilled(true)
        val highlightColor = MDUtil.resolveColor(
            mainActivity,
            attr = R.attr.colorAccent
        )
        zeroDataSet.color = highlightColor
        zeroDataSet.fillColor = highlightColor
        zeroDataSet.highLightColor = highlightColor
        // Fill alpha is on a 0 to 255 scale, so 200 keeps the area under the curve mostly opaque
        // in the accent colour.
        zeroDataSet.fillAlpha = 200

        val lineData = LineData(zeroDataSet)
        lineData.setValueTextSize(9f)
        lineData.setDrawValues(false)

        chart.data = lineData

        // Starts both speed texts at zero until the first onSpeedUpdate call.
        txtPerMin.text = mainActivity.getString(R.string.last_,
            FormatUtils.formatSpeed(mainActivity, 0L, "" + mainActivity.getString(R.string.min)))
        txtPerAvg.text = mainActivity.getString(R.string.average_,
            FormatUtils.formatSpeed(mainActivity, 0L, "" + mainActivity.getString(R.string.mins)))
    }

    /**
     * Builds the list in display order; items 0 to 2 are always present, private box and the tools
     * depend on visibleHomeSlidingMenus, and settings and shutdown appear only on phones.
     */
    fun createDrawerItems(): List<IDrawerItem<*>> {
        val availableFeatures = mainActivity.settings.visibleHomeSlidingMenus
        val items = mutableListOf<IDrawerItem<*>>(
            createDrawerItem(0L, R.string.task, R.drawable.baseline_file_download_24, true),
            createDrawerItem(1L, R.string.queue, R.drawable.baseline_queue_24, true),
            createDrawerItem(2L, R.string.schedule, R.drawable.baseline_schedule_24, true),
            DividerDrawerItem()
        )
        if (availableFeatures.contains("privateBox")) {
            items += createDrawerItem(3L, R.string.private_box, R.drawable.baseline_lock_24, false)
        }

        // On tablets no item has identifier 4, so updateSettingsIndicator finds nothing and
        // returns early there.
        if (!App.isTablet)
            items += IndicatorDrawerItem().apply {
                identifier = 4L
                nameRes = R.string.settings
                iconRes = R.drawable.baseline_settings_24
                isSelectable = false
                isIconTinted = true
                typeface = this@MainActivityDrawerHelper.typeface
            }

        items += createDrawerItem(5L, R.string.shop, R.drawable.baseline_shop_24, false)

        if (!App.isTablet)
            items += createDrawerItem(6L, R.string.shutdown, R.drawable.baseline_power_settings_new_24, false)

        // The Tools header is added only when at least one of the three tool items below will
        // follow it.
        if (availableFeatures.contains("fileJoiner") || availableFeatures.contains("taskFromFile") || availableFeatures.contains(
                "hashChecker")
        ) {
            items += SectionDrawerItem().apply {
                nameRes = R.string.tools
            }
        }

        if (availableFeatures.contains("fileJoiner")) {
            items += createDrawerItem(7L, R.string.file_joiner, R.drawable.baseline_widgets_24, false)
        }

        if (availableFeatures.contains("taskFromFile")) {
            items += createDrawerItem(8L, R.string.task_from_file, R.drawable.baseline_description_24, false)
        }

        if (availableFeatures.contains("hashChecker")) {
            items += createDrawerItem(9L, R.string.check_file_hash, R.drawable.baseline_compare_arrows_24, false)
        }

        return items
    }

    /**
     * Stateless listener shared by the start button; it posts MessageEvent code 3.
     */
    private object StartDownloadClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            EventBus.getDefault().post(DownloadService.MessageEvent(3))
        }
    }

    /**
     * Stateless listener shared by the stop button; it posts MessageEvent code 4.
     */
    private object StopDownloadClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            EventBus.getDefault().post(DownloadService.MessageEvent(4))
        }
    }

    /**
     * Only success is overridden, so errors, cancellation and failed attempts post nothing and
     * leave the private box closed.
     */
    private class BiometricAuthCallback : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            EventBus.getDefault().post(MainActivity.OpenPrivateBoxEvent())
        }
    }

    /**
     * Partitions whose key begins with "/" update the internal row; any other key updates the SD
     * card rows and makes them visible, and with several such partitions the last one in the list
     * wins.
     */
    fun onStorageUpdate(event: MainActivity.StorageInfoEvent) {
        event.storageInfos.forEach { partition ->
            if (partition.partitionKey.startsWith("/")) {
                progressInternalStorage.progress = partition.percent
                textInternalStorageAllocated.text =
                    mainActivity.getString(R.string.allocated_, partition.allocated)
                textInternalStorageFree.text = mainActivity.getString(R.string.free_, partition.free)
            } else {
                progressSdcard.progress = partition.percent
                textSDCardStorageAllocated.text =
                    mainActivity.getString(R.string.allocated_, partition.allocated)
                textSDCardStorageFree.text = mainActivity.getString(R.string.free_, partition.free)
                textSDCardStorage.text = "SD Card: ${partition.capacity}"
                setSdcardVisibility(true)
            }
        }
    }

    /**
     * Hides or shows every SD card view together, using GONE so the hidden rows take no space in
     * the header.
     */
    private fun setSdcardVisibility(isVisible: Boolean) {
        val visibility = if (isVisible) View.VISIBLE else View.GONE
        sdcardDivider.visibility = visibility
        textSDCardStorage.visibility = visibility
        sdCardIcon.visibility = visibility
        textSDCardStorageFree.visibility = visibility
        textSDCardStorageAllocated.visibility = visibility
        progressSdcard.visibility = visibility
    }

    /**
     * Callers must pass at least one sample, since index 0 is read as the last minute and the
     * array size divides the sum; sample i is plotted at x i+1, matching the seeded dataset.
     */
    fun onSpeedUpdate(newSpeed: IntArray) {
        val values = ArrayList<Entry>(newSpeed.size)
        newSpeed.indices.forEach { i ->
            values.add(Entry(i + 1f, newSpeed[i].toFloat()))
        }

        // Reuses the dataset seeded in bindQuotaViews, so the chart keeps its styling and only the
        // values change.
        val dataSet = chart.data.getDataSetByIndex(0) as LineDataSet
        dataSet.values = values

        // Integer average; for example samples 100, 200, 300, 400 and 500 sum to 1500, and 1500 /
        // 5 gives 300 for the average text.
        var sum = 0; newSpeed.forEach { sum += it }

        txtPerMin.text = mainActivity.getString(R.string.last_,
            FormatUtils.formatSpeed(mainActivity, newSpeed[0].toLong(), "" + mainActivity.getString(R.string.min)))
        txtPerAvg.text = mainActivity.getString(R.string.average_,
            FormatUtils.formatSpeed(mainActivity, (sum / newSpeed.size).toLong(),
                "" + mainActivity.getString(R.string.mins)))

        // Both notify calls are needed so the data and the chart recompute their ranges before
        // invalidate redraws with the new values.
        chart.data.notifyDataChanged()
        chart.notifyDataSetChanged()
        chart.invalidate()
    }

    /**
     * Saves the base controller's state first, then the main slider's selection so the restore in
     * init can bring it back.
     */
    override fun saveState(savedInstanceState: Bundle) {
        super.saveState(savedInstanceState)
        mainActivity.findViewById<MaterialDrawerSliderView?>(ViewIds.mainSlider)
            ?.saveInstanceState(savedInstanceState)
    }

    /**
     * Identifiers here match those set in createDrawerItems; returning false leaves the click to
     * the drawer's default handling, while the final true marks it as consumed.
     */
    private fun setupDrawerItemClick() {
        mainActivity.findViewById<MaterialDrawerSliderView?>(ViewIds.mainSlider)
            ?.onDrawerItemClickListener = setOnDrawerItemClickListener@{ v, drawerItem, position ->
                val master =
                    mainActivity.supportFragmentManager.findFragmentByTag("tag_master") as ItemActions?
                if (master?.isSelectionMode == true)
                    return@setOnDrawerItemClickListener false

                when (drawerItem.identifier) {
                    0L -> {
                        mainActivity.navigator.goToTask(false)
                        return@setOnDrawerItemClickListener false
                    }
                    1L -> {
                        mainActivity.navigator.goToQueue(false)
                        return@setOnDrawerItemClickListener false
                    }
                    2L -> {
                        mainActivity.navigator.goToSchedule(false)
                        return@setOnDrawerItemClickListener false
                    }
                    3L -> {
                        // A cached login opens the box directly; a signed-in user with a password
                        // provider and fingerprint enabled gets the biometric prompt; other
                        // signed-in users get the password dialog keyed screenPrivateBox; without
                        // a user the password-required dialog is shown.
                        if (mainActivity.privateBoxLoginCached) {
                            mainActivity.startActivity(Intent(mainActivity, PrivateBoxActivity::class.java))
                        } else if (mainActivity.firebaseAuth.currentUser != null) {
                            if (mainActivity.firebaseAuth.currentUser.hasPasswordProvider() && mainActivity.settings.isEnableFingerprintPrivateBox) {
                                biometricPrompt.authenticate(BiometricPrompt.PromptInfo.Builder().apply {
                                    setTitle(mainActivity.getText(R.string.private_box))
                                    setDescription(mainActivity.getText(R.string.use_fingerprint_to_enter))
                                    setNegativeButtonText(mainActivity.getText(android.R.string.cancel))
                                }.build())
                            } else {
                                DialogInputPassword.show(
                                    mainActivity,
                                    "screenPrivateBox",
                                    mainActivity.getString(R.string.private_box),
                                    mainActivity.getString(R.string.login_pass_to_enable_protection)
                                )
                            }
                        } else {
                            ViewUtils.showPasswordRequiredDialog(mainActivity)
                        }
                    }
                    4L -> mainActivity.startActivity(Intent(mainActivity, SettingsActivity::class.java))
                    5L -> mainActivity.startActivity(Intent(mainActivity, ShopActivity::class.java))
                    // Stops the download service before finishing all activities in the task.
                    6L -> {
                        mainActivity.stopService(Intent(mainActivity, DownloadService::class.java))
                        mainActivity.finishAffinity()
                    }
                    7L -> {
                        // Opens the joiner dialog only when no FileJoiner is running, otherwise
                        // shows a short toast instead.
                        if (FileJoiner.isRunning()) {
                            Toast.makeText(mainActivity, "Another file joiner is running.", Toast.LENGTH_SHORT)
                                .show()
                        } else {
                            DialogFileJoiner.show(mainActivity)
                        }
                    }
                    8L -> {
                        TaskFromTxtDialog.show(mainActivity)
                    }
                    9L -> {
                        DialogCheckFileHash.show(mainActivity)
                    }
                }
                true
            }
    }

    /**
     * Shows a warning icon on the Settings item when the app is not premium.
     */
    fun updateSettingsIndicator() {
        // Looks up the Settings item by identifier 4 and returns when the slider, the item or the
        // IndicatorDrawerItem cast is missing.
        val indicator = mainActivity
            .findViewById<MaterialDrawerSliderView?>(ViewIds.mainSlider)
            ?.itemAdapter?.adapterItems?.firstOrNull { it.identifier == 4L } as IndicatorDrawerItem? ?: return

        // Non-premium users get a warning icon tinted with the warning colour; premium users get
        // null, which clears the indicator.
        indicator.indicatorDrawable = (
            if (!App.isPremium(mainActivity))
                mainActivity.getDrawable(R.drawable.baseline_report_problem_24)?.apply {
                    setTint(ContextCompat.getColor(mainActivity, R.color.warning))
                } else
                    null
        )

        // updateItem pushes the changed indicator back to the slider so the new icon is redrawn.
        mainActivity.findViewById<MaterialDrawerSliderView?>(ViewIds.mainSlider)
            ?.updateItem(indicator)
    }

    /**
     * Only Task, Queue and Schedule pass enabled as true, so they alone stay highlighted as the
     * current selection; the rest act as one-shot actions.
     */
    private fun createDrawerItem(identifier: Long, @StringRes nameRes: Int,
                                 @DrawableRes iconRes: Int, enabled: Boolean) =
        PrimaryDrawerItem().apply {
            this.nameRes = nameRes
            this.identifier = identifier
            isSelectable = enabled
            this.iconRes = iconRes
            isIconTinted = true
            typeface = this@MainActivityDrawerHelper.typeface
        }
}
