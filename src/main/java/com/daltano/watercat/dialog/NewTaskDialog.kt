/*
 * Builds the new-download dialog. A Builder parcelled into the fragment arguments holds every
 * value the user edits, and the text fields, checkboxes, folder pickers and seek bar write into it
 * as they change. The connect button starts a DownloadThread that probes the URL and reports to
 * ConnectListener. The download button starts disabled, and updateFileInfo enables it only once
 * the Builder holds a probed task and the name field shows no error. On the download click
 * AddTaskAction checks for a duplicate part and an existing file, then saves the task in an async
 * Realm transaction; dismissal interrupts any probe and cancels the coroutine job.
 */
package com.daltano.watercat.dialog

import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.NetworkUtils
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import kotlin.jvm.internal.Ref
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.files.folderChooser
import com.daltano.watercat.connect.listener.DownloadThread
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.Queue
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.ViewUtils
import com.google.firebase.auth.FirebaseAuth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File

class NewTaskDialog : AddEditTaskDialog<DownloadTask>() {

  /**
   * The probe thread from the last connect click, kept so onDismiss can interrupt it.
   */
  var connectThread: DownloadThread? = null
  var isSaving = false
  var positiveButton: View? = null
  private var materialDialog: MaterialDialog? = null
  /**
   * Parent of every scope getUiScope returns; each call makes a new main-thread scope on this same
   * job, so cancelling it in onDismiss stops all of them.
   */
  private val job = SupervisorJob()

  fun getUiScope() = CoroutineScope(Dispatchers.Main + job)

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    // The Builder must already be in the arguments under KEY_BUILDER, which Builder.show puts
    // there.
    builder = arguments!!.getParcelable(KEY_BUILDER)!!
    val activity = activity as BaseActivity
    val seekBarRef = Ref.ObjectRef<SeekBar>()
    // With noAutoDismiss no button closes the dialog by itself, so AddTaskAction can return early
    // on a bad part or an existing file and leave the dialog open; both positive click actions are
    // registered, the speed copy ahead of the add action.
    val dialog = MaterialDialog(activity)
        .noAutoDismiss()
        .customView(view = ViewUtils.createToolbarLayoutWithMenu(activity, R.layout.dialog_new_task,
            R.string.new_task, R.menu.new_task, this), noVerticalPadding = true)
        .negativeButton { it.dismiss() }
        .positiveButton(click = SpeedSeekBarAction(seekBarRef, this))
        .positiveButton(R.string.download, click = AddTaskAction(this, activity))
    materialDialog = dialog
    positiveButton = dialog.getActionButton(WhichButton.POSITIVE)
    // Stays disabled until a probed task exists; updateFileInfo is what enables it again.
    positiveButton!!.isEnabled = false
    val view = dialog.getCustomView()
    val button = view.findViewById<AppCompatImageButton>(R.id.btnConnect)
    val tilUrl = view.findViewById<TextInputLayout>(R.id.til_url)
    val tilName = view.findViewById<TextInputLayout>(R.id.til_name)
    view.findViewById<View>(R.id.progressFileSize).visibility = View.INVISIBLE
    view.findViewById<View>(R.id.progressResumable).visibility = View.INVISIBLE
    tilUrl.editText!!.setText(builder.url)
    // The URL is trimmed on every edit, so the Builder never holds leading or trailing spaces.
    tilUrl.editText!!.doAfterTextChanged { builder.url = it.toString().trim() }
    tilName.editText!!.setText(builder.fileName)
    tilName.editText!!.doAfterTextChanged {
      builder.fileName = it.toString().trim()
      // fileName was just set from the text, so it is non-null here; an empty name sets an error,
      // which in turn keeps the download button disabled through updateFileInfo.
      tilName.error = if (builder.fileName!!.isEmpty()) getString(R.string.warning_name_empty) else null
      updateFileInfo()
    }
    view.findViewById<TextView>(R.id.inputLabel).apply {
      text = builder.label
      doAfterTextChanged { builder.label = it.toString().trim() }
    }
    // The button's selected state marks a live connection: a click while selected disconnects, a
    // click on a URL without a host domain only shows an error, and any other click starts a
    // probe.
    button.setOnClickListener {
      if (button.isSelected) {
        // Connected: the URL is unlocked for editing and the probed task is dropped.
        builder.setTask(null)
        clearResumableState()
        setConnectState(button, false)
        tilUrl.isEnabled = true
        positiveButton!!.isEnabled = false
      } else if (!AppUtils.hasHostDomain(builder.url)) {
        tilUrl.error = getString(R.string.bad_url)
      } else {
        tilUrl.error = null
        // The button is disabled and both spinners shown while the probe runs, so a second click
        // cannot start a second thread.
        button.isEnabled = false
        view.findViewById<View>(R.id.progressFileSize).visibility = View.VISIBLE
        view.findViewById<View>(R.id.progressResumable).visibility = View.VISIBLE
        // The probe uses a fresh DownloadTask built from the current settings, name and URL, not
        // any task already held by the Builder.
        connectThread = DownloadThread(activity, DownloadTask(activity, settings, builder.fileName, builder.url),
            ConnectListener(this, activity, button, view)).apply { start() }
      }
    }

