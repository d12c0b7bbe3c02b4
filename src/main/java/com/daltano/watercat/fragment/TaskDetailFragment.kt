/*
 * Shows one download task's details on three pager pages (general info, a per-chunk table and part
 * info) and keeps them current. onViewCreated opens a Realm, builds the pager, whose constructor
 * binds the view fields, and starts async queries for the task and its queue. The first load of
 * the task hands off to the fragment's own listener and registers it on EventBus. After that,
 * onChange refills the views from the task, while chunk and download reports update sizes, states,
 * speed and progress between changes. On tablets a toolbar menu offers task actions whose
 * visibility updateMenuItems derives from the task's flags and the queue's state. onDestroyView
 * undoes the listeners, the Realm and the coroutines.
 */
package com.daltano.watercat.fragment

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Layout
import android.text.format.DateFormat
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.afollestad.materialdialogs.utils.MDUtil
import com.daltano.watercat.App
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.preferences.FileCategory
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.dialog.DialogEditTask
import com.daltano.watercat.dialog.SpeedLabelUpdater
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.progress.DownloadReport
import com.daltano.watercat.progress.DownloadStatus
import com.daltano.watercat.util2.elevate
import com.daltano.watercat.util2.noData
import com.daltano.watercat.extension.removeChangeListenerSafely
import com.daltano.watercat.util2.visible
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.Queue
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.FormatUtils
import com.daltano.watercat.util.NetworkUtils
import com.daltano.watercat.util.ViewUtils
import com.google.firebase.auth.FirebaseAuth
import com.hannesdorfmann.fragmentargs.annotation.Arg
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs
import com.rd.PageIndicatorView
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.kotlin.where
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList
import java.util.Locale
import kotlin.jvm.internal.Ref
import java.text.DateFormat as JavaDateFormat

