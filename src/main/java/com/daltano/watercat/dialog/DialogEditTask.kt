/*
 * Edits an existing download task in a dialog. The companion show copies the task's fields and the
 * paths of the other tasks into fields of a new instance. onCreateDialog builds a MaterialDialog
 * whose inputs update those fields as the user types. Name, URL and directory changes each run a
 * check (validateName, the URL watcher, updateDirectory) that sets a field error and then calls
 * updateSaveButton, so Save is enabled only while the name and URL fields both have no error.
 * Saving writes the fields to the task's Realm row in an async transaction: it either moves the
 * file to the new directory with a progress notification, or it rewrites folder, name, URL and
 * part settings. Directory picks come back through onActivityResult, and part settings come back
 * through update from DialogTaskPart.
 */
package com.daltano.watercat.dialog

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.text.format.Formatter
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.DialogFragment

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.folderChooser
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.core.report.exceptions.StoragePermissionDenialException
import com.daltano.watercat.util2.getLabels
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.Progress
import com.daltano.watercat.preferences.GuidePrefs
import com.daltano.watercat.preferences.StorageDirs
import com.daltano.watercat.settings.StorageSettings
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.StopServiceAndExit
import com.daltano.watercat.util.FormatUtils
import com.daltano.watercat.util.AppUtils
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util.startsWithAny
import com.daltano.watercat.widget.FileNameInputFilter
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import io.realm.Realm

import java.io.File

/**
 * Serves as the listener for its own toolbar menu, which opens DialogTaskPart, and as that
 * dialog's OnUpdate callback, so part settings go out through onMenuItemClick and come back
 * through update.
 */
