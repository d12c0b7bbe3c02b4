/*
 * A dialog for joining split files. The user picks either a first part ending in ".001" or a set
 * of download tasks, plus a destination folder, and the dialog then posts a join request to the
 * download service over EventBus. The flow runs in order: show() creates the fragment, onCreate
 * restores the @State fields and queries Realm for tasks, and onCreateDialog builds the dialog and
 * wires its views. Picker results return through onActivityResult and reach the state through
 * applyFilePath and updateSaveTo, which keep the fields and their text views in step.
 */
package com.daltano.watercat.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.files.folderChooser
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.preferences.StoragePaths
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.StopServiceAndExit
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.visible
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.oneOf
import org.greenrobot.eventbus.EventBus

class DialogFileJoiner : DialogFragment() {

    /**
     * These views are assigned in setupViews. applyFilePath dereferences filePathView with !!, so
     * it must only run after onCreateDialog.
     */
    private var filePathView: TextView? = null
    private var saveToView: TextView? = null
    /**
     * This is filled only in task mode, by the query in onCreate, and is read by buildTaskNames.
     */
    private var taskResults: RealmResults<DownloadTask>? = null
    private var joinDialog: MaterialDialog? = null
    /**
     * The Realm opens on first access and is closed in onDestroy. If nothing touched it earlier,
     * the close call itself opens it first.
     */
    private val realm: Realm by lazy {
        Realm.getDefaultInstance()
    }

    // "/.." means that no file has been chosen yet
    @State
    var filePath: String? = "/.."

    /**
     * This defaults to the storage default folder. It is replaced by the folder picker or by the
     * parent folder of a chosen ".001" file.
     */
    @State
    var saveTo: String? = StoragePaths.defaultSaveDir()

    /**
     * A non-null value switches the dialog to task mode: the file browse button is hidden, the
     * title changes, and no file path is sent.
     */
    @State
    var taskIdsToJoin: IntArray? = null

    companion object {

        /**
         * Any fragment already under the same tag is dismissed and removed first, so a repeat call
         * replaces the dialog instead of stacking it.
         */
        fun show(
            activity: FragmentActivity,
            taskIds: IntArray? = null
        ) {
            val dialog = DialogFileJoiner()
            // The IDs are set on the instance, not in the arguments. They survive recreation only
            // because the field is saved by StateSaver.
            dialog.taskIdsToJoin = taskIds
            dialog.arguments = Bundle()
            val prevFragment = activity.supportFragmentManager.findFragmentByTag("DialogFileJoiner")
            if (prevFragment is DialogFragment) {
                prevFragment.dismiss()
                val transaction = activity.supportFragmentManager.beginTransaction()
                transaction.remove(prevFragment)
                transaction.commit()
            }
            dialog.show(activity.supportFragmentManager, "DialogFileJoiner")
        }
    }

