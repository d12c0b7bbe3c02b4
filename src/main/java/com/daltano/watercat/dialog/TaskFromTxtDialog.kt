/*
 * Lets the user pick a text file and, on confirmation, posts a message over EventBus carrying that
 * file's path and two checkbox choices, with a toast saying tasks are being added in the
 * background. show() replaces any existing instance of the dialog. onCreateDialog builds the
 * MaterialDialog, captures its positive button and then calls setupViews. The browse button starts
 * a document picker or a fallback file chooser; picker results arrive in onActivityResult, which
 * may first ask for SD card tree access. setSelectedPath stores the chosen path in the fragment
 * arguments, which the Add button reads when it builds the message.
 */
package com.daltano.watercat.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.daltano.watercat.R
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.model.DownloadTask
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.service.DownloadService
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.StopServiceAndExit
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.openWebsite

import io.realm.Realm

import org.greenrobot.eventbus.EventBus

class TaskFromTxtDialog : DialogFragment(),
    Toolbar.OnMenuItemClickListener {

    /**
     * Assigned in onCreateDialog; setSelectedPath reads it, so it must only run after the dialog
     * exists.
     */
    private lateinit var dialog: MaterialDialog
    /**
     * Must be assigned before setupViews runs, because setupViews enables or disables it.
     */
    private lateinit var positiveButton: View

    companion object {
        fun show(context: FragmentActivity) {
            val bundle = Bundle()
            // "/.." marks that no file is chosen yet, and setupViews keeps Add disabled while the
            // path equals it.
            bundle.putString("path", "/..")

            val fragment = TaskFromTxtDialog()
            fragment.arguments = bundle

            // Dismisses and removes any dialog already shown under this tag, so only one instance
            // stays in the fragment manager.
            val fragmentAlertDialog = context.supportFragmentManager.findFragmentByTag("DialogTaskFromTxt")
            if (fragmentAlertDialog != null) {
                (fragmentAlertDialog as DialogFragment).dismiss()
                val transaction = context.supportFragmentManager.beginTransaction()
                transaction.remove(fragmentAlertDialog)
                transaction.commit()
            }

            fragment.show(context.supportFragmentManager, "DialogTaskFromTxt")
        }
    }

    private fun setupViews(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.menu.findItem(R.id.action_help).setTitle(R.string.read_txt_rules)

        val path = arguments!!.getString("path")
        // The path comes from the arguments, so a dialog rebuilt from a saved path starts with Add
        // enabled.
        positiveButton.isEnabled = path != "/.."
        view.findViewById<TextView>(R.id.tvDirPath).text = path

        val typeface = ResourcesCompat.getFont(context!!, R.font.hind_vadodara)

        val downloadNow = view.findViewById<CheckBox>(R.id.downloadNow)
        downloadNow.typeface = typeface

        val privateBox = view.findViewById<CheckBox>(R.id.privateBox)
        privateBox.typeface = typeface

        // Private box is available when purchased or while below the free task limit
        val realm = Realm.getDefaultInstance()
        val isPurchased = (activity as MainActivity).firebaseAuth.currentUser != null && realm!!
            .where(PurchaseHistory::class.java)
            .equalTo("purchase.sku", "private_box")
            .equalTo("verified", true)
            .exists()
        val freeWriteLimit: Long = 10

        // The subtraction binds tighter than the comparison, so this tests 10 - count > 0: with 7
        // tasks at groupLevel 4 it is 3 > 0, true; with 10 it is 0 > 0, false.
        val freeWrite = freeWriteLimit - realm
            .where(DownloadTask::class.java)
            .equalTo("groupLevel", 4)
            .count() > 0
        // Closed only after both queries, because both use this Realm instance.
        realm.close()

        privateBox.isEnabled = isPurchased || freeWrite
        // When the box is locked, it is also unchecked so that a locked box is never posted as
        // checked.
        if (!privateBox.isEnabled) {
            privateBox.text = getString(R.string.private_box_reached_max_free, 10)
            privateBox.isChecked = false
        }

        view.findViewById<AppCompatImageButton>(R.id.btnBrowseDir).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).setType("text/plain")
            // If no app handles ACTION_OPEN_DOCUMENT, a built-in chooser is used instead, limited
            // to names ending in ".txt" in any letter case.
            if (intent.resolveActivity(context!!.packageManager) != null) {
                startActivityForResult(intent, 12)
            } else {
                MaterialDialog(context!!)
                    .fileChooser(context!!, filter = { it.name.endsWith(".txt", true) }) { _, file ->
                        setSelectedPath(file.absolutePath)
                    }
                    .show()
            }
        }
    }

    // Request code 12: a text file was picked, 15: storage access was granted
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return

        if (requestCode == 12) {
            // Only paths from the external storage documents provider are accepted; any other
            // provider just shows a toast.
            if (data!!.data!!.authority == "com.android.externalstorage.documents") {
                val fileFullPath = DocumentFileUtils.getPathFromIntent(data)!!
                // A path not starting with "/" is treated as "root:rest", and the text before the
                // first ':' is the storage root whose access is checked.
                if (!fileFullPath.startsWith("/")) {
                    val fileRoot = fileFullPath.substring(0, fileFullPath.indexOf(':'))
                    if (!DocumentFileUtils.hasPersistedPermission(activity!!, fileRoot)) {
                        // Without a persisted grant, the path is not saved; the tree picker is
                        // opened with code 15 instead.
                        ViewUtils.showSdcardPicker(this, 15)
                        return
                    }
                }
                setSelectedPath(fileFullPath)
            } else
                Toast.makeText(activity!!, R.string.please_select_correct_storage, Toast.LENGTH_SHORT).show()
        } else if (requestCode == 15 && DocumentFileUtils.persistTreePermission(activity!!, data!!)) {
            // After the tree grant is persisted, this dialog cannot be cancelled; its negative
            // button reopens the document picker with code 12 and any MIME type, so the file
            // choice starts again.
            MaterialDialog(context!!).apply {
                cancelable(false)
                message(R.string.you_can_select_sdcard)
                positiveButton(click = StopServiceAndExit(this@TaskFromTxtDialog))
                negativeButton {
                    startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"), 12)
                }
                show()
            }
        }
    }

    fun setSelectedPath(path: String) {
        // Storing the path in the arguments lets the Add handler read it and lets it survive
        // fragment recreation.
        arguments!!.putString("path", path)

        dialog.getCustomView().findViewById<TextView>(R.id.tvDirPath).text = path

        positiveButton.isEnabled = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        dialog = MaterialDialog(activity!!)
            .negativeButton(android.R.string.cancel)
            .positiveButton(R.string.add) { dialog ->
                Toast.makeText(context!!, "Adding tasks in background...", Toast.LENGTH_SHORT).show()
                val view = dialog.getCustomView()
                // The bundle lambda runs with the dialog's views, so the checkbox states are the
                // ones shown at the moment Add is pressed.
                EventBus.getDefault().post(DownloadService.MessageEvent(21) {
                    it.putBoolean("downloadNow", view.findViewById<CheckBox>(R.id.downloadNow).isChecked)
                    it.putBoolean("privateBox", view.findViewById<CheckBox>(R.id.privateBox).isChecked)
                    it.putString("txt", arguments!!.getString("path"))
                })
            }
            .customView(
                view = ViewUtils.createToolbarLayoutWithMenu(
                    context!!, R.layout.dialog_task_from_file, R.string.task_from_file, R.menu.base_help, this
                ),
                noVerticalPadding = true
            )

        // Taken before setupViews, which reads it.
        positiveButton = dialog.getActionButton(WhichButton.POSITIVE)

        setupViews(dialog.getCustomView())
        return dialog
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        context?.openWebsite("")
        return true
    }
}
