/*
 * A dialog fragment that creates a new scheduled start for selected download tasks or queues, or
 * edits an existing one, and sets matching alarms. The companion's show() fills the fields from a
 * ScheduleItem or from the current time, loads saved labels and replaces any earlier instance
 * under the same tag. onCreateDialog then restores saved state, builds a MaterialDialog and binds
 * its views. The time, date, pause-after and task/queue pickers write into shared fields and the
 * two selected-id sets. The positive button reads these to write QueueItem rows in an async Realm
 * transaction, then schedules broadcasts to AppReceiver.
 */
package com.daltano.watercat.dialog

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.Formatter
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.NumberPicker
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItems
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.util2.getLabels
import com.daltano.watercat.util2.visible
import com.daltano.watercat.item.ScheduleItem
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.preferences.StatusMessages
import com.daltano.watercat.receiver.AppReceiver
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.FormatUtils
import com.daltano.watercat.util.ViewUtils
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.oneOf
import org.koin.android.ext.android.get
import java.text.SimpleDateFormat
import java.util.Calendar

class DialogNewSchedule : DialogFragment(), TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener {

    /**
     * The fields are assigned directly on the new instance before show(), so onCreateDialog finds
     * them already set when it runs for the first time.
     */
    companion object Factory {

        fun show(context: BaseActivity, scheduleItem: ScheduleItem? = null) {
            val dialog = DialogNewSchedule()
            dialog.arguments = Bundle()

            if (scheduleItem != null) {
                dialog.isEdit = true
                dialog.scheduleId = scheduleItem.id
                dialog.name = scheduleItem.title
                dialog.label = scheduleItem.summary

                // The pause duration is split into hours and minutes, and leftover seconds are
                // dropped. For example, 5430 seconds gives hrF 1 and minF 30.
                dialog.hrF = scheduleItem.pauseSeconds / 3600
                dialog.minF = (scheduleItem.pauseSeconds % 3600) / 60

                dialog.date = scheduleItem.timeMillis
                // Only a positive timeMillis is split into time of day and date. A zero leaves
                // hour, minute and date at 0.
                if (dialog.date > 0) {
                    val cal = Calendar.getInstance()
                    cal.timeInMillis = scheduleItem.timeMillis
                    dialog.hour = cal.get(Calendar.HOUR_OF_DAY)
                    dialog.minute = cal.get(Calendar.MINUTE)
                    // The time of day is stripped so date holds the start of that day while hour
                    // and minute keep the time; the positive button joins them again and clears
                    // seconds and milliseconds.
                    cal.set(Calendar.HOUR_OF_DAY, 0)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.SECOND, 0)
                    dialog.date = cal.timeInMillis
                }
            } else {
                // A new schedule defaults to the current moment rounded down to the minute; unlike
                // the edit path, date keeps its time of day here, but the positive button
                // overwrites hour and minute anyway.
                val cal = Calendar.getInstance()
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                dialog.date = cal.timeInMillis
                dialog.hour = cal.get(Calendar.HOUR_OF_DAY)
                dialog.minute = cal.get(Calendar.MINUTE)
            }

            // name is the text shown for the chosen task or queue; without one a placeholder
            // string is shown.
            if (dialog.name == null)
                dialog.name = context.getString(R.string.nothing_selected)

            // The labels are copied into an ArrayList while the Realm instance is open; use closes
            // the instance afterwards.
            Realm.getDefaultInstance().use {
                dialog.labels = ArrayList(getLabels(it))
            }

            // Any earlier dialog under the same tag is dismissed and removed first, so only one of
            // these dialogs is shown at a time.
            context.supportFragmentManager.run {
                val previous = findFragmentByTag("dlg_add_new_sch")
                if (previous is DialogFragment) {
                    previous.dismissAllowingStateLoss()
                    val transaction = beginTransaction()
                    transaction.remove(previous)
                    transaction.commit()
                }
            }

            dialog.show(context.supportFragmentManager, "dlg_add_new_sch")
        }
    }

    /**
     * Set in onCreateDialog; bindViews, onTimeSet, onDateSet and the task/queue picker dereference
     * it with !!, so they depend on onCreateDialog having run first.
     */
    private var dialog: MaterialDialog? = null

    /**
     * Wires each control and fills the views from the state fields; it runs on every
     * onCreateDialog, so restored values reappear after recreation.
     */
    private fun bindViews(view: View) {
        view.findViewById<AppCompatCheckBox>(ViewIds.scheduleNow).typeface =
            ResourcesCompat.getFont(activity!!, R.font.hind_vadodara)

        view.findViewById<AppCompatButton>(ViewIds.btnDialogScheduleTime).setOnClickListener {
            // Opens in 24-hour mode at the stored hour and minute; because this fragment is the
            // listener, the result arrives in onTimeSet.
            val picker = TimePickerDialog.newInstance(this@DialogNewSchedule, hour, minute, true)
            picker.isThemeDark = false
            picker.version = TimePickerDialog.Version.VERSION_2
            picker.show(fragmentManager!!, "picker_sch_time")
        }

        view.findViewById<TextInputEditText>(ViewIds.inputLabel).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                // label follows every keystroke, trimmed; null text becomes an empty string.
                label = charSequence?.toString()?.trim() ?: ""
            }
        })

        view.findViewById<AppCompatImageButton>(ViewIds.btnBrowseLabel).setOnClickListener {
            // labels is filled once in show(), so an empty list only shows a toast.
            if (labels.isEmpty()) {
                Toast.makeText(activity, R.string.no_labels_added, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            MaterialDialog(activity!!).show {
                title(R.string.saved_labels)
                // Picking a saved label sets the input text, which fires the TextWatcher above and
                // so also updates label.
                listItems(items = labels.toList()) { _, _, text ->
                    view.findViewById<TextInputEditText>(ViewIds.inputLabel).setText(text)
                }
            }
        }

        view.findViewById<AppCompatButton>(ViewIds.btnDialogScheduleDate).setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker opens on the stored date only when it lies after now; otherwise it opens
            // on today. Selection is limited to today through one year ahead.
            if (date > cal.timeInMillis)
                cal.timeInMillis = date

            val picker = DatePickerDialog.newInstance(
                this@DialogNewSchedule,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)
            )
            picker.version = DatePickerDialog.Version.VERSION_2
            picker.minDate = Calendar.getInstance()
            picker.isThemeDark = false
            val maxCal = Calendar.getInstance()
            maxCal.add(Calendar.YEAR, 1)
            picker.maxDate = maxCal
            picker.show(fragmentManager!!, "picker_sch_date")
        }

        // Hours range 0–23 and minutes 0–59, and both are stored only when the positive button is
        // pressed. For example, 1 h and 30 min gives 5400 seconds, and 0 shows the unset text.
        view.findViewById<AppCompatButton>(ViewIds.btnDialogPauseAfter).setOnClickListener {
            MaterialDialog(activity!!).show {
                title(R.string.force_pause_after)
                negativeButton(android.R.string.cancel)
                positiveButton { pauseDialog ->
                    minF = pauseDialog.getCustomView().findViewById<NumberPicker>(R.id.min_picker).value
                    hrF = pauseDialog.getCustomView().findViewById<NumberPicker>(R.id.hr_picker).value
                    val seconds = minF * 60 + hrF * 3600
                    view.findViewById<TextView>(ViewIds.tvPauseAfter).text =
                        if (seconds == 0) getString(R.string.unset) else FormatUtils.formatDuration(activity!!, seconds.toLong())
                }
                // The custom view must exist before the two pickers below are looked up in it.
                customView(R.layout.dialog_legacy_time_picker, null, true, true)

                getCustomView().findViewById<NumberPicker>(R.id.hr_picker).apply {
                    maxValue = 23
                    value = hrF
                }
                getCustomView().findViewById<NumberPicker>(R.id.min_picker).apply {
                    maxValue = 59
                    value = minF
                }
            }
        }

        view.findViewById<AppCompatImageButton>(ViewIds.btnBrowseTaskQueue).setOnClickListener {
            showTaskQueuePicker()
        }

        val tvName = view.findViewById<TextView>(ViewIds.tvTaskQueueName)
        tvName.text = name
        view.findViewById<TextInputEditText>(ViewIds.inputLabel).setText(label)
        // Adding needs at least one selected task or queue, while an edit keeps its existing
        // target and is always allowed.
        dialog!!.getActionButton(WhichButton.POSITIVE).isEnabled =
            isEdit || selectedTaskIds.isNotEmpty() || selectedQueueIds.isNotEmpty()

        if (selectedTaskIds.isNotEmpty())
            view.findViewById<TextView>(ViewIds.tvTitleSelect).setText(R.string.task)
        else if (selectedQueueIds.isNotEmpty())
            view.findViewById<TextView>(ViewIds.tvTitleSelect).setText(R.string.queue)

        // The target of an existing schedule cannot be changed, so the browse button is hidden
        // while editing.
        dialog!!.getCustomView().findViewById<View>(R.id.btnBrowseTaskQueue).visible = !isEdit
        view.findViewById<TextView>(ViewIds.tvScheduleDate).text = SimpleDateFormat.getDateInstance().format(date)

        // This Calendar only carries hour and minute so they can be shown in the locale's time
        // format.
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        view.findViewById<TextView>(ViewIds.tvScheduleTime).text =
            android.text.format.DateFormat.getTimeFormat(activity!!).format(cal.time)

        val seconds = minF * 60 + hrF * 3600
        view.findViewById<TextView>(ViewIds.tvPauseAfter).text =
            if (seconds == 0) getString(R.string.unset) else FormatUtils.formatDuration(activity!!, seconds.toLong())
    }

    /**
     * Re-attaches this fragment as the listener; a null picker, meaning none is open, is ignored.
     */
    private fun setupTimePicker(timePicker: TimePickerDialog?) {
        timePicker?.setOnTimeSetListener(this)
    }

    private fun setupDatePicker(datePicker: DatePickerDialog?) {
        datePicker?.setOnDateSetListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Pickers restored after a configuration change lose their listener
        setupTimePicker(fragmentManager?.findFragmentByTag("picker_sch_time") as? TimePickerDialog)
        setupDatePicker(fragmentManager?.findFragmentByTag("picker_sch_date") as? DatePickerDialog)
    }

    @State
    var isEdit = false

    @State
    var scheduleId = 0

    @State
    var labels = arrayListOf<String>()

    /**
     * Epoch millis that give the chosen day; the positive button takes hour and minute from the
     * fields below instead of from this value.
     */
    @State
    var date = 0L

    @State
    var hour = 0

    @State
    var minute = 0

    /**
     * hrF and minF make up the pause-after duration, which is stored in QueueItem.position as
     * seconds.
     */
    @State
    var hrF = 0

    @State
    var minF = 0

    @State
    var label: String? = ""

    var selectedTaskIds: MutableSet<Int> = HashSet()
        private set

    var selectedQueueIds: MutableSet<Int> = HashSet()
        private set

    @State
    var name: String? = null

    override fun onSaveInstanceState(outState: Bundle) {
        StateSaver.saveInstanceState(this, outState)
        // The set is copied into an ArrayList because that is the type the Bundle stores.
        outState.putIntegerArrayList("selectedTask", arrayListOf<Int>().apply { addAll(selectedTaskIds) })
        outState.putIntegerArrayList("selectedQueue", arrayListOf<Int>().apply { addAll(selectedQueueIds) })
        super.onSaveInstanceState(outState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // State is restored before any field is read; on first creation savedInstanceState is null
        // and both sets start empty.
        StateSaver.restoreInstanceState(this, savedInstanceState)

        selectedTaskIds = savedInstanceState?.getIntegerArrayList("selectedTask")?.toHashSet() ?: hashSetOf()
        selectedQueueIds = savedInstanceState?.getIntegerArrayList("selectedQueue")?.toHashSet() ?: hashSetOf()

        val activity = activity as BaseActivity
        // noAutoDismiss keeps the dialog open when validation fails; it closes only through the
        // negative button or after the transaction succeeds.
        val dialog = MaterialDialog(activity)
            .noAutoDismiss()
            .negativeButton { it.dismiss() }
            .positiveButton(if (isEdit) android.R.string.ok else R.string.add) { dialog ->

                val cal = Calendar.getInstance()
                // The chosen day is joined with hour and minute. For example, at 10:00:30 a choice
                // of 10:01 on the same day gives a start 29.5 s ahead, which fails the 59 s check
                // below.
                cal.timeInMillis = date
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MILLISECOND, 0)
                cal.set(Calendar.HOUR_OF_DAY, hour)
                cal.set(Calendar.MINUTE, minute)

                // The schedule has to start at least a minute from now
                if (cal.timeInMillis <= System.currentTimeMillis() + 59000) {
                    Toast.makeText(activity, R.string.select_valid_time, Toast.LENGTH_SHORT).show()
                    return@positiveButton
                }

                val now = Calendar.getInstance()
                // This compares days only when the years match, so a start on an earlier day of
                // the same year is rejected with a date message.
                if (now[Calendar.YEAR] == cal[Calendar.YEAR] && cal[Calendar.DAY_OF_YEAR] < now[Calendar.DAY_OF_YEAR]) {
                    Toast.makeText(activity, R.string.select_valid_date, Toast.LENGTH_SHORT).show()
                    return@positiveButton
                }

                val scheduleNow = dialog.getCustomView().findViewById<AppCompatCheckBox>(ViewIds.scheduleNow).isChecked
                // One slot per selected task, or per selected queue when no task is selected, or a
                // single slot when editing; the transaction fills the slots and OnSuccess reads
                // them.
                val items: Array<QueueItem?> = arrayOfNulls(
                    if (!isEdit) {
                        if (selectedTaskIds.isNotEmpty()) {
                            selectedTaskIds.size
                        } else selectedQueueIds.size
                    } else 1
                )

                // The block runs on a background thread with its own Realm; what is stored in
                // items are the results of copy(), not the objects of that Realm.
                Realm.getDefaultInstance().use {
                    it.executeTransactionAsync({ realm ->
                        if (isEdit) {
                            // An edit requires a QueueItem with scheduleId to exist; otherwise !!
                            // throws inside the transaction.
                            val item = realm.where(QueueItem::class.java)
                                .equalTo("id", scheduleId)
                                .findFirst()!!

                            // A blank label is stored as null.
                            item.name = if (label.isNullOrBlank()) null else label
                            // position holds the pause-after duration in seconds, for example 1 h
                            // 30 min gives 5400.
                            item.position = (hrF * 3600) + (minF * 60)
                            item.timeMillis = cal.timeInMillis
                            // enabled follows the checkbox and also decides below whether an alarm
                            // is set.
                            item.enabled = scheduleNow

                            realm.copyToRealmOrUpdate(item)
                            items[0] = item.copy()
                        } else {
                            // When both sets hold ids, tasks take priority and the queue ids are
                            // ignored.
                            val selectedIds = if (selectedTaskIds.isNotEmpty()) selectedTaskIds else selectedQueueIds
                            for ((index, selectedId) in selectedIds.withIndex()) {
                                val item = QueueItem().apply {
                                    // Each new item gets a fresh id from the pool; that id later
                                    // serves as both the broadcast extra and the PendingIntent
                                    // request code.
                                    itemId = QueueManager.idPool.nextScheduleId()
                                    setNameAndTime(
                                        if (this@DialogNewSchedule.label.isNullOrBlank()) null else this@DialogNewSchedule.label,
                                        cal.timeInMillis
                                    )
                                    position = (hrF * 3600) + (minF * 60)
                                    enabled = scheduleNow
                                }

                                // The identity check tells which of the two sets was chosen above.
                                if (selectedIds === selectedTaskIds) {
                                    item.task = realm.where(DownloadTask::class.java)
                                        .equalTo("id", selectedId).findFirst()
                                    // A task with state 0 becomes 2 and any other state becomes 3;
                                    // the task must exist or !! throws.
                                    item.task!!.state = if (item.task!!.state != 0) 3 else 2
                                } else {
                                    item.queue = realm.where(Queue::class.java)
                                        .equalTo("id", selectedId).findFirst()
                                    // The queue's groupLevel becomes 2, which removes it from the
                                    // picker's queue query, since that query matches only
                                    // groupLevel 0.
                                    item.queue!!.groupLevel = 2
                                }

                                realm.copyToRealmOrUpdate(item)
                                items[index] = item.copy()
                            }
                        }
                    }, Realm.Transaction.OnSuccess {
                        // OnSuccess runs on the thread that started the transaction, where the
                        // activity can be used.
                        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                        items.forEach { item ->
                            val intent = Intent(activity, AppReceiver::class.java)
                            // Every slot must have been filled by the transaction, or !! throws
                            // here.
                            intent.putExtra("scheduleId", item!!.itemId)
                            // Each item has its own request code, so each keeps its own alarm.
                            val pendingIntent = PendingIntent.getBroadcast(activity, item.itemId, intent, PendingIntent.FLAG_UPDATE_CURRENT)

                            if (isEdit) {
                                // When editing, the existing alarm with the same request code is
                                // cancelled first; if the checkbox is off, it is not set again.
                                alarmManager.cancel(pendingIntent)
                            }

                            if (scheduleNow) {
                                // RTC_WAKEUP fires at the stored wall-clock time and wakes the
                                // device.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, item.timeMillis, pendingIntent)
                            }
                        }

                        // Navigation only happens for a new schedule while the activity is still
                        // active and the auto-open-details setting is on. A single item opens its
                        // own tab, and several items open the queue screen.
                        if (activity.isActive) {
                            // AppSettings is fetched through Koin.
                            val settings = get<AppSettings>()
                            if (!isEdit && settings.isAutoOpenItemDetailsOnAdded) {
                                // navigateToTab receives the schedule id, the task id or else the
                                // queue id, and whether the item has a task.
                                if (items.size == 1) {
                                    (activity as MainActivity).navigator.navigateToTab(
                                        items[0]!!.itemId, if (items[0]!!.task != null)
                                            items[0]!!.task!!.id else items[0]!!.queue!!.queueId, items[0]!!.task != null
                                    )
                                } else {
                                    (activity as MainActivity).navigator.goToQueue()
                                }
                            }
                        }

                        // No error callback is passed, so the dialog is dismissed only after a
                        // successful write.
                        dialog.dismiss()
                    })
                }
            }

        // The content is a titled layout whose title depends on whether this is an edit.
        dialog.customView(
            null,
            ViewUtils.createTitledLayout(
                activity, R.layout.dialog_add_schedule,
                if (isEdit) R.string.edit_schedule else R.string.new_schedule
            ),
            false,
            true
        )
        // The dialog must be stored before bindViews, which reads this.dialog for the positive
        // button.
        this.dialog = dialog
        bindViews(this.dialog!!.getCustomView())
        return dialog
    }

    /**
     * Seconds are ignored; the shown time is updated first, then hour and minute are stored for
     * the positive button.
     */
    override fun onTimeSet(view: TimePickerDialog, hourOfDay: Int, minute: Int, second: Int) {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
        cal.set(Calendar.MINUTE, minute)

        dialog!!.getCustomView().findViewById<TextView>(ViewIds.tvScheduleTime).text =
            android.text.format.DateFormat.getTimeFormat(activity).format(cal.time)

        this.minute = minute
        this.hour = hourOfDay
    }

    /**
     * The chosen day is stored as its start, to the second; the positive button later clears
     * milliseconds and adds hour and minute.
     */
    override fun onDateSet(view: DatePickerDialog, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, monthOfYear)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        this.date = cal.timeInMillis

        dialog!!.getCustomView().findViewById<TextView>(ViewIds.tvScheduleDate).text =
            SimpleDateFormat.getDateInstance().format(cal.time)
    }

    /**
     * Opens a second dialog to choose tasks or queues. Checkbox changes write straight into the
     * two id sets, so this positive button only rebuilds the shown name and title.
     */
    private fun showTaskQueuePicker() {
        ViewUtils.hideKeyboard(activity!!, dialog!!.getCustomView())
        val adapter = TaskQueueAdapter()
        MaterialDialog(activity!!).show {
            cancelable(false)
            negativeButton(android.R.string.cancel)
            positiveButton {
                val selectionSize = if (adapter.isTaskMode) selectedTaskIds.size else selectedQueueIds.size
                // Names are joined with "; " and then trimmed. For example, two names "a" and "b"
                // give "a; b;".
                name = if (selectionSize == 0) getString(R.string.nothing_selected) else ""
                adapter.selectedNames.forEach { selectedName -> name += "$selectedName; " }
                name = name!!.trim()
                with(dialog!!.getCustomView()) {
                    findViewById<TextView>(ViewIds.tvTaskQueueName).text = name

                    // If the current mode has no selection, the title is reset; otherwise the set
                    // of the other mode is cleared so that only one kind stays selected.
                    when {
                        (selectedQueueIds.isEmpty() && selectedTaskIds.isEmpty()) ||
                                (selectedTaskIds.isEmpty() && adapter.isTaskMode) ||
                                (selectedQueueIds.isEmpty() && !adapter.isTaskMode) -> {
                            findViewById<TextView>(ViewIds.tvTitleSelect).setText(R.string.select_task_or_queue)
                        }
                        adapter.isTaskMode -> {
                            findViewById<TextView>(ViewIds.tvTitleSelect).setText(R.string.task)
                            selectedQueueIds.clear()
                        }
                        else -> {
                            findViewById<TextView>(ViewIds.tvTitleSelect).setText(R.string.queue)
                            selectedTaskIds.clear()
                        }
                    }
                }
            }
            customView(R.layout.dialog_schedule_item_picker, null, false, true)
            // This runs however the picker closes and re-enables the main positive button only if
            // the current mode has a selection.
            onDismiss {
                val selectionSize = if (adapter.isTaskMode) selectedTaskIds.size else selectedQueueIds.size
                dialog!!.getActionButton(WhichButton.POSITIVE).isEnabled = selectionSize != 0
                ViewUtils.toggleKeyboard(activity!!)
            }

            with(getCustomView()) {
                val tvEmpty = this.findViewById<TextView>(R.id.tvEmpty)
                this.findViewById<RecyclerView>(R.id.recyclerView).apply {
                    ViewUtils.setupRecyclerView(this, null)
                    this.adapter = adapter
                }

                // A Realm is opened for each chip change and closed after loading; the adapter
                // keeps only plain Item copies, not the results.
                val chipListener = ChipGroup.OnCheckedChangeListener { _, checkedId ->
                    val realm = Realm.getDefaultInstance()
                    if (checkedId == R.id.chipTask) {
                        // Lists tasks whose state is one of the active state codes and whose
                        // groupLevel is 0 or 1, sorted by name.
                        realm.where(DownloadTask::class.java)
                            .oneOf("state", StatusMessages.getActiveStateCodes())
                            .oneOf("groupLevel", arrayOf<Int?>(0, 1))
                            .sort("name")
                            .findAll()
                            .let {
                                adapter.loadTasks(it, activity!!)
                                tvEmpty.visibility = if (it.isEmpty()) View.VISIBLE else View.INVISIBLE
                            }
                    } else {
                        // Lists queues with state 0, groupLevel 0 and at least one task, sorted by
                        // name.
                        realm.where(Queue::class.java)
                            .equalTo("state", 0)
                            .equalTo("groupLevel", 0)
                            .isNotEmpty("tasks")
                            .sort("name")
                            .findAll()
                            .let {
                                adapter.loadQueues(it)
                                tvEmpty.visibility = if (it.isEmpty()) View.VISIBLE else View.INVISIBLE
                            }
                    }
                    realm.close()
                }
                findViewById<ChipGroup>(ViewIds.chipGroup).setOnCheckedChangeListener(chipListener)

                // Load the list matching the current selection right away
                chipListener.onCheckedChanged(
                    findViewById(ViewIds.chipGroup),
                    if (selectedTaskIds.isEmpty() && selectedQueueIds.isNotEmpty()) R.id.chipQueue else R.id.chipTask
                )
            }
        }
    }

    /**
     * Shows either tasks or queues as checkbox rows, depending on which load method ran last.
     */
    inner class TaskQueueAdapter : RecyclerView.Adapter<TaskQueueAdapter.ViewHolder>() {

        var isTaskMode: Boolean = true
            private set

        private var items = mutableListOf<Item>()

        /**
         * Checked state keyed by task id or queue id, matching the list that is currently loaded.
         */
        private var selection = SparseBooleanArray()

        fun loadTasks(tasks: RealmResults<DownloadTask>, context: Context) {
            isTaskMode = true
            items.clear()
            selection.clear()

            tasks.forEach {
                val item = Item(it, context)
                items.add(item)
                // Rows whose ids are already in the selected set start checked.
                selection.put(it.id, selectedTaskIds.contains(item.id))
            }

            notifyDataSetChanged()
        }

        fun loadQueues(queues: RealmResults<Queue>) {
            isTaskMode = false
            items.clear()
            selection.clear()

            queues.forEach {
                val item = Item(it)
                items.add(item)
                selection.put(it.queueId, selectedQueueIds.contains(item.id))
            }

            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.base_list_checkbox, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            holder.summaryView.text = item.subtitle
            holder.checkBox.tag = item.id
            holder.checkBox.text = item.title
            // SparseBooleanArray returns false for a missing key, so unknown ids show unchecked.
            holder.checkBox.isChecked = selection[item.id]
        }

        /**
         * Only rows in the loaded list count; each title must be non-null or !! throws.
         */
        val selectedNames get() = items.filter { selection[it.id] }.map { it.title!! }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            CompoundButton.OnCheckedChangeListener {

            var summaryView: TextView = itemView.findViewById(R.id.summary)
            var checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

            init {
                // The listener is set once; onBindViewHolder sets the tag before isChecked, so the
                // callback it triggers writes to the row's new id.
                checkBox.setOnCheckedChangeListener(this)
            }

            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                // The tag holds the task or queue id set in onBindViewHolder.
                val id = buttonView.tag as Int
                selection.put(id, isChecked)
                (if (isTaskMode) selectedTaskIds else selectedQueueIds).run {
                    if (isChecked) add(id)
                    else remove(id)
                }
            }
        }

        /**
         * A plain snapshot of one task or queue, so rows stay usable after the Realm is closed.
         */
        inner class Item {
            var id = 0
            var title: String? = null
            var subtitle: String? = null

            constructor(queue: Queue) {
                id = queue.queueId
                title = queue.name
                // The subtitle counts tasks with state 8 against all tasks, for example "3/5".
                val completed = queue.tasks.where().equalTo("state", 8).count()
                subtitle = "$completed/${queue.tasks.size}"
            }

            constructor(task: DownloadTask, context: Context) {
                id = task.id
                title = task.getActualFileName()
                // The subtitle is the task size formatted for the context's locale.
                subtitle = Formatter.formatFileSize(context, task.size)
            }

            override fun toString() = "$title"
        }
    }
}