class DialogEditTask : DialogFragment(),
    Toolbar.OnMenuItemClickListener,
    DialogTaskPart.OnUpdate {

    /**
     * When true, a part suffix is added to the shown extension, and on save a Progress row is
     * written; when false, any existing row is deleted.
     */
    @State
    var enablePart = false

    @State
    var extension: String? = null

    /**
     * Only passed on to DialogTaskPart.
     */
    @State
    var fileSize = 0L

    @State
    var label: String? = null

    /**
     * Save button, cached in onCreateDialog before the views are bound, because the text watchers
     * call updateSaveButton as soon as the initial texts are set.
     */
    private var positiveButton: View? = null

    @State
    var name: String? = null

    private var dialog: MaterialDialog? = null

    /**
     * Full path of the task's current file. A new path equal to this one is never reported as a
     * collision, so the task does not conflict with itself.
     */
    @State
    var originalName: String? = null

    @State
    var saveAddress: String? = null

    @State
    var splitable = false

    @State
    var startFrom = 0

    /**
     * True when the task's flags are 8. It disables URL editing and makes Save move the existing
     * file instead of rewriting the task's fields.
     */
    @State
    var stateEnd = false

    @State
    var taskId = 0

    @State
    var url: String? = null

    /**
     * Part settings. They default to part 1 and endAt 50 when the task has no parts, and update
     * replaces them.
     */
    @State
    var partNumber = 1

    @State
    var endAt = 50

    @State
    var labels = ArrayList<String>()

    /** Full paths of the other tasks, used to detect name collisions. */
    private var files: MutableSet<String> = HashSet()

    /**
     * Wires the listeners and fills the inputs from the fields. Setting the name text last fires
     * validateName, which reads tvExtension, saveAddress and dialog. So the extension view must be
     * filled first, saveAddress must be non-null, and dialog must already be assigned.
     */
    private fun bindDialogViews(view: View) {

        // In label-only mode the directory, URL and name inputs are disabled; only the label stays
        // editable.
        if (arguments!!.getBoolean("editLabelOnly")) {
            view.findViewById<AppCompatImageButton>(R.id.btnBrowseDir).isEnabled = false
            view.findViewById<TextInputLayout>(R.id.til_url).isEnabled = false
            view.findViewById<TextInputLayout>(R.id.til_name).isEnabled = false
        }
        view.findViewById<AppCompatImageButton>(R.id.btnBrowseLabel).setOnClickListener {
            // A label picked from the list is written into the input, which fires the label
            // watcher below and updates label.
            if (labels.isEmpty()) Toast.makeText(context, R.string.no_labels_added, Toast.LENGTH_SHORT).show()
            else MaterialDialog(context!!)
                .show {
                    title(R.string.saved_labels)
                    listItems(items = labels.toList()) { _, _, text ->
                        view.findViewById<TextInputEditText>(R.id.inputLabel)
                            .setText(text)
                    }
                }
        }
        view.findViewById<AppCompatImageButton>(R.id.btnBrowseDir).setOnClickListener {

            // On Q and above, directory picking is handed to StorageSettings.pickDirectory and the
            // document-tree intent below is not started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                StorageSettings.pickDirectory(context!!)
                return@setOnClickListener
            }

            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            if (intent.resolveActivity(context!!.packageManager) != null) {
                // Request code 11 is handled in onActivityResult.
                startActivityForResult(intent, 11)
            } else {
                // No document tree picker available, fall back to the built-in folder chooser
                val folderDialog = MaterialDialog(context!!)
                // The folder chooser is shown only when saveAddress is non-null, and the chosen
                // folder goes through the same checks in updateDirectory.
                saveAddress?.let { dir ->
                    folderDialog.folderChooser(context!!, initialDirectory = File(dir), allowFolderCreation = true) { _, file ->
                        updateDirectory(file.absolutePath)
                    }
                    folderDialog.show()
                }
            }
        }

        view.findViewById<TextInputEditText>(R.id.inputLabel).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The label is trimmed but never validated, so it has no effect on the Save
                // button.
                label = (s?.toString() ?: "").trim()
            }
        })

        view.findViewById<TextInputEditText>(R.id.inputName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // The name is revalidated on every change, including the initial setText in
                // bindDialogViews.
                validateName(s?.toString() ?: "")
            }
        })

        view.findViewById<TextInputEditText>(R.id.inputURL).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) = Unit
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) = Unit

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // An empty URL, or one without a host domain, gets the bad_url error, which
                // disables Save through updateSaveButton.
                url = (s?.toString() ?: "").trim()
                val layout = view.findViewById<TextInputLayout>(R.id.til_url)
                val errorText = if (url!!.isNotEmpty()) {
                    if (AppUtils.hasHostDomain(url!!)) null else getString(R.string.bad_url)
                } else getString(R.string.bad_url)
                layout.error = errorText
                updateSaveButton()
            }
        })

        // For example, extension "mp4" with parts enabled and partNumber 3 shows ".mp4.003"; with
        // no extension and no parts the view is empty.
        view.findViewById<TextView>(R.id.tvExtension).text = if (buildExtension().isNotEmpty()) ".${buildExtension()}" else ""
        view.findViewById<TextView>(R.id.tvExtension).isSelected = true
        view.findViewById<TextView>(R.id.tvDirPath).text = saveAddress
        view.findViewById<TextInputEditText>(R.id.inputLabel).setText(label)
        // The URL cannot be changed when stateEnd is true.
        view.findViewById<TextInputLayout>(R.id.til_url).isEnabled = !stateEnd
        view.findViewById<TextInputLayout>(R.id.til_url).editText!!.setText(url)
        view.findViewById<TextInputLayout>(R.id.til_name).editText!!.filters = arrayOf<InputFilter>(FileNameInputFilter())
        view.findViewById<TextInputLayout>(R.id.til_name).editText!!.setText(name)
    }

    /**
     * Joins name with the shown extension text. For example, "video" and ".mp4.003" give
     * "video.mp4.003". It needs dialog and name to be non-null.
     */
    private fun readFileName(): String =
        name!! + dialog!!.getCustomView().findViewById<TextView>(R.id.tvExtension).text.toString()

    override fun onSaveInstanceState(outState: Bundle) {
        StateSaver.saveInstanceState(this, outState)
        outState.putStringArrayList("filesTask", ArrayList(files))
        super.onSaveInstanceState(outState)
    }

    /**
     * Opens DialogTaskPart with the current part values; the edited values return through update.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        DialogTaskPart.show(activity as BaseActivity, "dlg_edit_task", fileSize, enablePart, partNumber, startFrom,
            endAt)
        return true
    }

    /**
     * Stores the part settings and refreshes tvExtension, so a new part number changes the file
     * name that readFileName builds.
     */
    override fun update(
        enablePart: Boolean,
        partNumber: Int,
        startFrom: Int,
        endAt: Int
    ) {
        this.enablePart = enablePart
        this.partNumber = partNumber
        this.startFrom = startFrom
        this.endAt = endAt
        dialog!!.getCustomView().findViewById<TextView>(R.id.tvExtension).text =
            with(buildExtension()) { if (isNotEmpty()) ".${buildExtension()}" else "" }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Restoring first means that after recreation the fields come from the bundle before any
        // view is built from them.
        StateSaver.restoreInstanceState(this, savedInstanceState)
        savedInstanceState?.getStringArrayList("filesTask")?.let { files = HashSet(it) }
        // Only a splitable task gets the toolbar layout with the menu that opens part settings.
        val layout: LinearLayout = if (splitable)
            ViewUtils.createToolbarLayoutWithMenu(context!!, R.layout.dialog_edit_task,
                R.string.edit_task, R.menu.new_task, this)
        else ViewUtils.createTitledLayout(context!!, R.layout.dialog_edit_task,
            R.string.edit_task)

        val materialDialog = MaterialDialog(context!!)
        // Without auto-dismiss, the early return on a name collision keeps the dialog open; it is
        // closed explicitly after the save is scheduled.
        materialDialog.noAutoDismiss()
        materialDialog.customView(view = layout, noVerticalPadding = true)
        materialDialog.positiveButton(R.string.save) { dialog ->
            val fileName = readFileName()
            val newSaveAdrs = DocumentFileUtils.buildPath(saveAddress!!, fileName)
            try {
                // Besides the in-memory files set, this checks the disk for an existing file at
                // the new path. The task's own current path is excluded.
                if (originalName != newSaveAdrs && DocumentFileUtils.fileExists(context!!,
                        saveAddress!!, fileName)) {
                    dialog.getCustomView().findViewById<TextInputLayout>(R.id.til_name).error =
                        getString(R.string.file_exists_in_dir, fileName)
                    return@positiveButton
                }
            } catch (e: StoragePermissionDenialException) {
                // Without storage permission the existence check is skipped and the changes are saved
            }

            // The Handler is created on the main thread inside the click, so toasts posted from
            // the async transaction's background thread appear on the main thread.
            val handler = Handler()
            val context = dialog.context
            Realm.getDefaultInstance()
                .use { realm ->
                    realm.executeTransactionAsync(Realm.Transaction transaction@{ transactionRealm ->

                        val task = transactionRealm.where(DownloadTask::class.java)
                            .equalTo("id", taskId)
                            .findFirst()!!

                        // A blank label is stored as null. The label is saved even in label-only
                        // mode.
                        task.label = if (label.isNullOrBlank()) null else label

                        // In label-only mode nothing but the label changes.
                        if (arguments!!.getBoolean("editLabelOnly"))
                            return@transaction

                        if (stateEnd) {
                            try {
                                // If the source file is gone, a toast is shown and the task is
                                // left unchanged.
                                if (!DocumentFileUtils.fileExists(context, task.folder!!, task.getActualFileName()!!)) {
                                    handler.post { Toast.makeText(context, R.string.file_not_found, Toast.LENGTH_SHORT).show() }
                                    return@transaction
                                }
                            } catch (e: StoragePermissionDenialException) {
                                DocumentFileUtils.postPermissionDenialToast(context, handler)
                                return@transaction
                            }

                            // A finished task is moved to the new directory, reporting progress in a notification
                            val oldName = task.name
                            // Tapping the notification opens MainActivity with the
                            // "open_detail_task" action and the task id.
                            val builder = with(context) {
                                val intent = Intent(this, MainActivity::class.java).setAction("open_detail_task")
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("taskId", task.id)
                                val contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
                                NotificationCompat.Builder(this, "com.daltano.watercat.service").apply {
                                    setContentIntent(contentIntent)
                                    setOngoing(true)
                                    setAutoCancel(true)
                                    setContentTitle(getString(R.string.moving_, task.fileName))
                                    setSmallIcon(R.drawable.ic_cat_notif)
                                    setWhen(System.currentTimeMillis())
                                }
                            }
                            val notificationManager = NotificationManagerCompat.from(context)
                            // Every progress step updates the single notification with id -8, and
                            // onFinished cancels that same id.
                            val completeListener = object : DocumentFileUtils.MoveCallback, DocumentFileUtils.ProgressReporter {
                                override fun onProgress(progress: Int, bytesMoved: Long) {
                                    builder.setProgress(100, progress, false)
                                    builder.setContentText(FormatUtils.formatPercent(progress.toFloat()) + " \u2014 " + Formatter.formatFileSize(context, bytesMoved))
                                    notificationManager.notify(-8, builder.build())
                                }

                                override fun onFinished(message: String, success: Boolean) {
                                    DocumentFileUtils.setMoving(false)

                                    notificationManager.cancel(-8)
                                    handler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
                                    // On success the folder is switched to the new directory. On
                                    // failure the name, which was changed before the move, is set
                                    // back to oldName.
                                    if (success) task.folder = this@DialogEditTask.saveAddress
                                    else task.name = oldName
                                }

                                // The move cannot be cancelled from this dialog.
                                override fun isCancelled() = false

                            }

                            // Taken before the rename below, so the source is the current file
                            // while the destination uses the new name through getActualFileName.
                            val oldLocation = task.getFilePath()
                            task.name = name

                            try {
                                DocumentFileUtils.moveFile(context,
                                    oldLocation, DocumentFileUtils.buildPath(saveAddress!!, task.getActualFileName()), completeListener)
                            } catch (e: StoragePermissionDenialException) {
                                DocumentFileUtils.postPermissionDenialToast(context, handler)
                            }
                        } else {
                            // A null URL is stored as an empty string.
                            task.folder = saveAddress
                            task.name = name
                            task.url = url ?: ""

                            // Parts are written only when the task is splitable and still paused
                            // (4). If the task has no Progress yet, a new one is created. Otherwise
                            // the existing row for taskId is loaded, updated and upserted.
                            if (enablePart && splitable && task.flags == 4) {
                                val parts = if (task.parentTask == null)
                                    Progress(taskId)
                                else
                                    transactionRealm.where(Progress::class.java).equalTo("taskId", taskId).findFirst()
                                // The row takes the user's part values and the task's size, and
                                // copyToRealmOrUpdate inserts or replaces it.
                                parts!!.update(partNumber, startFrom, endAt)
                                parts.fileSize = task.size
                                transactionRealm.copyToRealmOrUpdate(parts)
                            } else if (!enablePart && task.parentTask != null) {
                                transactionRealm.where(Progress::class.java).equalTo("taskId", taskId).findFirst()?.deleteFromRealm()
                            }
                        }
                    }, Realm.Transaction.OnSuccess {
                        // Link the saved parts to the task once the async transaction has finished
                        Realm.getDefaultInstance().use { successRealm ->
                            successRealm.executeTransaction { realm ->
                                val task = realm.where(DownloadTask::class.java)
                                    .equalTo("id", taskId)
                                    .findFirst()
                                // This runs as a separate synchronous transaction after the async
                                // one succeeds. If no Progress row exists, for example after the
                                // delete above, parentTask becomes null.
                                task?.parentTask = realm.where(Progress::class.java).equalTo("taskId", taskId).findFirst()
                            }
                        }
                    })
                }
            // The dialog closes right after the transaction is scheduled, not when it finishes.
            dialog.dismiss()
        }
        materialDialog.negativeButton { it.dismiss() }
        dialog = materialDialog
        // dialog and positiveButton must both be set before bindDialogViews, because the text
        // watchers fired there use both.
        positiveButton = dialog!!.getActionButton(WhichButton.POSITIVE)
        bindDialogViews(dialog!!.getCustomView())
        return dialog!!
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK)
            return
        when (requestCode) {
            11 -> {

                val dir = DocumentFileUtils.getPathFromIntent(data!!)!!
                // A picked path that does not start with "/" and has no granted access sends the
                // user to the SD card picker with request code 14.
                if (!dir.startsWith("/") && !DocumentFileUtils.isAccessGranted(context!!, data)) {
                    ViewUtils.showSdcardPicker(this, 14)

                    return
                }

                val realm = Realm.getDefaultInstance()
                val preferences = GuidePrefs.getGuidePrefs(context!!)
                // The warning is considered only when all four hold: the user has not opted out,
                // the API level is below N, the current address does not start with "/", and the
                // new directory is on different storage.
                if (!preferences.getBoolean("dontShowDialogPreNougatMoveFileSdcard", false) &&
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.N &&
                    !saveAddress!!.startsWith("/") &&
                    DocumentFileUtils.isDifferentStorage(saveAddress!!, dir)) {
                    val task = realm.where(DownloadTask::class.java)
                        .equalTo("id", taskId)
                        .findFirst()

                    // Only tasks whose flags are 8 get the warning; all other tasks take the
                    // directory at once.
                    if (task?.flags == 8) {
                        var dontShowAgain = false
                        MaterialDialog(context!!)
                            .show {
                                title(R.string.warning)
                                message(R.string.pre_nougat_warning_move_document_file)
                                negativeButton { it.dismiss() }
                                positiveButton {
                                    it.dismiss()
                                    updateDirectory(dir)
                                }
                                listItemsMultiChoice(items = listOf(this@DialogEditTask.getString(R.string.dont_show_again)),
                                    waitForPositiveButton = false, allowEmptySelection = true) { _, indices, _ ->
                                    dontShowAgain = indices.isNotEmpty()
                                }
                                // The choice is saved on every dismissal, including Cancel, so an
                                // unchecked box also writes false.
                                onDismiss { preferences.edit().putBoolean("dontShowDialogPreNougatMoveFileSdcard", dontShowAgain).apply() }
                            }
                    } else
                        updateDirectory(dir)
                } else
                    updateDirectory(dir)

                realm.close()
            }
            14 -> {
                // If the tree permission is not persisted, no further dialog is shown.
                if (!DocumentFileUtils.persistTreePermission(context!!, data!!))
                    return

                MaterialDialog(context!!)
                    .show {
                        cancelable(false)
                        message(R.string.you_can_select_sdcard)
                        // Positive exits through StopServiceAndExit; negative reopens the tree
                        // picker with request code 11.
                        positiveButton(click = StopServiceAndExit(this@DialogEditTask))
                        negativeButton { startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11) }
                    }
            }
        }
    }

    /**
     * Extension is required to be non-null. Examples: "mp4" with parts gives "mp4.003", an empty
     * extension with parts gives ".003", "mp4" without parts gives "mp4", and empty without parts
     * gives "".
     */
    private fun buildExtension() = when {
        enablePart && this.extension!!.isNotEmpty() -> extension!!
            .plus(buildPartSuffix())
        enablePart && this.extension!!.isEmpty() -> buildPartSuffix()
        !enablePart && this.extension!!.isNotEmpty() -> this.extension!!
        else -> ""
    }

    /** Zero-padded part number, e.g. ".001". */
    private fun buildPartSuffix(): String {
        val number = "00".plus(partNumber)
        return ".${number.run { substring(length - 3, length) }}"
    }

    /**
     * Clears the name error first, so a fixed name loses its old message. It trims characters up
     * to and including space. An empty name takes precedence over a collision, which counts only
     * paths of other tasks that differ from originalName.
     */
    private fun validateName(name: String) {
        val view = dialog!!.getCustomView()
        view.findViewById<TextInputLayout>(R.id.til_name).error = null
        this.name = name.trim { it <= ' ' }
        val fileName = readFileName()
        val newSaveAdrs = DocumentFileUtils.buildPath(saveAddress!!, fileName)

        when {
            this.name!!.isEmpty() -> view.findViewById<TextInputLayout>(R.id.til_name).error =
                getString(R.string.warning_name_empty)
            files.contains(newSaveAdrs) && originalName != newSaveAdrs -> view.findViewById<TextInputLayout>(R.id.til_name).error =
                getString(R.string.task_exists_in_dir, fileName)
        }
        updateSaveButton()
    }

    /**
     * On any error a toast is shown and saveAddress is kept. validateName runs in both cases, so
     * the name collision check follows the directory now in effect and Save is refreshed. dir and
     * name must be non-null.
     */
    fun updateDirectory(
        dir: String?
    ) {
        val fileName = readFileName()
        val newSaveAdrs = DocumentFileUtils.buildPath(dir!!, fileName)
        val error = when {
            // For example, a 200-character directory with a 50-character file name gives 250,
            // which exceeds 245.
            dir.length + fileName.length > 245 -> getString(R.string.path_long)
            // This check runs only for paths that start with "/"; other paths skip it. The root
            // itself and any prefix from getNonWritableDirs are refused.
            dir.startsWith("/") && (dir == "/" || dir.startsWithAny(*StorageDirs.getNonWritableDirs())) ->
                getString(R.string.path_not_writable)
            files.contains(newSaveAdrs) && originalName != newSaveAdrs -> getString(R.string.task_exists_in_dir, fileName)
            else -> null
        }
        if (error == null) {
            saveAddress = dir
            dialog!!.getCustomView().findViewById<TextView>(R.id.tvDirPath).text = dir
        } else {
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }
        validateName(name!!)
    }

    /**
     * Save is enabled only while both the name and URL layouts show no error; the label never
     * affects it.
     */
    private fun updateSaveButton() {
        val view = dialog!!.getCustomView()
        positiveButton!!.isEnabled = view.findViewById<TextInputLayout>(R.id.til_name).error == null &&
                view.findViewById<TextInputLayout>(R.id.til_url).error == null
    }

    companion object {

        /**
         * Copies the task into the new instance's fields, loads the saved labels and the other
         * tasks' paths, then shows the dialog. Any earlier instance with the same tag is replaced.
         */
        fun show(context: BaseActivity, task: DownloadTask?) {

            val dialog = DialogEditTask()

            task?.let {
                dialog.taskId = it.id
                dialog.url = it.url
                dialog.name = it.name
                dialog.originalName = DocumentFileUtils.buildPath(it.folder!!, it.getActualFileName())
                dialog.extension = it.getFileExtension()
                dialog.saveAddress = it.folder
                dialog.fileSize = it.size
                // A missing label becomes "", so the input shows nothing.
                dialog.label = it.label ?: ""
                dialog.stateEnd = it.flags == 8
                // Part editing is offered only for a resumable task in state 4.
                dialog.splitable = it.enabled && it.flags == 4
                dialog.enablePart = it.hasParentTask()

                if (dialog.enablePart) {
                    // parentTask is assumed to be present whenever enablePart is true.
                    dialog.partNumber = it.parentTask!!.partNumber
                    dialog.startFrom = it.parentTask!!.startFrom
                    dialog.endAt = it.parentTask!!.endAt
                }
            }

            val arguments = Bundle()
            val realm = Realm.getDefaultInstance()

            // Only the label can be edited for a finished task that has a finish date
            arguments.putBoolean("editLabelOnly", realm.where(DownloadTask::class.java)
                .equalTo("id", dialog.taskId)
                .findFirst()!!.run { completionDate != null && dialog.stateEnd })

            dialog.labels = ArrayList(getLabels(realm))
            // Collects the other tasks, leaving out this task and tasks with the name
            // "server-name", so that their file paths can be checked for collisions.
            val tasks = realm.where(DownloadTask::class.java)
                .notEqualTo("id", dialog.taskId)
                .and()
                .notEqualTo("name", "server-name")
                .findAll()
            // This set is what validateName and updateDirectory check against; it is saved under
            // "filesTask" across recreation.
            dialog.files = tasks.mapTo(HashSet(tasks.size)) { it.getFilePath() }
            realm.close()

            dialog.arguments = arguments

            // Dismissing and removing an existing dialog with the same tag means only one edit
            // dialog is attached at a time.
            context.supportFragmentManager
                .findFragmentByTag("dlg_edit_task")
                ?.let {
                    (it as DialogFragment).dismiss()
                    context.supportFragmentManager
                        .beginTransaction()
                        .remove(it)
                        .commit()
                }
            dialog.show(context.supportFragmentManager, "dlg_edit_task")
        }
    }
}