    // Queues are sorted by name behind one placeholder entry, so spinner position p above 0 maps
    // to queues[p - 1] and position 0 means no queue.
    val queues = realm.where(Queue::class.java).sort("name").findAll()
    view.findViewById<Spinner>(R.id.spinnerQueueName).adapter = ArrayAdapter(activity,
        android.R.layout.simple_spinner_dropdown_item, listOf(getString(R.string.nothing_selected)) + queues.map { it.name })

    view.findViewById<CheckBox>(R.id.downloadNow).apply {
      isChecked = builder.isDownloadNow
      setOnCheckedChangeListener { _, checked -> builder.isDownloadNow = checked }
    }

    val typeface = ResourcesCompat.getFont(activity, R.font.hind_vadodara)!!
    view.findViewById<CheckBox>(R.id.privateBox).apply {
      this.typeface = typeface
      // Private tasks are free up to 10; more need the private box purchase.
      isEnabled = FirebaseAuth.getInstance().currentUser != null && realm.where(PurchaseHistory::class.java)
          .equalTo("purchase.sku", "private_box").equalTo("verified", true).exists() ||
          10 - realm.where(DownloadTask::class.java).equalTo("groupLevel", 4).count() > 0
      if (!isEnabled) text = getString(R.string.private_box_reached_max_free, 10)
      // The saved preference only applies when the box is enabled; a disabled box is always
      // unchecked.
      isChecked = isEnabled && preferences!!.getBoolean("privateBoxTask", false)
      val listener = PrivateBoxCheckListener(this, this@NewTaskDialog, typeface, view)
      setOnCheckedChangeListener(listener)
      // isChecked was set before the listener was attached, so with no folder chosen yet the
      // listener is run once by hand to act on the starting state.
      if (builder.dirPath == null) listener.onCheckedChanged(this, isChecked)
    }
    view.findViewById<TextView>(R.id.tvDirPath).text = builder.dirPath
    view.findViewById<View>(R.id.btnBrowseDir).setOnClickListener {
      val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
      // The system folder picker is used when some app handles it, with request code 11 matched in
      // onActivityResult; otherwise the library folder chooser opens at dirPath, which must then
      // be non-null.
      if (intent.resolveActivity(activity.packageManager) != null) startActivityForResult(intent, 11)
      else MaterialDialog(activity).show {
        folderChooser(activity, initialDirectory = File(builder.dirPath!!), allowFolderCreation = true) { _, file ->
          updateDirectory(file.absolutePath)
        }
      }
    }

