/*
 * Coordinates the three sections of the download screen (tasks, queues and schedules) by keeping
 * selectedDrawer (1, 2 or 3, and 0 before any section is opened) plus, for each section, a
 * bottom-tab filter and a checked label. Each goTo* call runs the same order: set the section,
 * sync the side drawer, set the title, rebuild the bottom tabs, refill the label group of the
 * filter drawer, refresh the toolbar, clear the tablet details pane and swap the fragment tagged
 * tag_master. Live Realm queries started by observeRealmResults refill the label group while their
 * section is active. close() detaches those queries before closing the Realm.
 */
package com.daltano.watercat.activity.navigator

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.daltano.materialpreference.PreferenceManager
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.ActivityQueueDetail
import com.daltano.watercat.activity.ActivityTaskDetail
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.activity.PrivateBoxActivity
import com.daltano.watercat.activity.SearchResultQueue
import com.daltano.watercat.activity.SearchResultTask
import com.daltano.watercat.preferences.LayoutMode
import com.daltano.watercat.preferences.TabIdMapper
import com.daltano.watercat.fragment.BoxListFragmentArgs
import com.daltano.watercat.fragment.CategoryListFragmentArgs
import com.daltano.watercat.fragment.FileListFragmentArgs
import com.daltano.watercat.fragment.QueueDetailsFragmentArgs
import com.daltano.watercat.fragment.TaskDetailsFragmentArgs
import com.daltano.watercat.fragment.ItemActions
import com.daltano.watercat.fragment.QueueListFragment
import com.daltano.watercat.fragment.ScheduleFragment
import com.daltano.watercat.fragment.TaskListFragment
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util2.elevate
import com.daltano.watercat.util2.isRealmValid
import com.daltano.watercat.util2.replaceFilterSubItems
import com.daltano.watercat.widget.ContainersLayout
import com.daltano.watercat.widget.CustomAppBar
import com.daltano.watercat.widget.InsetsListener
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.material.navigation.NavigationView
import com.mikepenz.fastadapter.ISubItem
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem
import com.mikepenz.materialdrawer.model.interfaces.nameRes
import com.mikepenz.materialdrawer.model.interfaces.nameText
import com.mikepenz.materialdrawer.util.getDrawerItem
import com.mikepenz.materialdrawer.util.updateItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.kotlin.oneOf
import org.greenrobot.eventbus.EventBus

/**
 * Subclasses supply the two drawers through getDrawerSliderView and getDrawerNavigator, and must
 * call setupListeners. The Realm passed in is owned here, since close() closes it. The toolbar
 * click callback from Toolbar.OnMenuItemClickListener is not implemented here and is left to
 * subclasses.
 */