@FragmentWithArgs
class TaskDetailFragment : ArgsFragment(), Toolbar.OnMenuItemClickListener,
    RealmChangeListener<DownloadTask> {

    /**
     * Used by every Realm query here and to filter EventBus events down to this task. It stays 0
     * until the fragment argument is set.
     */
    @Arg
    var taskId = 0
    /**
     * Null until onViewCreated assigns an async query result, which may still be unloaded at that
     * point. Most methods below dereference it with !!, so they may only run after onViewCreated.
     */
    internal var task: DownloadTask? = null
    /**
     * Percent from 0 to 100 shown in the progress bar. It is seeded from the task on first load,
     * replaced by each download report, and forced to 100 for statuses 5 to 8 in updateStateViews.
     */
    private var progressPercent = 0f

    /**
     * The view fields are assigned in TaskPagerAdapter's init. On tablets the header card is
     * removed, so titleView, priorityView, statusView, speedView, etaView, openFileView,
     * downloadProgressBar and chunkProgressView stay null there. For that reason every use goes
     * through ?.
     */
    var titleView: TextView? = null
    var priorityView: TextView? = null
    var pseudonymTitleView: TextView? = null
    var pseudonymView: TextView? = null
    var fromPageView: TextView? = null
    var titleLabelView: TextView? = null
    var labelView: TextView? = null
    var statusView: TextView? = null
    var speedView: TextView? = null
    var etaView: TextView? = null
    var originalNameView: TextView? = null
    var openFileView: TextView? = null
    var resumableView: TextView? = null
    var downloadedView: TextView? = null
    var fileTypeView: TextView? = null
    var urlView: TextView? = null
    var saveDirView: TextView? = null
    var tempDirView: TextView? = null
    var downloadProgressBar: ProgressBar? = null
    var chunkProgressView: TextView? = null
    var titleErrorView: TextView? = null
    var errorView: TextView? = null
    var tableLayout: TableLayout? = null
    var speedLimitView: TextView? = null
    var dateAddedView: TextView? = null
    var expDateView: TextView? = null
    var dateCompletedView: TextView? = null
    var lastTriedView: TextView? = null
    var partView: TextView? = null
    var partDownloadedView: TextView? = null
    var tableHeader: TableRow? = null
    var emptyView: TextView? = null
    var percentRangeView: TextView? = null
    var sizeRangeView: TextView? = null
    var partContent: LinearLayout? = null

    /**
     * Only movePrivateBox reads it, from a UI callback, so the lazy delegate uses no
     * synchronisation.
     */
    private val authLazy: FirebaseAuth by lazy(LazyThreadSafetyMode.NONE) { FirebaseAuth.getInstance() }
    /**
     * Opened on the main thread in onViewCreated and closed in onDestroyView, so a view created
     * again gets a fresh instance.
     */
    internal lateinit var realm: Realm
        private set

    /**
     * The queue whose tasks list contains this task's id. It is loaded asynchronously, so
     * updateMenuItems checks isValid before reading its state.
     */
    private var taskGroup: Queue? = null
    /**
     * Holds the anonymous queue listener once its first callback runs, so onDestroyView can remove
     * exactly that listener. If the queue never loads, it stays null and removal is skipped.
     */
    internal var taskGroupListener: RealmChangeListener<Queue>? = null

    /**
     * With a SupervisorJob, one failed child coroutine does not cancel its siblings. Both scopes
     * share it so that one cancel stops all of them. Each view gets a new one in onViewCreated.
     */
    private var parentJob = SupervisorJob()
    /**
     * Each access builds a new CoroutineScope, but every one shares parentJob. A single cancel
     * therefore stops coroutines started from any of these scopes.
     */
    internal val uiScope get() = CoroutineScope(Dispatchers.Main + parentJob)
    internal val defaultScope get() = CoroutineScope(Dispatchers.Default + parentJob)

    /**
     * One TableRow per subtask. Its index equals the subtask index and the index into ChunkStatus
     * arrays. It stays empty until onChange builds the rows, which happens only once per view.
     */
    internal val tableRows = mutableListOf<View>()

    /**
     * Inflates the container that holds the pager, the page indicator and the toolbar. The pages
     * themselves are inflated by TaskPagerAdapter.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_task_details, container, false)

    /**
     * The Realm and the job are created first because the queries and scopes below use them. The
     * adapter is built before anything reads the view fields, since its init assigns them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        realm = Realm.getDefaultInstance()
        // Replaces the job that the previous onDestroyView cancelled. A cancelled job would reject
        // new children.
        parentJob = SupervisorJob()
        // The fragment root is passed as parent. On phones the adapter's init removes the root's
        // toolbar, because the activity's action bar is used instead.
        val adapter = TaskPagerAdapter(view as ViewGroup)
        // On every page change the matching page title is shown, in the fragment's toolbar on
        // tablets and in the activity's action bar otherwise. For example, selecting position 1
        // shows the chunks title.
        requireView().findViewById<ViewPager>(ViewIds.viewPager)
            .addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                override fun onPageSelected(position: Int) {
                    if (App.isTablet) {
                        requireView().findViewById<Toolbar>(ViewIds.toolbar)
                            .title = adapter.getPageTitle(position)
                    } else
                        (activity as BaseActivity).supportActionBar!!
                            .title = adapter.getPageTitle(
                            position
                        )
                }

                override fun onPageScrollStateChanged(state: Int) {
                }
            })

        // The indicator is bound after the adapter is set, so it sees all three pages.
        requireView().findViewById<ViewPager>(ViewIds.viewPager)
            .adapter = adapter
        view.findViewById<PageIndicatorView>(R.id.tabs)
            .setViewPager(requireView().findViewById(ViewIds.viewPager))

        // On tablets the fragment's own toolbar is shown with the long-tap menu, without
        // select-all. Its items are then shown or hidden by updateMenuItems.
        if (App.isTablet) {
            requireView().findViewById<Toolbar>(ViewIds.toolbar).apply {
                setTitle(R.string.general)
                visibility = View.VISIBLE
                setOnMenuItemClickListener(this@TaskDetailFragment)
                inflateMenu(R.menu.list_long_tap)
                menu.removeItem(R.id.action_select_all)
                // No back arrow when this fragment is the only entry in the back stack
                if (!App.isTwoColumn ||
                    activity!!.supportFragmentManager.backStackEntryCount > 1
                ) {
                    setNavigationIcon(R.drawable.baseline_arrow_back_24)
                    setNavigationOnClickListener {
                        activity!!.onBackPressed()
                    }
                }
            }
        } else {
            (activity as BaseActivity).supportActionBar!!
                .setTitle(R.string.general)
            // Speed and ETA start hidden on phones. updateStateViews shows them for status 3 or
            // while chunk progress is visible.
            speedView?.visibility = View.GONE
            etaView?.visibility = View.GONE
        }

        // findFirstAsync returns an unloaded object at once. The one-shot listener below waits for
        // the first load. An async result with no matching row arrives invalid, and the fragment
        // then removes itself.
        task = realm.where<DownloadTask>()
            .equalTo("id", taskId).findFirstAsync().apply {
                addChangeListener(object : RealmChangeListener<DownloadTask> {
                    override fun onChange(t: DownloadTask) {
                        if (!t.isValid) {
                            // removed
                            activity!!.supportFragmentManager
                                .beginTransaction()
                                .remove(this@TaskDetailFragment)
                                .commit()
                            return
                        }
                        // Order matters here. The one-shot listener is removed, progress is
                        // seeded, a full refresh runs, the fragment is attached as the lasting
                        // listener, and only then is it registered on EventBus. As a result,
                        // reports never arrive before task is loaded and the chunk rows exist.
                        t.removeChangeListener(this)
                        progressPercent = t.progress
                        this@TaskDetailFragment.onChange(t)
                        task?.addChangeListener(this@TaskDetailFragment)
                        EventBus.getDefault().register(this@TaskDetailFragment)
                    }
                })
            }

        // Link query: matches the queue whose tasks list holds an element with this id.
        taskGroup = realm.where<Queue>()
            .equalTo("tasks.id", taskId).findFirstAsync()
        // Every change to the queue recomputes menu visibility. The listener stores itself so that
        // it can be removed later.
        taskGroup?.addChangeListener(object : RealmChangeListener<Queue> {
            override fun onChange(queue: Queue) {
                taskGroupListener = this
                updateMenuItems()
            }
        })
    }

    /** Shows each chunk's size and the total. */
    fun setPartContent(parts: List<String>, size: String) =
        fillTableRows(Ref.ObjectRef<String>().apply { element = size }, ArrayList(parts))

    /**
     * Undoes onViewCreated. EventBus and both Realm listeners are removed before realm.close(),
     * since the listeners belong to objects of that instance.
     */
    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)

        // The fragment's own listener was only added after the first load, so it may not be
        // attached yet at this point.
        task.removeChangeListenerSafely(this)
        taskGroupListener?.let {
            taskGroup.removeChangeListenerSafely(it)
        }

        realm.close()
        // Cancels both scopes, so pending background reads never post updates into destroyed
        // views. The rows go with the view, so a view created again builds its own.
        parentJob.cancel()
        tableRows.clear()
        super.onDestroyView()
    }

    /**
     * Fills the phone header card from task.flags and returns at once on tablets. The bar is
     * indeterminate for statuses 6 and 7, for interrupted tasks, and for status 3 while the total
     * size is still 0.
     */
    internal fun updateStateViews() {
        if (App.isTablet) return

        val task = task!!
        val status = task.flags

        titleView?.text = task.buildFileName()
        // For example, status 6 at a stored progress of 40 shows a full, indeterminate bar.
        if (status == 8 || status == 5 || status == 6 || status == 7) progressPercent = 100f
        downloadProgressBar?.apply {
            isIndeterminate = when {
                status == 7 || status == 6 -> true
                task.isInterrupted() -> true
                else -> task.getTotalSize() == 0L && status == 3
            }
        }
        // The float percent is truncated, so 57.9 becomes 57.
        downloadProgressBar?.progress = progressPercent.toInt()

        // Statuses 2 and 8 append the total size, and 3, 4, 5 and 9 also add the percent. Whether
        // a size part appears at all is decided by task.size > 0, while the shown value comes from
        // getTotalSize(). Any other status shows only its status text.
        statusView?.text = when (status) {
            2, 8 -> {
                if (task.size > 0L)
                    getString(
                        R.string.task_state_2,
                        StatusMessages.getStatusText(context!!, status),
                        Formatter.formatFileSize(context, task.getTotalSize())
                    )
                else
                    getString(
                        R.string.task_state_1,
                        StatusMessages.getStatusText(context!!, status)
                    )
            }
            3, 4, 5, 9 -> {
                if (task.size > 0L)
                    getString(
                        R.string.task_state_3,
                        StatusMessages.getStatusText(context!!, status),
                        FormatUtils.formatPercent(progressPercent),
                        Formatter.formatFileSize(context, task.getTotalSize())
                    )
                else
                    getString(
                        R.string.task_state_1,
                        StatusMessages.getStatusText(context!!, status)
                    )
            }
            else -> StatusMessages.getStatusText(context!!, status)
        }

        // The hint appears only for status 8. Part tasks get the join-first text instead of the
        // open-file text.
        openFileView?.visible = status == 8
        openFileView?.setText(
            if (task.hasParentTask()) R.string.join_part_first
            else R.string.tap_open_file
        )

        // The pseudonym rows are only hidden here and are never shown again by this method.
        if (task.fileName == null) {
            pseudonymView?.visibility = View.GONE
            pseudonymTitleView?.visibility = View.GONE
        }

        // 12 * 1024 * 1024 is 12,582,912 bytes. A status-7 task of 20 MB therefore shows chunk
        // progress, speed and ETA, while one of 10 MB shows none of them.
        val showChunkProgress = status == 7 && task.getTotalSize() > 12 * 1024 * 1024
        chunkProgressView?.visible = showChunkProgress
        speedView?.visible = status == 3 || showChunkProgress
        // && binds tighter than ||, so this reads (size known and status 3) or chunk progress
        // shown.
        etaView?.visible = task.size > 0L && status == 3 || showChunkProgress
    }

    /**
     * Full refresh on each change of the task. Invalid objects and async results that have not
     * loaded yet are ignored.
     */
    override fun onChange(task: DownloadTask) {
        if (!(task.isValid && task.isLoaded)) return

        updateStateViews()

        // Menu visibility depends on flags and enabled, so it is refreshed together with the
        // views.
        updateMenuItems()
        view?.findViewById<Toolbar>(ViewIds.toolbar)
            ?.subtitle = task.buildFileName()
        pseudonymView?.text = task.fileName
        // The label rows appear only for a non-blank label. labelView copies the title's
        // visibility so both show or hide together.
        titleLabelView?.visible = (
            !(task.label.isNullOrBlank())
        )
        labelView?.visibility = titleLabelView!!.visibility
        labelView?.text = task.label
        originalNameView?.text = task.buildFileName()
        // Any limit of 0 or below is shown as unlimited.
        speedLimitView?.text = if (task.speedLimit > 0)
            FormatUtils.formatSpeed(
                context!!,
                task.speedLimit.toLong()
            )
        else
            getText(R.string.unlimited)
        val status = task.flags
        // Status 1 shows unknown. Every other status shows yes or no from task.enabled.
        resumableView?.text = if (status == 1) getString(R.string.unknown)
        else FormatUtils.toYesNo(
            context!!,
            task.enabled
        )

        // While status is 3, download reports keep this field current, so it is left alone.
        // Statuses 5 to 8 show the total size. Otherwise the size is summed in the background when
        // chunk rows exist, and shows 0 when none exist.
        if (status != 3) {
            if (status == 8 || status == 5 || status == 7 || status == 6) {
                downloadedView?.text = Formatter.formatFileSize(
                    context, task.getTotalSize()
                )
            } else if (tableRows.isNotEmpty()) {
                // Realm objects are confined to their thread, so the chunk sizes are read through
                // a separate instance on a background thread.
                defaultScope.launch {
                    TaskSizeLoader(this@TaskDetailFragment)()
                }
            } else
                downloadedView?.text = Formatter.formatFileSize(context, 0L)
        }

        // The category label is chosen from task.errorCode.
        fileTypeView?.text = FileCategory.getCategoryLabel(
            context!!, task.errorCode
        )
        urlView?.text = task.url
        saveDirView?.text = task.folder
        tempDirView?.text = task.tempPath
        // The date uses the locale's default style and the time follows the device's 12/24-hour
        // setting. Each field is formatted as time first, then date.
        val dateFormat =
            JavaDateFormat.getDateInstance()
        val timeFormat = DateFormat.getTimeFormat(context)
        dateAddedView?.text = getString(
            R.string.formatted_date_time, timeFormat.format(task.dateAdded), dateFormat.format(
                task.dateAdded
            )
        )
        expDateView?.text =
            if (task.expireDate == null) getString(R.string.unknown)
            else getString(R.string.formatted_date_time, timeFormat.format(task.expireDate), dateFormat.format(
                task.expireDate
            ) )

        // A dash stands in when the date is null.
        lastTriedView?.text = if (task.completionDate == null) "—"
        else getString(
            R.string.formatted_date_time,
            timeFormat.format(task.completionDate), dateFormat.format(task.completionDate)
        )

        dateCompletedView?.text =
            if (task.expireDate == null) "—"
            else getString(
                R.string.formatted_date_time,
                timeFormat.format(task.expireDate), dateFormat.format(task.expireDate)
            )

        // A known page is coloured as a link. Otherwise the text takes resumableView's colour, so
        // it reads as plain text.
        fromPageView?.setTextColor(
            if (task.pathInfo != null) resources.getColor(R.color.url_text_color)
            else resumableView!!.currentTextColor
        )
        fromPageView?.text = task.pathInfo ?: getString(R.string.unknown)

        // The error rows show only when task.cookies is non-blank, and errorView copies the
        // title's visibility.
        titleErrorView?.visible = !(task.cookies.isNullOrBlank())
        errorView?.visibility = titleErrorView!!.visibility
        errorView?.text = task.cookies

        // The chunk rows are built once, on the first change where subtasks exist. For status 8
        // the size cells get a dash. Otherwise TaskSizeLoader fills them from a background thread.
        if (tableRows.isEmpty() && task.subTasks.isNotEmpty()) {
            if (task.flags == 8) {
                task.subTasks.forEachIndexed { index, _ ->
                    addChunkRow(index)
                    // The cell with id 1 is the size cell created in addChunkRow.
                    tableRows[index].findViewById<TextView>(1).text = "—"
                }
            } else {
                task.subTasks.forEachIndexed { index, _ ->
                    addChunkRow(index)
                }
                defaultScope.launch {
                    TaskSizeLoader(this@TaskDetailFragment)()
                }
            }
        }

        // Tests bit 0x10 of the status. When the bit is clear and the status is not 3, the
        // per-chunk state column is reset: status 8 shows DownloadStatus text 9, anything else shows a
        // dash.
        if ((status and 0x10) == 0 && status != 3) {
            val chunkState = if (status == 8) DownloadStatus.getStatusText(9) else "—"
            tableRows.forEach {
                it.findViewById<TextView>(2)?.text = chunkState
            }
        }

        // INVISIBLE keeps the space of whichever view is hidden, so the page layout does not jump
        // when the task changes between part and whole.
        val isPart = task.hasParentTask()
        partContent?.visibility = if (isPart) View.VISIBLE else View.INVISIBLE
        emptyView?.visibility = if (!isPart) View.VISIBLE else View.INVISIBLE
        if (isPart) {
            // Downloaded bytes of the part are the parent's size times progress/100. For example,
            // a size of 1,000,000 at 25 gives 250,000 bytes, shown as the percent, an arrow and
            // the formatted size.
            val downloadedPart = (task.parentTask!!.size * (task.progress / 100)).toLong()
            val partDownloaded = FormatUtils.formatPercent(task.progress) + " → " +
                    Formatter.formatFileSize(context, downloadedPart)
            partDownloadedView?.text = partDownloaded
            // Locale.US keeps the part number in ASCII digits.
            partView?.text = String.format(Locale.US, "%d", task.parentTask!!.number)
            // Reads, for example, "0% — 50%".
            val percentRange = task.parentTask!!.startPercent.toString() + "% — " +
                    task.parentTask!!.endPercent + "%"
            percentRangeView?.text = percentRange
            sizeRangeView?.text = String.format(
                Locale.US, "%s — %s",
                Formatter.formatFileSize(context, task.parentTask!!.startByte),
                Formatter.formatFileSize(context, task.parentTask!!.endByte)
            )
        }
    }

    /**
     * Tablet only. The queue rule is applied first, then the per-status rules, and a later rule
     * overrides an earlier one for the same item.
     */
    private fun updateMenuItems() {
        if (!App.isTablet) return

        var showTaskMenu = true
        // When the queue is running (state 1), the task-level actions are hidden and none
        // of the per-status rules below apply.
        if (taskGroup != null && taskGroup!!.isValid) {
            showTaskMenu = taskGroup!!.state != 1
            requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.apply {
                findItem(R.id.action_pause).isVisible = showTaskMenu
                findItem(R.id.action_resume).isVisible = showTaskMenu
                findItem(R.id.action_restart).isVisible = showTaskMenu
                findItem(R.id.action_edit).isVisible = showTaskMenu
            }
        }
        // While the queue is running, the remaining items keep whatever visibility they had
        // before.
        if (!showTaskMenu) return

        val task = task!!
        // An async task that has not loaded yet leaves the menu unchanged.
        if (!task.isValid) return
        val status = task.flags
        val interrupted = task.isInterrupted()
        // Resume is always the inverse of pause before the overrides below. For example, status 4
        // hides pause and shows resume, restart and delete, while status 3 shows pause and hides
        // resume, restart and delete.
        val canPause = status == 3 || status == 6 || status == 7 || interrupted
        requireView().findViewById<Toolbar>(ViewIds.toolbar).menu.apply {
            findItem(R.id.action_pause).isVisible = canPause
            findItem(R.id.action_resume).isVisible = !canPause
            val canRestart = status == 4 || status == 9 || status == 8
            findItem(R.id.action_restart).isVisible = canRestart
            findItem(R.id.action_delete).isVisible = canRestart || !canPause
            // Edit is offered only for status codes listed in StatusMessages.activeStateCodes.
            findItem(R.id.action_edit).isVisible =
                StatusMessages.activeStateCodes.contains(status)
            findItem(R.id.action_limit_speed).isVisible = !interrupted
            findItem(R.id.action_open_file).isVisible = status == 8
            // A task without enabled can be resumed only from statuses 1, 2 or 5. This
            // overrides the rule above.
            if (!task.enabled) {
                findItem(R.id.action_resume).isVisible =
                    status == 1 || status == 2 || status == 5
            }
            // Status 8 hides both pause and resume, whatever the earlier rules chose.
            if (status == 8) {
                findItem(R.id.action_pause).isVisible = false
                findItem(R.id.action_resume).isVisible = false
            }
            // For states other than 0 and 4, both private-box items are hidden; they stay in the
            // menu for a later state of 0 or 4.
            if (task.state != 0 && task.state != 4) {
                findItem(R.id.action_move_to_private_box).isVisible = false
                findItem(R.id.action_move_out_private_box).isVisible = false
                return
            }
            // State 0 offers moving in and state 4 offers moving out; the two are never shown
            // together.
            findItem(R.id.action_move_to_private_box).isVisible = task.state == 0
            findItem(R.id.action_move_out_private_box).isVisible = task.state == 4
        }
    }

    /**
     * Every item is reported as handled. Resume, pause and restart post a
     * DownloadService.MessageEvent with code 5, 6 or 7, carrying a one-element "taskId" list with
     * this task's id.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_open_file -> {
                val baseActivity = activity as BaseActivity
                DocumentFileUtils.openFile(
                    baseActivity,
                    baseActivity.ioScope,
                    baseActivity.uiScope,
                    task!!
                )
            }
            R.id.action_move_to_private_box -> {
                togglePrivateBox(true)
            }
            R.id.action_move_out_private_box -> {
                togglePrivateBox(false)
            }
            R.id.action_resume -> {
                // Without a connection the click is consumed and nothing is posted.
                if (!NetworkUtils.isConnected(context!!)) return true
                EventBus.getDefault().post(
                    DownloadService.MessageEvent(5) {
                        it.putIntegerArrayList("taskId", ArrayList(listOf(task!!.id)))
                    }
                )
            }
            R.id.action_pause -> {
                // With enabled set, the pause is sent directly. Without it, only status 3
                // asks for confirmation first. Any other status does nothing.
                if (task!!.enabled) {
                    EventBus.getDefault().post(
                        DownloadService.MessageEvent(6) {
                            it.putIntegerArrayList("taskId", ArrayList(listOf(task!!.id)))
                        }
                    )
                } else if (task!!.flags == 3) {
                    MaterialDialog(context!!).show {
                        message(R.string.unresumable_task_warning)
                        negativeButton(android.R.string.cancel)
                        positiveButton(R.string.stop) {
                            EventBus.getDefault().post(
                                DownloadService.MessageEvent(6) { extras ->
                                    extras.putIntegerArrayList(
                                        "taskId", ArrayList(
                                            listOf(task!!.id)
                                        )
                                    )
                                }
                            )
                        }
                    }
                }
            }
            R.id.action_restart -> {
                if (!NetworkUtils.isConnected(context!!)) return true
                MaterialDialog(context!!).show {
                    message(R.string.content_redownload)
                    negativeButton(android.R.string.cancel)
                    positiveButton(R.string.redownload) {
                        // The downloaded size shows 0 as soon as the user confirms, before the
                        // restart event is posted.
                        downloadedView?.text = Formatter.formatFileSize(
                            this@TaskDetailFragment.context,
                            0L
                        )
                        EventBus.getDefault().post(
                            DownloadService.MessageEvent(7) { extras ->
                                extras.putIntegerArrayList("taskId", ArrayList(listOf(task!!.id)))
                            }
                        )
                    }
                }
            }
            // Editing is refused with a toast while DocumentFileUtils reports a file move in
            // progress.
            R.id.action_edit -> {
                if (DocumentFileUtils.isMoving()) {
                    Toast.makeText(context, R.string.a_file_moving, Toast.LENGTH_SHORT).show()
                } else
                    DialogEditTask.show(activity as BaseActivity, task)
            }
            R.id.action_limit_speed -> {
                val context = context!!
                // Integer division turns the stored limit into a seek position. For example,
                // 512,000 / 1024 / 50 gives 10, and an unlimited value of 0 gives position 0.
                val preProgress = task!!.speedLimit / 1024 / 50
                // Assigned at the end of the show block. The positive-button lambda runs only on
                // click, so by then it reads the assigned bar.
                var seekBar: SeekBar? = null
                MaterialDialog(context).show {
                    title(R.string.speed_limit)
                    customView(
                        R.layout.dialog_speed_limiter,
                        scrollable = true,
                        noVerticalPadding = true
                    )
                    negativeButton(android.R.string.cancel)
                    positiveButton {
                        SeekBarProgressHandler(Ref.ObjectRef<SeekBar?>().apply { element = seekBar }, this@TaskDetailFragment)(it)
                        // SpeedLimitTransaction writes the task asynchronously. The
                        // fragment's listener then refreshes speedLimitView.
                    }
                    val customView = getCustomView()
                    customView.findViewById<TextView>(R.id.progressMin).text =
                        FormatUtils.formatSpeed(context, 0L)
                    // The end labels show 0 and 1,048,576 formatted as speeds.
                    customView.findViewById<TextView>(R.id.progressMax).text =
                        FormatUtils.formatSpeed(context, 1024 * 1024L)

                    val progressValue = customView.findViewById<TextView>(R.id.progressValue)
                    val updateLabel: (Int) -> Unit = SpeedLabelUpdater(progressValue, context)
                    val bar = customView.findViewById<SeekBar>(R.id.seekbar)
                    // The bar starts at the current limit, and the label is drawn once before the
                    // listener takes over updating it.
                    bar.progress = preProgress
                    updateLabel(bar.progress)
                    bar.setOnSeekBarChangeListener(SeekBarChangeAdapter(preProgress, updateLabel))
                    seekBar = bar
                }
            }
            R.id.action_delete -> {
                // Set by the single checkbox item and read when Delete is confirmed.
                // waitForPositiveButton = false updates it on each tap, and allowEmptySelection
                // allows unchecking it again.
                var deleteFile = false
                val taskId = task!!.id
                val baseActivity = activity as BaseActivity
                MaterialDialog(baseActivity).show {
                    message(R.string.content_delete_task)
                    negativeButton {}
                    positiveButton(R.string.delete) {
                        // Created on the main thread, so the permission toast can be posted back
                        // to it from the background transaction.
                        val handler = Handler()
                        // The deletion runs in a background Realm. The permission exception is
                        // caught inside, so the transaction still completes and OnSuccess
                        // navigates back.
                        realm.executeTransactionAsync(Realm.Transaction { bgRealm ->
                            try {
                                QueueManager.deleteTasks(baseActivity, bgRealm, listOf(taskId), deleteFile)
                            } catch (e: StoragePermissionDenialException) {
                                DocumentFileUtils.postPermissionDenialToast(baseActivity, handler)
                            }
                        }, Realm.Transaction.OnSuccess { activity?.onBackPressed() })
                    }
                    listItemsMultiChoice(
                        items = listOf(getString(R.string.delete_downloaded_file)),
                        waitForPositiveButton = false,
                        allowEmptySelection = true
                    ) { _, indices, _ ->
                        deleteFile = indices.isNotEmpty()
                    }
                }
            }
            // Shares the task's document file with the task's MIME type.
            R.id.action_share -> {
                DocumentFileUtils.shareFile(
                    context!!,
                    task!!.getDocumentFile(context!!),
                    task!!.mimeType
                )
            }
        }
        return true
    }

    /**
     * Moving into the box goes ahead immediately. Moving out first asks for confirmation, using
     * the quantity-1 form of the plural warning.
     */
    private fun togglePrivateBox(enable: Boolean) {
        if (enable) {
            movePrivateBox(true)
        } else {
            MaterialDialog(context!!).show {
                message(
                    text = resources.getQuantityString(
                        R.plurals.move_out_private_task_warnings,
                        1
                    )
                )
                negativeButton(android.R.string.cancel)
                positiveButton(R.string.move) {
                    movePrivateBox(false)
                }
            }
        }
    }

    /**
     * When moving in, the limit applies only to users who are not premium. That means no signed-in
     * user, or a verified private_box purchase query that yields no data. For example, with 10
     * tasks at groupLevel 4, 10 - 10 = 0 <= 0 blocks the move, while with 9 tasks 10 - 9 = 1
     * allows it.
     */
    private fun movePrivateBox(enable: Boolean) {
        if (enable) {
            val isNotPremiumUser =
                authLazy.currentUser == null || realm.where<PurchaseHistory>().run {
                    equalTo("purchase.sku", "private_box")
                    equalTo("verified", true)
                    noData()
                }

            val isMaxFreeReached = 10 - realm.where<DownloadTask>().run {
                equalTo("groupLevel", 4)
                count()
            } <= 0

            if (isNotPremiumUser && isMaxFreeReached) {
                Toast.makeText(
                    context,
                    getString(R.string.private_box_reached_max_free, 10),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }

        val context = context!!
        val handler = Handler()
        // Written inside the background transaction and read in OnSuccess on the main thread. A
        // permission denial while finalizing keeps the screen open instead of navigating back.
        var canMove = true
        realm.executeTransactionAsync(Realm.Transaction { backgroundRealm ->
            val task = backgroundRealm.where<DownloadTask>()
                .equalTo("id", taskId)
                .findFirst()
            // Moving in finalizes the download and moving out reverts the file name. If the task
            // no longer exists, nothing changes.
            if (enable) {
                if (task != null) {
                    try {
                        task.finalizeDownload(context)
                    } catch (e: StoragePermissionDenialException) {
                        DocumentFileUtils.postPermissionDenialToast(context, handler)
                        canMove = false
                    }
                }
            } else {
                task?.revertFileName(context)
            }
        }, Realm.Transaction.OnSuccess {
            if (canMove) {
                activity?.onBackPressed()
            }
        })
    }

    /**
     * Builds one table row with three cells: a 1-based number, the size (id 1) and the state (id
     * 2). The row is added to tableRows before its cells, so its list index equals the subtask
     * index, and then appended to tableLayout.
     */
    private fun addChunkRow(index: Int) {
        val rowPadding = ViewUtils.dpToPx(5f, context!!)
        val row = TableRow(context)
        row.layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        row.setPadding(rowPadding, rowPadding, rowPadding, rowPadding)
        tableRows.add(row)
        val cellPadding = resources.getDimensionPixelOffset(R.dimen.cell_padding)
        val typeface = ResourcesCompat.getFont(context!!, R.font.hind_vadodara)

        val numberView = TextView(context)
        numberView.layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        numberView.setTextColor(
            MDUtil.resolveColor(numberView.context!!, attr = android.R.attr.textColorPrimary)
        )
        numberView.setPadding(cellPadding, 0, cellPadding, 0)
        numberView.typeface = typeface
        // Index 0 is shown as "1".
        numberView.text = (index + 1).toString()
        row.addView(numberView)

        // Cell with id 1 shows the chunk's downloaded size, id 2 its state
        val sizeView = TextView(context)
        sizeView.id = 1
        sizeView.layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        sizeView.setPadding(cellPadding, 0, cellPadding, 0)
        sizeView.typeface = typeface
        sizeView.text = "—"
        row.addView(sizeView)

        val stateView = TextView(context)
        stateView.id = 2
        stateView.layoutParams = TableRow.LayoutParams(
            TableRow.LayoutParams.WRAP_CONTENT,
            TableRow.LayoutParams.WRAP_CONTENT
        )
        stateView.setPadding(cellPadding, 0, cellPadding, 0)
        stateView.typeface = typeface
        stateView.text = "—"
        row.addView(stateView)

        tableLayout?.addView(row)
    }

    /**
     * MAIN_ORDERED delivers on the main thread through its queue. Row i takes downloadedStrings[i]
     * and states[i], so both arrays must be at least as long as tableRows. Registration happens
     * only after the first load, so task is already set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveChunkReport(event: DownloadStatus.ChunkStatus) {
        if (event.taskId == taskId) {
            if (!task!!.isValid) return

            tableRows.forEachIndexed { i, row ->
                row.findViewById<TextView>(1)?.apply {
                    text = event.downloadedStrings[i]
                }

                row.findViewById<TextView>(2)?.apply {
                    text = DownloadStatus.getStatusText(event.states[i])
                }
            }
        }
    }

    /**
     * The downloaded size updates on both layouts. For part tasks the percent is recomputed from
     * the parent's size, for example 500,000 of 2,000,000 bytes gives 25.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onReceiveDownloadReport(event: DownloadReport) {
        if (event.taskId == taskId) {
            val context = context ?: return
            downloadedView?.apply { text = Formatter.formatFileSize(context, event.downloadedLength) }
            if (task!!.hasParentTask()) {
                val partDownloaded =
                    FormatUtils.formatPercent(event.downloadedLength.toFloat() * 100 / task!!.parentTask!!.size) +
                            " → " + Formatter.formatFileSize(context, event.downloadedLength)
                partDownloadedView?.text = partDownloaded
            }

            // The remaining fields exist only in the phone header card.
            if (App.isTablet) return

            // Takes the percent from the report and redraws the bar and the status text through
            // updateStateViews.
            progressPercent = event.percent
            updateStateViews()
            etaView?.apply {
                text = when {
                    // An empty ETA string is shown as unknown.
                    event.eta!!.isEmpty() -> context.getString(R.string.unknown)
                    else -> event.eta
                }
            }
            speedView?.apply {
                text = event.chunkWriteSpeed.let {
                    when {
                        // With no speed string, the speed is shown through
                        // formatSpeed instead.
                        it.isNullOrEmpty() -> FormatUtils.formatSpeed(context, event.speed.toLong())
                        else -> it
                    }
                }
            }
            chunkProgressView?.apply {
                text = when {
                    // With no chunk progress in the report it shows 0 over the subtask count, for
                    // example "0/8".
                    event.chunkProgress.isNullOrEmpty() -> "0/${task!!.subTasks.size}"
                    else -> event.chunkProgress
                }
            }
        }
    }

    /**
     * Inflates all three pages up front and keeps them for the fragment's whole view life.
     * instantiateItem adds the kept view, and the view itself serves as the page key. Its init
     * assigns the fragment's view fields, so it must be constructed before anything reads them.
     */
    inner class TaskPagerAdapter(parent: ViewGroup) : PagerAdapter() {
        private val titles = arrayOf(
            getString(R.string.general),
            getString(R.string.chunks),
            getString(R.string.part)
        )

        /**
         * Indices 0, 1 and 2 hold the general, chunks and part pages, in the same order as titles.
         */
        private val pages: MutableList<ViewGroup> = ArrayList(3)

        init {
            var v = LayoutInflater.from(context)
                .inflate(R.layout.fragment_task_detail_general, parent, false) as ViewGroup
            pages.add(v)
            v = LayoutInflater.from(context)
                .inflate(R.layout.fragment_task_detail_chunks, parent, false) as ViewGroup
            pages.add(v)
            v = LayoutInflater.from(context)
                .inflate(R.layout.fragment_task_detail_parts, parent, false) as ViewGroup
            pages.add(v)

            // On tablets the task card is removed from the general page. On phones the root's
            // toolbar, the order handle and the tablet pointer are removed, and the card is
            // checked, elevated and made to open the file when tapped.
            val taskLayout = pages[0].findViewById<ViewGroup>(R.id.layout_task_content)
            if (App.isTablet) {
                taskLayout.visibility = View.GONE
                pages[0].removeView(taskLayout)
            } else {
                parent.removeView(parent.findViewById(R.id.toolbar))
                pages[0].removeView(pages[0].findViewById(R.id.handle_order))
                taskLayout.run {
                    removeView(
                        findViewById(
                            R.id.tablet_list_pointer
                        )
                    )
                    (this as Checkable).isChecked = true
                    elevate(2f)
                    setOnClickListener {
                        // The file is opened only for status 8 when fileName is null.
                        // Otherwise the user is asked to move the task out of the private box.
                        if (task!!.flags == 8) {
                            if (task!!.fileName == null) {
                                val baseActivity = activity as BaseActivity
                                DocumentFileUtils.openFile(
                                    baseActivity,
                                    baseActivity.ioScope,
                                    baseActivity.uiScope,
                                    task!!
                                )
                            } else {
                                Toast.makeText(
                                    it.context,
                                    R.string.please_move_out_private,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    titleView = findViewById(R.id.title)
                    priorityView = findViewById(R.id.priority)
                    statusView = findViewById(R.id.status_download)
                    speedView = findViewById(R.id.speed)
                    etaView = findViewById(R.id.eta)
                    openFileView = findViewById(R.id.tv_open_file)
                    downloadProgressBar = findViewById(R.id.progress_download)
                    chunkProgressView = findViewById(R.id.chunk_progress)
                }
                View.generateViewId()
            }
            // These fields exist on the general, chunks and part pages in both layouts, so they
            // are bound outside the tablet check.
            fromPageView = pages[0].findViewById(R.id.tv_from_page)
            pseudonymView = pages[0].findViewById(R.id.tv_pseudonym)
            pseudonymTitleView = pages[0].findViewById(R.id.tv_pseudonym_title)
            titleLabelView = pages[0].findViewById(R.id.title_label)
            labelView = pages[0].findViewById(R.id.tv_label)
            originalNameView = pages[0].findViewById(R.id.tv_ori_name)
            resumableView = pages[0].findViewById(R.id.tvResumable)
            downloadedView = pages[0].findViewById(R.id.tv_downloaded)
            fileTypeView = pages[0].findViewById(R.id.tv_file_type)
            urlView = pages[0].findViewById(R.id.tvURL)
            saveDirView = pages[0].findViewById(R.id.tv_save_dir)
            tempDirView = pages[0].findViewById(R.id.tv_temp_dir)
            expDateView = pages[0].findViewById(R.id.tv_exp_date)
            dateAddedView = pages[0].findViewById(R.id.tv_date_added)
            lastTriedView =
                pages[0].findViewById(R.id.tv_last_tried)
            dateCompletedView =
                pages[0].findViewById(R.id.tv_date_completed)
            titleErrorView = pages[0].findViewById(R.id.title_error)
            errorView = pages[0].findViewById(R.id.tv_error)
            speedLimitView = pages[0].findViewById(R.id.tvSpeedLimit)
            tableLayout = pages[1].findViewById(R.id.table_layout)
            tableHeader = pages[1].findViewById(R.id.table_header)
            partView = pages[2].findViewById(R.id.tvPart)
            partDownloadedView =
                pages[2].findViewById(R.id.tv_part_downloaded)
            percentRangeView =
                pages[2].findViewById(R.id.tv_percent_range)
            sizeRangeView = pages[2].findViewById(R.id.tvSizeRange)
            emptyView = pages[2].findViewById(R.id.tvEmpty)
            partContent = pages[2].findViewById(R.id.layout_part_content)

            // Tapping a known page opens it in the browser inside MainActivity. Any other activity
            // copies it to the clipboard instead, with fileName (or an empty string) as the clip
            // label.
            fromPageView?.setOnClickListener {
                if (task!!.pathInfo != null) {
                    if (it.context is MainActivity) {
                        (it.context as MainActivity).navigator.openWebBrowser(task!!.pathInfo!!)
                    } else {
                        AppUtils.copyToClipboard(
                            it.context,
                            task!!.pathInfo!!,
                            task!!.fileName ?: ""
                        )
                        Toast.makeText(it.context, R.string.copied, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
            // A long press always copies when a page is known, and reports the press as consumed.
            fromPageView?.setOnLongClickListener {
                if (task!!.pathInfo != null) {
                    AppUtils.copyToClipboard(
                        it.context, task!!.pathInfo!!, task!!.fileName ?: ""
                    )
                    Toast.makeText(it.context, R.string.copied, Toast.LENGTH_SHORT).show()
                }
                true
            }

            // Inter-word justification exists only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                urlView?.justificationMode =
                    Layout.JUSTIFICATION_MODE_INTER_WORD
            }
        }

        /**
         * Valid positions are 0 to 2, matching pages.
         */
        override fun getPageTitle(position: Int): CharSequence = titles[position]

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return pages[position].also {
                container.addView(it)
            }
        }

        /**
         * Removing the view leaves it in pages, so instantiateItem can add the same view again
         * later.
         */
        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return pages.size
        }

        /**
         * Pages are compared by identity, because instantiateItem returns the page view itself.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }
}