    // The seek bar is only found here, after the dialog was built, so SpeedSeekBarAction reads it
    // through seekBarRef at click time.
    seekBarRef.element = view.findViewById<SeekBar>(R.id.seekbar).apply {
      val updateLabel = SpeedLabelUpdater(view.findViewById(R.id.tvSpeedLimit), activity)
      progress = builder.speed
      // The label is set once by hand because the change listener fires only on later changes.
      updateLabel(progress)
      setOnSeekBarChangeListener(SeekBarChangeAdapter(progress, updateLabel))
    }

    // A Builder that already carries a probed task, such as one restored from its parcel, replays
    // the success path instead of probing again; otherwise autoStart clicks connect, but only for
    // a non-empty URL.
    if (builder.task != null) SuccessConnectionUpdate(ConnectListener(this, activity, button, view), builder.task!!).run()
    else if (builder.autoStart && builder.url.isNotEmpty()) button.performClick()
    return dialog
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Both the request code and RESULT_OK must match; the returned path is assumed non-null.
    if (requestCode == 11 && resultCode == Activity.RESULT_OK) updateDirectory(DocumentFileUtils.getPathFromIntent(data!!)!!)
  }

  /**
   * Shared by both folder pickers: the Builder, the path label and the target file are all updated
   * together.
   */
  private fun updateDirectory(dir: String) {
    builder.dirPath = dir
    materialDialog!!.getCustomView().findViewById<TextView>(R.id.tvDirPath).text = dir
    updateFileInfo()
  }

  override fun onMenuItemClick(item: MenuItem): Boolean {
    // A task not yet probed is passed as size 0.
    DialogTaskPart.show(activity as BaseActivity, TAG, builder.task?.size ?: 0L, builder.isSplit, builder.partNumber,
        builder.startFrom, builder.endAt)
    return true
  }

  /**
   * Overwrites all four part settings of the Builder at once.
   */
  override fun update(enablePart: Boolean, partNumber: Int, startFrom: Int, endAt: Int) {
    builder.isSplit = enablePart
    builder.partNumber = partNumber
    builder.startFrom = startFrom
    builder.endAt = endAt
  }

  /** A file whose server gives no resumable answer cannot be downloaded in parts. */
  fun clearResumableState() {
    builder.isSplit = false
  }

  fun setConnectState(button: AppCompatImageButton, state: Boolean) {
    button.isSelected = state
  }

  /** Recomputes the target file from the name, extension and folder, and allows saving once connected. */
  fun updateFileInfo() {
    val view = materialDialog!!.getCustomView()
    fileName = (builder.fileName ?: "") + view.findViewById<TextView>(R.id.tvExtension).text
    builder.setTaskPath(if (builder.dirPath.isNullOrEmpty()) "" else DocumentFileUtils.buildPath(builder.dirPath!!, fileName))
    positiveButton!!.isEnabled = builder.task != null && view.findViewById<TextInputLayout>(R.id.til_name).error == null
  }

  override fun onDismiss(dialog: android.content.DialogInterface) {
    // The probe and the coroutine job are stopped before the fragment's own dismissal.
    connectThread?.interrupt()
    job.cancel()
    super.onDismiss(dialog)
    // A DialogActivity host is finished only when the activity is not being recreated, so rotation
    // keeps it alive.
    if (activity?.isChangingConfigurations == false) (activity as? DialogActivity)?.finish()
  }

  /**
   * Holds all dialog state and crosses fragment recreation as a Parcelable; writeToParcel and
   * createFromParcel must keep the same field order.
   */
  class Builder : Parcelable {
    var url = ""
    var fileName: String? = null
    /** The page the link came from; saved as the task's path info. */
    var dirName: String? = null
    var label: String? = null
    var dirPath: String? = null
    private var path = ""
    private var probed: DownloadTask? = null
    /** Speed limit in seek-bar steps of 50 KiB/s. */
    var speed = 0
    var isSplit = false
    /** The part: its number, then its first and last percent of the file. */
    var partNumber = 1
    var startFrom = 0
    var endAt = 50
    var isDownloadNow = true
    var autoStart = false

    val task get() = probed
    fun setTask(task: DownloadTask?) { probed = task }
    val taskPath get() = path
    fun setTaskPath(path: String) { this.path = path }

    /** A task the service has already numbered is saved under its id, not added anew. */
    val isAddTask get() = (task?.id ?: 0) <= 0

    fun applyTask(task: DownloadTask, activity: Activity) {
      setTask(task)
      url = task.url
      fileName = task.name
      dirPath = task.folder
      path = task.getFilePath()
    }

    /**
     * Dismisses any dialog already shown under TAG first, so at most one new-task dialog is open.
     */
    fun show(activity: FragmentActivity) {
      (activity.supportFragmentManager.findFragmentByTag(TAG) as? DialogFragment)?.dismiss()
      NewTaskDialog().apply {
        arguments = Bundle().apply { putParcelable(KEY_BUILDER, this@Builder) }
      }.show(activity.supportFragmentManager, TAG)
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
      with(dest) {
        writeString(url)
        writeString(fileName)
        writeString(dirName)
        writeString(label)
        writeString(dirPath)
        writeString(path)
        writeParcelable(probed, flags)
        // Seven ints in a fixed order with booleans as 1 or 0; speed 3, split part 2 from 0 to 50,
        // download now and no autostart give [3, 1, 2, 0, 50, 1, 0].
        writeIntArray(intArrayOf(speed, if (isSplit) 1 else 0, partNumber, startFrom, endAt,
            if (isDownloadNow) 1 else 0, if (autoStart) 1 else 0))
      }
    }

    companion object {
      @JvmField
      val CREATOR = object : Parcelable.Creator<Builder> {
        override fun createFromParcel(p: Parcel) = Builder().apply {
          // url and path are written as non-null strings, so reading them back with !! holds for
          // parcels this class wrote.
          url = p.readString()!!
          fileName = p.readString()
          dirName = p.readString()
          label = p.readString()
          dirPath = p.readString()
          path = p.readString()!!
          probed = p.readParcelable(DownloadTask::class.java.classLoader)
          val ints = p.createIntArray()!!
          speed = ints[0]
          isSplit = ints[1] != 0
          partNumber = ints[2]
          startFrom = ints[3]
          endAt = ints[4]
          isDownloadNow = ints[5] != 0
          autoStart = ints[6] != 0
        }

        override fun newArray(size: Int): Array<Builder?> = arrayOfNulls(size)
      }
    }
  }

  /** What a caller knows of a download: label is its URL, title the file name, fileName the user agent. */
  class Config {
    var label = ""
    var referer: String? = null
    var title: String? = null
    var fileName: String? = null
    var autoStart = false
    var isPrivateBox = false
  }

  companion object {
    private const val TAG = "DialogNewTask"
    private const val KEY_BUILDER = "builder"

    /**
     * Maps a Config onto a fresh Builder: label becomes the URL, title the file name and referer
     * the dirName.
     */
    fun show(context: Context, config: Config) {
      Builder().apply {
        url = config.label
        fileName = config.title
        dirName = config.referer
        autoStart = config.autoStart
      }.show(context as FragmentActivity)
    }
  }


  /**
   * Runs on the download click: rejects a duplicate part, then a file already in the folder, then
   * gathers the queue, download-now and private choices and saves in one async transaction.
   */
  class AddTaskAction(
      val owner: NewTaskDialog,
      val activity: BaseActivity
  ) : ((MaterialDialog) -> Unit) {

    override fun invoke(dialog: MaterialDialog) {
      val isSplit = owner.builder.isSplit

      // Only split tasks with a parent task are checked; a row with the same name, saveAddress
      // equal to dirPath and the same part number blocks the save with a toast.
      if (isSplit && owner.builder.task != null) {
        if (owner.builder.task!!.hasParentTask()) {
          val hasDuplicate = owner.realm.where(DownloadTask::class.java)
              .equalTo("name", owner.builder.fileName)
              .equalTo("saveAddress", owner.builder.dirPath)
              .equalTo("part.number", owner.builder.partNumber)
              .exists()

          if (hasDuplicate) {
            Toast.makeText(
                activity,
                owner.getString(R.string.part_number_warning, owner.builder.partNumber),
                Toast.LENGTH_SHORT
            ).show()
            return
          }
        }
      }

      val view = dialog.getCustomView()

      try {
        // dirPath must be non-null here; an empty folder skips the existing-file check.
        if (owner.builder.dirPath!!.isNotEmpty()) {
          val taskFile = DocumentFileUtils.isFile(activity, owner.taskPath)
          if (taskFile) {
            val til = view.findViewById<TextInputLayout>(R.id.til_name)
            // The error on the name field also keeps updateFileInfo from enabling the button until
            // the name changes.
            til.error = owner.getString(R.string.file_exists_in_dir, owner.fileName)
            return
          }
        }
      } catch (e: StoragePermissionDenialException) {
        // without storage permission the existing-file check is skipped
      }

      val selectedQueueName =
          if (view.findViewById<Spinner>(R.id.spinnerQueueName).selectedItemPosition > 0) view.findViewById<Spinner>(R.id.spinnerQueueName).selectedItem.toString() else null
      // Starting now needs the checkbox enabled and checked and NetworkUtils.checkNetwork to pass;
      // otherwise the inverted flag goes to the transaction.
      val downloadNow =
          view.findViewById<CheckBox>(R.id.downloadNow).isEnabled && view.findViewById<CheckBox>(R.id.downloadNow).isChecked && NetworkUtils.checkNetwork(
              activity
          )
      val privateDownload = view.findViewById<CheckBox>(R.id.privateBox).isEnabled && view.findViewById<CheckBox>(R.id.privateBox).isChecked
      // An empty label is passed on as null.
      val name = owner.builder.label.let {
        if (it.isNullOrEmpty()) null else it
      }
      // One IntRef starting at 0 is handed to both the transaction and the success callback, so
      // both see the same value.
      val startId = Ref.IntRef().apply { element = 0 }

      // Built on the click's thread, so the transaction, which Realm runs on a background thread,
      // can post back to this thread.
      val handler = android.os.Handler()

      // The second callback argument is true when editing a task that already has an id rather
      // than adding one.
      Realm.getDefaultInstance().use { realm ->
        realm.executeTransactionAsync(
            SaveTaskTransaction(
                this,
                name,
                privateDownload,
                handler,
                startId,
                !downloadNow,
                selectedQueueName,
                dialog
            ),
            SaveTaskSuccessCallback(
                this,
                !owner.builder.isAddTask,
                startId,
                downloadNow,
                dialog
            )
        )
      }
    }
  }

  /**
   * Each call returns a Realm reference that the caller has to close.
   */
  object RealmProvider : () -> Realm {
    override fun invoke(): Realm {
      return Realm.getDefaultInstance()
    }
  }

  /**
   * Copies the seek bar's current step into the Builder; seekBarRef must be filled, which
   * onCreateDialog does before the dialog is shown.
   */
  class SpeedSeekBarAction(
      private val seekBarRef: Ref.ObjectRef<SeekBar>,
      private val owner: NewTaskDialog
  ) : ((MaterialDialog) -> Unit) {

    override fun invoke(dialog: MaterialDialog) {
      val progress = seekBarRef.element!!.progress
      owner.builder.speed = progress
    }
  }

  /**
   * System.gc only asks the JVM to collect; it does not force a collection.
   */
  object GcRunner : () -> Unit {
    override fun invoke() {
      System.gc()
    }
  }
}