abstract class BaseActivityNavigator(
    private val activity: BaseActivity,
    @JvmField protected val realm: Realm,
    @JvmField protected val bottomNavigation: AHBottomNavigation,
    private val drawerLayout: DrawerLayout
) : Navigator, Toolbar.OnMenuItemClickListener, AHBottomNavigation.OnTabSelectedListener {

    /**
     * Bottom-tab position in the task section, 0 to 4 to match the five tabs built in
     * setupBottomNavigationItems. It is seeded from "Task.statusFilter" in init and carried across
     * recreation by StateSaver.
     */
    @State
    @JvmField protected var taskStatusFilter = 0

    /**
     * Bottom-tab position in the queue section, 0 to 3 for its four tabs, seeded from
     * "Queue.statusFilter".
     */
    @State
    @JvmField protected var queueStatusFilter = 0

    /**
     * Bottom-tab position in the schedule section, 0 for the task tab or 1 for the queue tab,
     * seeded from "Schedule.categoryFilter".
     */
    @State
    @JvmField protected var scheduleCategoryFilter = 0

    /**
     * Current section: 1 is task, 2 is queue and 3 is schedule. It starts at 0, so the first goTo*
     * call is never skipped. Most branches treat 0 like the task section.
     */
    @State
    @JvmField protected var selectedDrawer = 0

    /**
     * Carried across recreation by StateSaver. This class only stores it and exposes it through
     * isBrowsing and setBrowsing.
     */
    @State
    @JvmField protected var isBrowsing = false

    /**
     * Label picked in the task label group, where null means the "All" item. It chooses which
     * drawer item is pre-selected when the group is refilled and switches the filter icon to its
     * applied form.
     */
    @State
    private var checkedLabelTask: String? = null

    @State
    private var checkedLabelQueue: String? = null

    @State
    private var checkedLabelSchedule: String? = null

    /**
     * These stay null until observeRealmResults runs. Until then the populate* methods leave the
     * label group untouched.
     */
    private var taskResults: RealmResults<DownloadTask>? = null
    private var queueResults: RealmResults<Queue>? = null
    private var scheduleResults: RealmResults<QueueItem>? = null

    init {

        // Only the three tab filters come from preferences. Section and labels start empty unless
        // restoreState brings them back.
        PreferenceManager.getDefaultSharedPreferences(activity).run {
            taskStatusFilter = getInt("Task.statusFilter", 0)
            queueStatusFilter = getInt("Queue.statusFilter", 0)
            scheduleCategoryFilter = getInt("Schedule.categoryFilter", 0)
        }

        // The presence of insetsView picks the layout. With it, the app bar's general toolbar
        // becomes the action bar and the side navigation view drives section changes. Without it,
        // the plain R.id.toolbar is used.
        activity.findViewById<ViewGroup>(R.id.insetsView)?.run {

            activity.setSupportActionBar(activity.findViewById<CustomAppBar>(ViewIds.customAppBar).toolbarGeneral)
            activity.findViewById<CustomAppBar>(ViewIds.customAppBar).toolbarSpecific.elevate(4f)

            val sideNav = activity.findViewById<NavigationView>(R.id.navViewSide)
            // The insets listener gets both the container and the side navigation view, so
            // system-bar insets can be applied to each.
            ViewCompat.setOnApplyWindowInsetsListener(this, InsetsListener(this, sideNav))

            sideNav.setNavigationItemSelectedListener { menu ->
                when (menu.itemId) {
                    R.id.task -> goToTask()
                    R.id.queue -> goToQueue()
                    R.id.schedule -> goToSchedule()
                }
                // Returning true marks the tapped item as handled, so the side navigation shows it
                // as checked.
                true
            }

        } ?: run {
            activity.setSupportActionBar(activity.findViewById(R.id.toolbar))
        }

        bottomNavigation.setAccentColor(ContextCompat.getColor(activity, R.color.colorAccent))
    }

    companion object {
        /**
         * Only MainActivity and PrivateBoxActivity host a navigator. Any other activity yields
         * null, so callers must handle the missing case.
         */
        fun of(activity: FragmentActivity): BaseActivityNavigator? = when (activity) {
            is MainActivity -> activity.navigator
            is PrivateBoxActivity -> activity.navigator
            else -> null
        }
    }

    protected abstract fun getDrawerSliderView(): MaterialDrawerSliderView?

    open fun updateMenuVisibility() {
        currentMenu()?.run {
            findItem(R.id.action_search)?.isVisible = selectedDrawer != 3
        }
        updateFilterIcon(
            (selectedDrawer == 1) && PreferenceManager.getDefaultSharedPreferences(activity).getInt("Task.fileTypeFilter", 0) != 0
        )
    }

    /**
     * The icon shows as applied when the current section has a checked label, or in the task
     * section when anyFilterIsApplied is true. While selectedDrawer is 0, the plain icon is always
     * used.
     */
    fun updateFilterIcon(anyFilterIsApplied: Boolean) {
        currentMenu()?.run {
            findItem(R.id.action_filter)?.setIcon(
                if ((selectedDrawer == 1 && (checkedLabelTask != null || anyFilterIsApplied)) ||
                    (selectedDrawer == 2 && checkedLabelQueue != null) ||
                    (selectedDrawer == 3 && checkedLabelSchedule != null)
                ) ContextCompat.getDrawable(activity, R.drawable.baseline_filter_list_applied_24)
                else ContextCompat.getDrawable(activity, R.drawable.baseline_filter_list_24)
            )
        }
    }

    /**
     * On tablets the menu lives on the app bar's section-specific toolbar. Otherwise it is the
     * activity's options menu, which can still be null before it is created, hence the nullable
     * result.
     */
    private fun currentMenu(): Menu? = if (App.isTablet) {
        activity.findViewById<CustomAppBar>(ViewIds.customAppBar).toolbarSpecific?.menu
    } else {
        activity.optionsMenu
    }

    /**
     * Returns early when already in the task section, so repeated taps rebuild nothing.
     * restoreState resets selectedDrawer to 0 to get around this guard.
     */
    override fun goToTask(fromDrawer: Boolean) {
        if (selectedDrawer == 1) {
            return
        }
        // Set before the helpers below, because updateDrawerSelection, setupBottomNavigationItems,
        // populateDrawerItems and updateMenuVisibility all read the new section from this field.
        selectedDrawer = 1
        updateDrawerSelection(fromDrawer)

        activity.supportActionBar!!.setTitle(R.string.task)

        setupBottomNavigationItems()
        populateDrawerItems()
        refreshToolbarState()
        clearDetailsPane()

        val oldNonNormalTaskList = activity.supportFragmentManager.findFragmentByTag("tag_master")
        // The fragment already under tag_master is kept only when it is a TaskListFragment whose
        // status filter equals taskStatusFilter. Otherwise a fresh file list is built, flagged for
        // PrivateBoxActivity.
        if (oldNonNormalTaskList == null || oldNonNormalTaskList !is TaskListFragment || oldNonNormalTaskList.statusFilter != taskStatusFilter) {
            replaceMasterFragment(
                FileListFragmentArgs(activity is PrivateBoxActivity).build()
            )
        } else {
            replaceMasterFragment(oldNonNormalTaskList)
        }
    }

    /**
     * Same sequence as goToTask, for section 2.
     */
    override fun goToQueue(fromDrawer: Boolean) {
        if (selectedDrawer == 2) {
            return
        }
        selectedDrawer = 2
        updateDrawerSelection(fromDrawer)

        activity.supportActionBar!!.setTitle(R.string.queue)

        setupBottomNavigationItems()
        populateDrawerItems()
        refreshToolbarState()
        clearDetailsPane()

        val oldNonNormalQueueList = activity.supportFragmentManager.findFragmentByTag("tag_master")
        // The existing fragment is kept only when it is a QueueListFragment with a matching status
        // filter. Otherwise a box list is built with the same private-box flag.
        if (oldNonNormalQueueList == null || oldNonNormalQueueList !is QueueListFragment || oldNonNormalQueueList.getStatusFilter() != queueStatusFilter) {
            replaceMasterFragment(BoxListFragmentArgs(activity is PrivateBoxActivity).build())
        } else {
            replaceMasterFragment(oldNonNormalQueueList)
        }
    }

    /**
     * Same sequence as goToTask, for section 3.
     */
    override fun goToSchedule(fromDrawer: Boolean) {
        if (selectedDrawer == 3) {
            return
        }
        selectedDrawer = 3
        updateDrawerSelection(fromDrawer)

        activity.supportActionBar!!.setTitle(R.string.schedule)

        setupBottomNavigationItems()
        populateDrawerItems()
        refreshToolbarState()
        clearDetailsPane()

        val oldScheduleFragment = activity.supportFragmentManager.findFragmentByTag("tag_master")
        // The schedule fragment is reused when its category filter still equals
        // scheduleCategoryFilter. Otherwise a new category list is built.
        if (oldScheduleFragment == null || oldScheduleFragment !is ScheduleFragment || oldScheduleFragment.categoryFilter != scheduleCategoryFilter) {
            replaceMasterFragment(CategoryListFragmentArgs().build())
        } else {
            replaceMasterFragment(oldScheduleFragment)
        }
    }

    open fun clearBackStack() {
        // Passing a null name with POP_BACK_STACK_INCLUSIVE pops every entry, which removes all
        // details fragments added by showDetailsFragment.
        activity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * Drawer item identifiers are selectedDrawer - 1 (task 0, queue 1, schedule 2). Only the first
     * other selected item is deselected.
     */
    private fun updateDrawerSelection(fromDrawer: Boolean) {
        // Changes coming from outside the drawer do not touch the slider's selection.
        if (fromDrawer) {
            getDrawerSliderView()?.run {
                (selectedDrawer - 1).toLong().let { drawerId ->
                    getDrawerItem(drawerId)!!.let {
                        it.isSelected = true
                        updateItem(it)
                    }
                    itemAdapter.adapterItems.firstOrNull {
                        it.isSelected && it.identifier != drawerId
                    }?.let {
                        it.isSelected = false
                        updateItem(it)
                    }
                }
            }
        }
    }

    private fun setupBottomNavigationItems() {
        // Tab order is the filter encoding. A tab's position is exactly what onTabSelected stores
        // in the matching filter field, so reordering tabs changes the meaning of saved filter
        // values.
        when (selectedDrawer) {
            2 -> {
                bottomNavigation.run {
                    removeAllItems()
                    addItem(AHBottomNavigationItem(activity.getString(R.string.all), R.drawable.baseline_dashboard_24))
                    addItem(
                        AHBottomNavigationItem(
                            activity.getString(R.string.running),
                            R.drawable.baseline_cloud_download_24
                        )
                    )
                    addItem(
                        AHBottomNavigationItem(
                            activity.getString(R.string.uncompleted),
                            R.drawable.baseline_pause_circle_filled_24
                        )
                    )
                    addItem(AHBottomNavigationItem(activity.getString(R.string.completed), R.drawable.baseline_done_all_24))
                    setInactiveColor(ContextCompat.getColor(context, R.color.nav_icon_tint))
                    // Passing false as the second argument selects the saved tab without calling
                    // onTabSelected, so the master fragment is not asked to filter again here.
                    setCurrentItem(queueStatusFilter, false)
                }
            }
            3 -> {
                bottomNavigation.run {
                    removeAllItems()
                    addItem(AHBottomNavigationItem(activity.getString(R.string.task), R.drawable.baseline_file_download_24))
                    addItem(AHBottomNavigationItem(activity.getString(R.string.queue), R.drawable.baseline_queue_24))
                    setInactiveColor(ContextCompat.getColor(context, R.color.nav_icon_tint))
                    setCurrentItem(scheduleCategoryFilter, false)
                }
            }
            else -> {
                bottomNavigation.run {
                    removeAllItems()
                    addItem(AHBottomNavigationItem(activity.getString(R.string.all), R.drawable.baseline_dashboard_24))
                    addItem(
                        AHBottomNavigationItem(
                            activity.getString(R.string.downloading),
                            R.drawable.baseline_cloud_download_24
                        )
                    )
                    addItem(AHBottomNavigationItem(activity.getString(R.string.paused), R.drawable.baseline_pause_circle_filled_24))
                    addItem(AHBottomNavigationItem(activity.getString(R.string.completed), R.drawable.baseline_done_all_24))
                    addItem(AHBottomNavigationItem(activity.getString(R.string.error), R.drawable.baseline_error_24))
                    setInactiveColor(ContextCompat.getColor(context, R.color.nav_icon_tint))
                    setCurrentItem(taskStatusFilter, false)
                }
            }
        }
    }

    private fun refreshToolbarState() {
        // Closing the drawers first means a section picked from the side drawer also dismisses it.
        drawerLayout.closeDrawers()
        updateMenuVisibility()
    }

    private fun clearDetailsPane() {
        // Only tablets show a details pane. Emptying the back stack removes the previous section's
        // details before the layout returns to the empty two-column state.
        if (App.isTablet) {
            clearBackStack()

            val containersLayout = activity.findViewById<ContainersLayout>(ViewIds.containersLayout)
            // The state is only written when it differs, so an already-empty pane is not reset.
            if (containersLayout.state != LayoutMode.TWO_COLUMNS_EMPTY) {
                activity.findViewById<CustomAppBar>(ViewIds.customAppBar).setState(LayoutMode.TWO_COLUMNS_EMPTY)
                activity.findViewById<ContainersLayout>(ViewIds.containersLayout).state = LayoutMode.TWO_COLUMNS_EMPTY
            }
        }
    }

    private fun replaceMasterFragment(fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction().run {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            // The tag_master tag is how the goTo* reuse checks, onTabSelected, the sort dialog and
            // the highlight calls find the master list.
            replace(R.id.activity_main__frame_master, fragment, "tag_master")
            // commitAllowingStateLoss lets the switch run even after the activity's state was
            // saved, at the cost of the change possibly not being restored.
            commitAllowingStateLoss()
        }
    }

    private fun showDetailsFragment(fragment: Fragment, tagDetailsFragment: String) {
        // The app bar and the containers layout are both moved to the details state so they stay
        // in step.
        if (activity.findViewById<ContainersLayout>(ViewIds.containersLayout).state != LayoutMode.TWO_COLUMNS_WITH_DETAILS) {
            activity.findViewById<CustomAppBar>(ViewIds.customAppBar).setState(LayoutMode.TWO_COLUMNS_WITH_DETAILS)
            activity.findViewById<ContainersLayout>(ViewIds.containersLayout).state = LayoutMode.TWO_COLUMNS_WITH_DETAILS
        }
        activity.supportFragmentManager.beginTransaction().run {
            setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            replace(R.id.activity_main__frame_details, fragment, tagDetailsFragment)
            // Each details fragment goes on the back stack, so Back removes it and
            // clearDetailsPane can drop them all at once.
            addToBackStack(null)
            // Unlike the master switch, this is a plain commit, which throws if called after the
            // activity's state was saved.
            commit()
        }
    }

    private fun populateDrawerItems() {
        // The expandable filter is updated before the labels so its enabled state matches the new
        // section.
        updateExpandableFilter()

        when (selectedDrawer) {
            2 -> populateQueueItems()
            3 -> populateScheduleItems()
            else -> populateTaskItems()
        }
    }

    private fun updateExpandableFilter() {
        // Drawer item 14 is enabled only in the task section (selectedDrawer 0 or 1). When it was
        // disabled, expandableExtension.expand(1) is called before enabling it.
        getDrawerNavigator().filterSlider.getDrawerItem(14L)?.run {
            if (!isEnabled) {
                getDrawerNavigator().filterSlider.expandableExtension.expand(1)
            }
            isEnabled = selectedDrawer == 1 || selectedDrawer == 0
            getDrawerNavigator().filterSlider.updateItem(this)
        }
    }

    private fun populateTaskItems() {
        // A true result means the results are missing or still loading. In that case nothing is
        // built here, and the change listener calls again once the load completes.
        if (checkResultsLoaded(taskResults)) {
            return
        }

        // index 0 is the "All" item. A label at result position i sits at list position i + 1 and
        // gets identifier i + 101, so it never clashes with "All" at 100. For example, with labels
        // a, b and c and checkedLabelTask "b", b has i = 1, so list position 2 is selected and the
        // items get ids 101, 102 and 103. If the checked label is no longer among the results,
        // "All" stays selected.
        var index = 0
        listOf<ISubItem<*>>(createAllDrawerItem())
            .toMutableList()
            .run {
                taskResults?.forEachIndexed { i, node ->
                    val label = node.label!!
                    add(createLabelItem(label, i + 101))
                    if (label == checkedLabelTask) {
                        index = i + 1
                    }
                }
                get(index).isSelected = true
                updateLabelItems(this)
            }
    }

    /**
     * Same as populateTaskItems, but each queue's description is used as the item text and
     * checkedLabelQueue picks the selected item.
     */
    private fun populateQueueItems() {
        if (checkResultsLoaded(queueResults)) {
            return
        }

        var index = 0
        listOf<ISubItem<*>>(createAllDrawerItem())
            .toMutableList()
            .run {
                // The !! holds because checkResultsLoaded returns false only for non-null results.
                queueResults!!.forEachIndexed { i, node ->
                    val label = node.description!!
                    add(createLabelItem(label, i + 101))
                    if (label == checkedLabelQueue) {
                        index = i + 1
                    }
                }
                get(index).isSelected = true
                updateLabelItems(this)
            }
    }

    /**
     * Same as populateTaskItems, using each queue item's name and checkedLabelSchedule.
     */
    private fun populateScheduleItems() {
        if (checkResultsLoaded(scheduleResults)) {
            return
        }

        var index = 0
        listOf<ISubItem<*>>(createAllDrawerItem())
            .toMutableList()
            .run {
                scheduleResults!!.forEachIndexed { i, node ->
                    val label = node.name!!
                    add(createLabelItem(label, i + 101))
                    if (label == checkedLabelSchedule) {
                        index = i + 1
                    }
                }
                get(index).isSelected = true
                updateLabelItems(this)
            }
    }

    /**
     * Returns true when the labels must not be populated yet: the results are missing or still loading.
     */
    private fun checkResultsLoaded(realmResults: RealmResults<*>?): Boolean {
        // While an async query is still loading, the label group (drawer item 13) is reduced to a
        // single "All" entry, so labels from the previous section are not left showing.
        if (realmResults != null && !realmResults.isLoaded) {
            createAllDrawerItem().isSelected = true
            val container =
                getDrawerNavigator().filterSlider.getDrawerItem(
                    13L
                ) as ExpandableDrawerItem
            container.replaceFilterSubItems(
                getDrawerNavigator().filterSlider,
                mutableListOf<ISubItem<*>>(createAllDrawerItem())
            )
        } else if (realmResults != null) {
            return false
        }
        return true
    }

    private fun updateLabelItems(
        targetList: List<ISubItem<*>>
    ) {
        // The handler is created on the calling thread and passed to replaceFilterSubItems
        // together with the new sub-items.
        Handler().run {
            (getDrawerNavigator().filterSlider.getDrawerItem(13L) as? ExpandableDrawerItem)
                ?.let {
                    it.replaceFilterSubItems(getDrawerNavigator().filterSlider, targetList, this)
                } ?: run {
                getDrawerNavigator().filterSlider.itemAdapter.add(
                    getDrawerNavigator().createFilterItem(
                        R.string.label,
                        13L,
                        R.drawable.baseline_label_24
                    ).apply { withSubItems(*targetList.toTypedArray()) }
                )
            }
        }
    }

    /**
     * Identifier 100 and level 2 put "All" as the first child of the label group. Label items
     * start at 101.
     */
    private fun createAllDrawerItem() = SecondaryDrawerItem().apply {
        nameRes = R.string.all
        identifier = 100L
        level = 2
    }

    private fun createLabelItem(name: String, id: Int) =
        SecondaryDrawerItem().apply {
            nameText = name
            identifier = id.toLong()
            level = 2
        }

    /**
     * Returns the controller that owns filterSlider and builds its filter items. Every label-group
     * update goes through it.
     */
    protected abstract fun getDrawerNavigator(): DrawerController<*>

    fun saveState(bundle: Bundle) {
        // StateSaver writes every @State field: the three filters, selectedDrawer, isBrowsing and
        // the three checked labels. The Realm results are not saved and must be recreated through
        // observeRealmResults.
        StateSaver.saveInstanceState(this, bundle)
        // preserve the current action bar title
        bundle.putCharSequence("title", activity.supportActionBar!!.title)
    }

    open fun restoreState(savedInstanceState: Bundle?) {
        // A null bundle means a fresh start, so selectedDrawer stays 0 until a goTo* call.
        if (savedInstanceState == null) {
            return
        }
        StateSaver.restoreInstanceState(this, savedInstanceState)
        activity.findViewById<NavigationView>(ViewIds.navViewSide)?.run {
            // The side navigation is re-checked to match the restored section, because the goTo*
            // methods do not check it themselves.
            setCheckedItem(TabIdMapper.toTabId(selectedDrawer))
        }
        // On a tablet with details still on the back stack, the screen is rebuilt in place so
        // those details survive. The goTo* path would clear them through clearDetailsPane.
        if (App.isTablet && activity.supportFragmentManager.backStackEntryCount != 0) {
            setupBottomNavigationItems()

            // The title comes from saveState, because this branch does not go through a goTo* call
            // that would set it.
            activity.supportActionBar!!.title = savedInstanceState.getCharSequence("title")

            if (activity.supportFragmentManager.backStackEntryCount != 0 || App.isTwoColumn) {
                activity.findViewById<CustomAppBar>(ViewIds.customAppBar).setState(LayoutMode.TWO_COLUMNS_WITH_DETAILS)
                activity.findViewById<ContainersLayout>(ViewIds.containersLayout).state = LayoutMode.TWO_COLUMNS_WITH_DETAILS
            }

            // The surviving master fragment is reused when present. If it is missing, one is built
            // from the section, and any value other than 1 or 2 gets the category list.
            val fragmentMaster = activity.supportFragmentManager.findFragmentByTag("tag_master") ?: when (selectedDrawer) {
                1 -> FileListFragmentArgs(activity is PrivateBoxActivity).build()
                2 -> BoxListFragmentArgs(activity is PrivateBoxActivity).build()
                else -> CategoryListFragmentArgs().build()
            }
            activity.supportFragmentManager.beginTransaction().run {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                replace(R.id.activity_main__frame_master, fragmentMaster, "tag_master")
                commitAllowingStateLoss()
            }

        } else {
            // reset first, otherwise the goTo* call below returns early
            val drawerId = selectedDrawer
            // With a saved value of 0 nothing is opened and selectedDrawer stays 0.
            selectedDrawer = 0
            when (drawerId) {
                1 -> goToTask()
                2 -> goToQueue()
                3 -> goToSchedule()
            }
        }
    }

    override fun onTabSelected(position: Int, wasSelected: Boolean): Boolean {
        // Re-tapping the current tab does nothing. A new position is stored as the section's
        // filter and forwarded to the master fragment if it implements ItemActions. This method
        // writes only the field, not the preferences read in init.
        if (!wasSelected) {
            when (selectedDrawer) {
                1 -> {
                    taskStatusFilter = position
                    (activity.supportFragmentManager.findFragmentByTag("tag_master") as? ItemActions)?.filterByStatus(taskStatusFilter)
                }
                2 -> {
                    queueStatusFilter = position
                    (activity.supportFragmentManager.findFragmentByTag("tag_master") as? ItemActions)?.filterByStatus(queueStatusFilter)
                }
                3 -> {
                    scheduleCategoryFilter = position
                    (activity.supportFragmentManager.findFragmentByTag("tag_master") as? ItemActions)?.filterByStatus(scheduleCategoryFilter)
                }
            }
        }
        // Always reports the selection as handled, so the bottom bar moves to the tapped tab.
        return true
    }

    fun collapseSearchView() {
        currentMenu()?.findItem(R.id.action_search)?.collapseActionView()
    }

    fun openSearchResults() {
        // Request codes 1 and 2 match the section numbers. Schedule and the 0 state start no
        // search, which fits the search action being hidden in schedule.
        when (selectedDrawer) {
            1 -> activity.startActivityForResult(
                Intent(activity, SearchResultTask::class.java),
                1
            )
            2 -> activity.startActivityForResult(
                Intent(activity, SearchResultQueue::class.java),
                2
            )
        }
    }

    protected fun setupListeners() {
        // Only tablets route the section-specific toolbar's menu clicks here. The bottom-tab
        // listener is attached in every layout.
        if (App.isTablet) {
            activity.findViewById<CustomAppBar>(ViewIds.customAppBar).toolbarSpecific.setOnMenuItemClickListener(this)
        }
        bottomNavigation.setOnTabSelectedListener(this)
    }

    /**
     * Stored sort codes and dialog rows are mapped both ways. The first four rows (name ascending,
     * name descending, earlier, older) are codes 1 to 4. In the task section, the size rows 4 and
     * 5 are codes 7 and 8. In schedule, rows 4 and 5 are codes 5 and 6. Queue has only the four
     * shared rows.
     */
    protected fun showSortDialog() {
        val items = listOf(
            activity.getString(R.string.name_asc),
            activity.getString(R.string.name_desc),
            activity.getString(R.string.earlier),
            activity.getString(R.string.older)
        ).toMutableList()
        val settings = PreferenceManager.getDefaultSharedPreferences(activity)

        val sortType = when (selectedDrawer) {
            0, 1 -> {
                items.add(activity.getString(R.string.smaller_file_size))
                items.add(activity.getString(R.string.larger_file_size))
                settings.getInt("Task.sortType", 4)
            }
            3 -> {
                items.add(activity.getString(R.string.first_scheduled))
                items.add(activity.getString(R.string.last_scheduled))
                settings.getInt("Schedule.sortType", 4)
            }
            else -> settings.getInt("Queue.sortType", 4)
        }
        // Turns the stored code back into a row. For example, the default 4 becomes row 3
        // ("older"), task code 8 becomes 8 - 3 = 5 ("larger file size"), and schedule code 6
        // becomes 6 - 1 = 5 ("last scheduled").
        val initialSelection = if (sortType >= 7) sortType - 3 else sortType - 1

        MaterialDialog(activity).apply {
            // The title joins the sort label with the current action-bar title, which is the
            // section name set by goTo*.
            title(text = "${activity.getString(R.string.sort)} ${activity.supportActionBar!!.title}")

            // With waitForPositiveButton false, the callback runs as soon as a row is tapped.
            listItemsSingleChoice(
                items = items,
                initialSelection = initialSelection,
                waitForPositiveButton = false
            ) { _, index, _ ->
                (if ((selectedDrawer == 1 || selectedDrawer == 0) && index > 3) {
                    // Task rows above 3 skip codes 5 and 6. For example, row 4 gives 4 + 3 = 7,
                    // while the same row in schedule gives 4 + 1 = 5.
                    index + 3
                } else index + 1).run {
                    // sortBy is called only when the code actually changes. This method does not
                    // write the chosen code back to the "*.sortType" preferences.
                    if (this != sortType) {
                        (activity.supportFragmentManager.findFragmentByTag("tag_master") as? ItemActions)?.sortBy(this)
                    }
                }
            }
        }.show()
    }

    /**
     * The finish flag only selects which numeric code is sent in the MessageEvent. Any subscriber
     * on the default EventBus can receive it.
     */
    fun pauseAllTask(finish: Boolean = false) {
        EventBus.getDefault().post(
            DownloadService.MessageEvent(
                if (finish) 4 else 2
            )
        )
    }

    /**
     * Same as pauseAllTask, with its own pair of codes for queues.
     */
    fun pauseAllQueue(finish: Boolean = false) {
        EventBus.getDefault().post(
            DownloadService.MessageEvent(
                if (finish) 12 else 11
            )
        )
    }

    /**
     * On tablets the details appear beside the list. The master list is asked to highlight the row
     * only when the task section is showing, since the master may otherwise be a different list.
     */
    open fun showTaskDetails(taskId: Int) {
        if (App.isTablet) {
            TaskDetailsFragmentArgs(taskId).build().run {
                showDetailsFragment(this, "details_task")
                if (selectedDrawer == 1) {
                    // The highlight is posted as a later message on this thread instead of running
                    // inline. The as ItemActions? cast is unchecked, so it throws if the
                    // tag_master fragment is not an ItemActions. It yields null only when no
                    // fragment has that tag.
                    Handler().post {
                        (this@BaseActivityNavigator.activity.supportFragmentManager.findFragmentByTag("tag_master") as ItemActions?)?.highlightItem(taskId)
                    }
                }
            }
        } else {
            // On other devices the details open as their own activity, and the id travels in the
            // "id" extra.
            activity.startActivity(
                Intent(activity, ActivityTaskDetail::class.java)
                    .putExtra("id", taskId)
            )
        }
    }

    /**
     * Mirrors showTaskDetails for queues, tagged "details_queue" and highlighting only in section
     * 2.
     */
    open fun showQueueDetails(queueId: Int) {
        if (App.isTablet) {
            QueueDetailsFragmentArgs(queueId).build().run {
                showDetailsFragment(this, "details_queue")
                if (selectedDrawer == 2) {
                    Handler().post {
                        (this@BaseActivityNavigator.activity.supportFragmentManager.findFragmentByTag("tag_master") as ItemActions?)?.highlightItem(queueId)
                    }
                }
            }
        } else {
            activity.startActivity(
                Intent(activity, ActivityQueueDetail::class.java)
                    .putExtra("id", queueId)
            )
        }
    }

    /**
     * itemId picks the task or queue whose details are shown, while scheduleId is the id
     * highlighted in the schedule list. isTaskItem decides between the two details screens in both
     * layouts.
     */
    open fun showScheduleDetails(
        scheduleId: Int,
        itemId: Int,
        isTaskItem: Boolean
    ) {
        if (App.isTablet) {
            if (isTaskItem) {
                TaskDetailsFragmentArgs(itemId).build()
            } else {
                QueueDetailsFragmentArgs(itemId).build()
            }.run {
                showDetailsFragment(this, "details_schedule")
                if (selectedDrawer == 3) {
                    Handler().post {
                        (this@BaseActivityNavigator.activity.supportFragmentManager.findFragmentByTag("tag_master") as ItemActions?)?.highlightItem(scheduleId)
                    }
                }
            }
        } else if (isTaskItem) {
            activity.startActivity(
                Intent(activity, ActivityTaskDetail::class.java)
                    .putExtra("id", itemId)
            )
        } else {
            activity.startActivity(
                Intent(activity, ActivityQueueDetail::class.java)
                    .putExtra("id", itemId)
            )
        }
    }

    fun observeRealmResults() {
        // With an invalid Realm no queries are started, and the result fields keep whatever they
        // held before.
        if (realm.isRealmValid().not()) {
            return
        }

        /** [taskResults] **/
        val groupLevels =
            if (activity is PrivateBoxActivity)
                arrayOf(4)
            else
                arrayOf(0, 2)
        // The previous results get the same removeAllChangeListeners() call close() makes before
        // the field is replaced. This keeps repeated calls from stacking listeners on old results.
        taskResults?.removeAllChangeListeners()
        // The async query yields one row per distinct non-empty label, sorted by label. Its
        // listener fires when loading finishes and on later changes.
        taskResults = realm.where(DownloadTask::class.java).run {
            oneOf("groupLevel", groupLevels)
            isNotNull("label")
            isNotEmpty("label")
            distinct("label")
            sort("label")
            findAllAsync()
        }.apply {
            addChangeListener(RealmChangeListener<RealmResults<DownloadTask>> {
                // Labels are refilled only while their own section is showing. Switching sections
                // refills through populateDrawerItems instead.
                if (selectedDrawer == 1) {
                    populateTaskItems()
                }
            })
        }

        /** [queueResults] **/
        queueResults?.removeAllChangeListeners()
        queueResults = realm.where(Queue::class.java).run {
            oneOf("groupLevel", groupLevels)
            isNotNull("label")
            isNotEmpty("label")
            distinct("label")
            sort("label")
            findAllAsync()
        }.apply {
            addChangeListener(RealmChangeListener<RealmResults<Queue>> {
                if (selectedDrawer == 2) {
                    populateQueueItems()
                }
            })
        }

        /** [scheduleResults] **/
        scheduleResults?.removeAllChangeListeners()
        scheduleResults = realm.where(QueueItem::class.java).run {
            isNotNull("label")
            isNotEmpty("label")
            distinct("label")
            sort("label")
            findAllAsync()
        }.apply {
            addChangeListener(RealmChangeListener<RealmResults<QueueItem>> {
                if (selectedDrawer == 3) {
                    populateScheduleItems()
                }
            })
        }
    }

    /**
     * Listeners are removed before the Realm is closed. Nothing in this class may touch realm or
     * the results after this call.
     */
    override fun close() {
        taskResults?.removeAllChangeListeners()
        queueResults?.removeAllChangeListeners()
        scheduleResults?.removeAllChangeListeners()
        realm.close()
    }

    fun getActivity(): BaseActivity = activity

    fun getBottomNavigation(): AHBottomNavigation = bottomNavigation

    fun getRealm(): Realm = realm

    fun getSelectedDrawer(): Int = selectedDrawer

    /**
     * Writes the field directly without any of the goTo* steps. A later goTo* to the same value
     * then returns early.
     */
    fun setSelectedDrawer(selectedDrawer: Int) {
        this.selectedDrawer = selectedDrawer
    }

    fun isBrowsing(): Boolean = isBrowsing

    fun setBrowsing(browsing: Boolean) {
        isBrowsing = browsing
    }

    fun getTaskStatusFilter(): Int = taskStatusFilter

    fun setTaskStatusFilter(taskStatusFilter: Int) {
        this.taskStatusFilter = taskStatusFilter
    }

    fun getQueueStatusFilter(): Int = queueStatusFilter

    fun setQueueStatusFilter(queueStatusFilter: Int) {
        this.queueStatusFilter = queueStatusFilter
    }

    /**
     * Maps the current section to its side-navigation id through TabIdMapper, the same mapping
     * restoreState uses to check the item.
     */
    val navigationItemId: Int get() = TabIdMapper.toTabId(selectedDrawer)

    fun getScheduleCategoryFilter(): Int = scheduleCategoryFilter

    fun setScheduleCategoryFilter(scheduleCategoryFilter: Int) {
        this.scheduleCategoryFilter = scheduleCategoryFilter
    }

    fun getCheckedLabelTask(): String? = checkedLabelTask

    /**
     * Changing a checked label does not redraw the drawer or the filter icon. updateFilterIcon or
     * a refill must run afterwards for the change to show.
     */
    fun setCheckedLabelTask(checkedLabelTask: String?) {
        this.checkedLabelTask = checkedLabelTask
    }

    fun getCheckedLabelQueue(): String? = checkedLabelQueue

    fun setCheckedLabelQueue(checkedLabelQueue: String?) {
        this.checkedLabelQueue = checkedLabelQueue
    }

    fun getCheckedLabelSchedule(): String? = checkedLabelSchedule

    fun setCheckedLabelSchedule(checkedLabelSchedule: String?) {
        this.checkedLabelSchedule = checkedLabelSchedule
    }
}