    private fun setupViews(parent: View) {
        // This relies on context!!, so it must run while the fragment is attached.
        parent.findViewById<AppCompatCheckBox>(ViewIds.action_delete)
            .typeface =
            ResourcesCompat.getFont(context!!, R.font.hind_vadodara)

        val fileViewGroup = parent.findViewById<View>(R.id.view_file01)
        filePathView = fileViewGroup.findViewById(R.id.tvDirPath)
        // In task mode this shows the joined task names. Otherwise it shows filePath, which starts
        // out as the "/.." placeholder.
        filePathView!!.text = if (taskIdsToJoin != null) buildTaskNames() else filePath

        val btnBrowse = fileViewGroup.findViewById<View>(R.id.btnBrowseDir)
        btnBrowse.visible = taskIdsToJoin == null
        btnBrowse.setOnClickListener {
            // The system picker result comes back with request code 12. When no activity handles
            // the intent, an in-app chooser is shown instead, listing only names that end in
            // ".001".
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
            if (intent.resolveActivity(context!!.packageManager) != null)
                startActivityForResult(intent, 12)
            else MaterialDialog(context!!).apply {
                fileChooser(context!!, filter = { it.name.endsWith(".001") }) { _, file ->
                    applyFilePath(file.absolutePath)
                }
            }.show()
        }

        if (taskIdsToJoin != null)
            parent.findViewById<TextView>(ViewIds.title_001).setText(R.string.task)

        val saveToViewGroup = parent.findViewById<View>(R.id.view_file_save_to)
        saveToView = saveToViewGroup.findViewById(R.id.tvDirPath)
        saveToView!!.text = saveTo

        // The destination picker works the same way, using request code 11, with an in-app folder
        // chooser as the fallback.
        saveToViewGroup.findViewById<View>(R.id.btnBrowseDir).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            if (intent.resolveActivity(context!!.packageManager) != null)
                startActivityForResult(intent, 11)
            else MaterialDialog(context!!).apply {
                folderChooser(context!!, allowFolderCreation = true) { _, file ->
                    updateSaveTo(file.absolutePath)
                }
            }.show()
        }
    }

    /**
     * Each name is followed by "; " and trim drops only whitespace. Tasks named "a" and "b"
     * therefore give "a; b;". Empty results give an empty string.
     */
    private fun buildTaskNames(): String {
        if (taskResults != null) {
            val names = StringBuilder()
            for (task in taskResults!!) {
                names.append(task.buildFileName())
                names.append("; ")
            }
            return names.toString().trim()
        }
        return ""
    }

    /**
     * This converts the IDs to a list for both the Realm oneOf query and
     * Bundle.putIntegerArrayList. It is null outside task mode.
     */
    val taskIdList: ArrayList<Int>?
        get() = taskIdsToJoin?.toCollection(ArrayList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // State must be restored before the query, otherwise a recreated dialog would lose its
        // task IDs and skip loading tasks.
        StateSaver.restoreInstanceState(this, savedInstanceState)
        if (taskIdsToJoin != null) {
            // The query keeps only the listed IDs whose state is 8 and whose part is non-null,
            // sorted by name.
            taskResults = realm.where(DownloadTask::class.java)
                .oneOf(
                    "id",
                    taskIdList!!.toTypedArray()
                )
                .equalTo("state", 8)
                .isNotNull("part")
                .sort("name")
                .findAll()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        StateSaver.saveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    fun updateSaveTo(path: String) {
        saveTo = path
        saveToView?.text = path
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        joinDialog = MaterialDialog(context!!).apply {
            negativeButton(android.R.string.cancel)
            // The click handler posts event 22, whose lambda fills the extras bundle. The bundle
            // gets the delete flag, the file path (null in task mode), the task IDs (an empty list
            // if none) and the destination.
            positiveButton(R.string.join) { dialog ->
                EventBus.getDefault().post(
                    DownloadService.MessageEvent(22) { extras ->
                        val checkBox = dialog.getCustomView().findViewById<AppCompatCheckBox>(ViewIds.action_delete)
                        extras.putBoolean("deletePartFiles", checkBox.isChecked)
                        extras.putString("file_001", if (taskIdsToJoin == null) filePath else null)
                        extras.putIntegerArrayList("taskId", taskIdList ?: ArrayList())
                        extras.putString("save_to", saveTo)
                    }
                )
                Toast.makeText(this@DialogFileJoiner.context, "File joiner is started...", Toast.LENGTH_SHORT).show()
            }
            customView(
                view = ViewUtils.createTitledLayout(this@DialogFileJoiner.context!!, R.layout.dialog_file_joiner, R.string.file_joiner),
                noVerticalPadding = true
            )
        }
        // Join is enabled only after a real file has been chosen or in task mode. A filePath
        // restored after recreation therefore enables it straight away.
        joinDialog!!.getActionButton(WhichButton.POSITIVE)
            .isEnabled = filePath != "/.." || taskIdsToJoin != null
        // This runs after customView so that the views it looks up exist.
        setupViews(joinDialog!!.getCustomView())
        return joinDialog!!
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers are ignored.
        if (resultCode != Activity.RESULT_OK) return
        val activity = activity!!
        when (requestCode) {
            11 -> {
                // A path that does not start with "/" and has no granted access opens the SD card
                // picker with code 14. Any other path becomes the destination.
                val path = DocumentFileUtils.getPathFromIntent(data!!)!!
                if (!path.startsWith("/") && !DocumentFileUtils.isAccessGranted(activity, data))
                    ViewUtils.showSdcardPicker(this, 14)
                else
                    updateSaveTo(path)
            }
            12 -> {
                val uri = data!!.data!!
                // Only the external storage documents provider is accepted. Any other authority
                // just shows a toast.
                if ("com.android.externalstorage.documents" == uri.authority) {
                    val path = DocumentFileUtils.getPathFromIntent(data)!!
                    if (!path.startsWith("/")) {
                        // The volume root is the part before the last colon, so "vol:dir/a.001"
                        // gives "vol". Without a persisted permission for it, the SD card picker
                        // opens with code 15 and the file is not applied.
                        val volumeRootId = path.substring(0, path.lastIndexOf(':'))
                        if (!DocumentFileUtils.hasPersistedPermission(activity, volumeRootId)) {
                            ViewUtils.showSdcardPicker(this, 15)
                            return
                        }
                    }
                    applyFilePath(path)
                } else Toast.makeText(
                    activity,
                    R.string.please_select_correct_storage,
                    Toast.LENGTH_SHORT
                ).show()
            }
            14 -> {
                // Once the tree permission is persisted, a non-cancelable dialog appears. Its
                // positive button runs StopServiceAndExit, and its negative button reopens the
                // folder picker with code 11.
                if (DocumentFileUtils.persistTreePermission(activity, data!!)) {
                    MaterialDialog(context!!).apply {
                        cancelable(false)
                        message(R.string.you_can_select_sdcard)
                        positiveButton(click = StopServiceAndExit(this@DialogFileJoiner))
                        negativeButton(click = {
                            startActivityForResult(
                                Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                                11
                            )
                        })
                    }.show()
                }
            }
            15 -> {
                // This does the same as code 14, except that the negative button reopens the file
                // picker with code 12.
                if (DocumentFileUtils.persistTreePermission(activity, data!!)) {
                    MaterialDialog(context!!).apply {
                        cancelable(false)
                        message(R.string.you_can_select_sdcard)
                        positiveButton(click = StopServiceAndExit(this@DialogFileJoiner))
                        negativeButton(click = {
                            startActivityForResult(
                                Intent(Intent.ACTION_OPEN_DOCUMENT)
                                    .setType("*/*"), 12
                            )
                        })
                    }.show()
                }
            }
        }
    }

    private fun applyFilePath(path: String?) {
        // Only paths ending in ".001" are accepted. An accepted path also sets the destination to
        // the file's parent folder and enables Join. A null path or any other extension only shows
        // a toast.
        if (path != null && path.endsWith(".001")) {
            filePath = path
            filePathView!!.text = path
            updateSaveTo(DocumentFileUtils.getParentPath(path))
            joinDialog!!.getActionButton(WhichButton.POSITIVE).isEnabled = true
        } else Toast.makeText(context, "File extension must be \".001\"", Toast.LENGTH_SHORT).show()
    }
}
