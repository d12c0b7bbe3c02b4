/*
 * Lets the user pick a file, type an expected hash, choose a digest algorithm and see whether the
 * computed hex digest matches. `show` replaces any instance already under the fragment tag.
 * `onCreateDialog` restores the `@State` fields, builds the `MaterialDialog` and hands its custom
 * view to `bindViews`, which wires the listeners and copies the fields into the views. Both
 * file-picking paths end in `updateFile`: the document picker goes through `onActivityResult` with
 * request codes 12 and 15, and the fallback chooser calls it directly. Hashing runs in a coroutine
 * on the IO scope and posts results through the UI scope; both scopes share `parentJob`, which
 * `onDestroy` cancels.
 */
package com.daltano.watercat.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.files.fileChooser
import com.afollestad.materialdialogs.utils.MDUtil
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.extension.await
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.StopServiceAndExit
import com.daltano.watercat.util.ViewUtils
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.io.File
import net.xpece.android.support.widget.XpAppCompatSpinner
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils

class DialogCheckFileHash : DialogFragment() {
    companion object {
        /**
         * Any fragment already under the tag is dismissed and removed before the new one is shown,
         * so repeated calls leave one dialog showing rather than stacking them.
         */
        fun show(context: FragmentActivity) {
            val dialog = DialogCheckFileHash()
            val bundle = Bundle()
            dialog.arguments = bundle
            val fragment = context.supportFragmentManager.findFragmentByTag("DialogCheckFileHash")
            if (fragment != null) {
                (fragment as DialogFragment).dismiss()
                val transaction = context.supportFragmentManager.beginTransaction()
                transaction.remove(fragment)
                transaction.commit()
            }
            dialog.show(context.supportFragmentManager, "DialogCheckFileHash")
        }
    }

    // "/.." means that no file has been picked yet
    @State
    var file: String? = "/.."
    /**
     * Updated on every keystroke by the text watcher and later compared with `fileHash` ignoring
     * case.
     */
    @State
    var userHash: String? = ""
    /**
     * Spinner position chosen in `bindViews`: 1 selects SHA-1, 2 SHA-256, 3 SHA-384 and 4 SHA-512,
     * while 0 or any other value falls back to MD5.
     */
    @State
    var checksum = 0
    /**
     * Last computed hex digest, reset to "—" when hashing fails.
     */
    @State
    var fileHash: String? = "—"
    /**
     * String resource for the comparison outcome. It stays `R.string.result` until the first
     * successful check, and `resolveResultColor` picks its text colour from it.
     */
    @State
    @StringRes
    var result = R.string.result

    /**
     * Cached in `onCreateDialog` before `bindViews` runs. Several listeners toggle it so it is
     * enabled only when a file has been picked and a hash is typed.
     */
    private var positiveButton: View? = null
    private var dialog: MaterialDialog? = null
    private var job: Job? = null
    /**
     * Shared by both scopes, so cancelling it in `onDestroy` stops an in-flight digest and any
     * pending view update. Being a supervisor, a failing child does not cancel the others.
     */
    private val parentJob = SupervisorJob()
    private val ioScope = CoroutineScope(kotlinx.coroutines.Dispatchers.IO + parentJob)
    private val uiScope = CoroutineScope(kotlinx.coroutines.Dispatchers.Main + parentJob)

    /**
     * Teal for a match, the theme's `colorError` for a mismatch, and the primary text colour
     * otherwise. This needs the fragment to be attached, because `context` is force-unwrapped.
     */
    @ColorInt
    private fun resolveResultColor(): Int {
        val context = this.context!!
        return when (result) {
            R.string.match -> ContextCompat.getColor(context, R.color.material_teal_500)
            R.string.doesnt_match -> MDUtil.resolveColor(context, attr = R.attr.colorError)
            else -> MDUtil.resolveColor(context, attr = android.R.attr.textColorPrimary)
        }
    }

    /**
     * Requires `onCreateDialog` to have set `dialog` and `positiveButton`. It stores the path,
     * shows it, and enables the button only if the hash field holds non-blank text, so a
     * whitespace-only entry keeps it disabled here.
     */
    fun updateFile(path: String) {
        file = path
        val view = dialog!!.getCustomView()
        view.findViewById<TextView>(ViewIds.tvDirPath).text = path
        positiveButton!!.isEnabled = file != "/.."
                && view.findViewById<TextInputLayout>(ViewIds.til_Hash)!!.editText!!
            .text.isNullOrBlank().not()
    }

    /**
     * Cancels the shared job before the fragment is torn down so no coroutine touches views
     * afterwards.
     */
    override fun onDestroy() {
        parentJob.cancel()
        super.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    private fun bindViews(view: View) {
        // Pressing Done on the keyboard hides it and runs the same check as tapping the positive
        // button.
        view.findViewById<TextInputEditText>(ViewIds.inputHash).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                ViewUtils.hideKeyboard(context!!,
                    view.findViewById<TextInputEditText>(ViewIds.inputHash)
                )
                positiveButton!!.performClick()
                true
            } else {
                false
            }
        }
        view.findViewById<TextInputEditText>(ViewIds.inputHash)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {}

                override fun beforeTextChanged(
                    sequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                // Stores the text in `userHash`, shows the "empty" error when nothing is typed,
                // and enables checking only once a file has been picked.
                override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                    val text = sequence?.toString() ?: ""
                    userHash = text
                    view.findViewById<TextInputLayout>(ViewIds.til_Hash).error =
                        if (text.isEmpty()) getString(R.string.empty) else null
                    positiveButton!!.isEnabled = file != "/.." && text.isNotEmpty()
                }
            })
        // Prefers the system document picker (request 12). Without one, a file chooser opens at
        // the current file's parent folder or at external storage if none is picked yet. A current
        // path with no parent makes the click do nothing.
        view.findViewById<AppCompatImageButton>(ViewIds.btnBrowseDir).setOnClickListener {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
            val context = context!!
            if (intent.resolveActivity(context.packageManager) != null) {
                startActivityForResult(intent, 12)
            } else {
                // No document picker available, fall back to the built-in file chooser
                val storage = if (file != "/..") {
                    File(file!!).parentFile ?: return@setOnClickListener
                } else {
                    Environment.getExternalStorageDirectory()
                }
                val dialog = MaterialDialog(context)
                dialog.fileChooser(
                    context, initialDirectory = storage
                ) { _, file ->
                    updateFile(file.absolutePath)
                }
                dialog.show()
            }
        }
        val spinner = view.findViewById<XpAppCompatSpinner>(ViewIds.spinner)
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(adapterView: AdapterView<*>?) {
            }

            // Stores the position so the check handler can pick the digest and the selection
            // survives state restore.
            override fun onItemSelected(adapter: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                checksum = pos
            }
        }

        // The listeners are attached before the saved values are written back, so
        // `setText(userHash)` passes through the text watcher and recomputes the error and button
        // state.
        positiveButton!!.isEnabled =
            file != "/.."
                    && view.findViewById<TextInputEditText>(ViewIds.inputHash).text.toString()
                .trim().isNotEmpty()
        view.findViewById<TextInputEditText>(ViewIds.inputHash).setText(userHash)
        view.findViewById<XpAppCompatSpinner>(ViewIds.spinner).setSelection(checksum, false)
        view.findViewById<TextView>(ViewIds.tvDirPath).text = file
        view.findViewById<TextView>(ViewIds.tvHash).text = fileHash
        view.findViewById<TextView>(ViewIds.tvResult).setTextColor(resolveResultColor())
        view.findViewById<TextView>(ViewIds.tvResult).setText(result)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        StateSaver.saveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed picker result changes nothing.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        when (requestCode) {
            12 -> {
                // Only paths from the external storage provider are accepted; others get a toast.
                // A path starting with "/" is used directly. Otherwise the part before ':' must
                // have a persisted permission, or the SD card picker is opened with request 15.
                if ("com.android.externalstorage.documents" == data!!.data!!.authority) {
                    val pathFromIntent = DocumentFileUtils.getPathFromIntent(data)!!
                    if (pathFromIntent.startsWith("/")
                        || DocumentFileUtils.hasPersistedPermission(
                            activity!!,
                            pathFromIntent.substring(0, pathFromIntent.indexOf(':'))
                        )
                    ) {
                        updateFile(pathFromIntent)
                    } else {
                        ViewUtils.showSdcardPicker(this, 15)
                    }
                } else {
                    Toast.makeText(
                        activity!!,
                        R.string.please_select_correct_storage,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            15 -> {
                // Once the tree permission is stored, a non-cancelable message offers two choices.
                // The positive button runs `StopServiceAndExit(this)`, and the negative button
                // reopens the document picker with request 12.
                if (DocumentFileUtils.persistTreePermission(activity!!, data!!)) {
                    val dialog = MaterialDialog(context!!)
                    dialog.cancelable(false)
                    dialog.message(R.string.you_can_select_sdcard)
                    dialog.positiveButton(click = StopServiceAndExit(this))
                    dialog.negativeButton {
                        startActivityForResult(
                            Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*"),
                            12
                        )
                    }
                    dialog.show()
                }
            }
        }
    }

    @SuppressLint("InflateParams", "CheckResult", "SetTextI18n")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Restoring first means `bindViews` copies the saved values, not the defaults, into the
        // views.
        StateSaver.restoreInstanceState(this, savedInstanceState)

        @Suppress("NAME_SHADOWING") val context = activity as BaseActivity
        val dialog = MaterialDialog(context)
        // Keep the dialog open after "check" so the result can be shown in it
        dialog.noAutoDismiss()
        dialog.negativeButton(R.string.close, null) { it.dismiss() }
        // Any earlier hashing job is cancelled so only the latest check writes its result, and the
        // progress bar replaces the hash text while it runs.
        dialog.positiveButton(R.string.check, null) { custom ->
            job?.cancel()
            val view = custom.getCustomView()
            view.findViewById<TextView>(ViewIds.tvHash).visibility = View.GONE
            view.findViewById<MaterialProgressBar>(ViewIds.progress).visibility = View.VISIBLE
            job = ioScope.launch {
                try {
                    // The stream is consumed by the chosen digest and closed by `use` once the
                    // digest returns.
                    val inputStream = DocumentFileUtils.openFileInputStream(context, file!!).await()
                    // The spinner position selects the digest algorithm
                    val encodeHex = String(inputStream.use { when (checksum) {
                        1 -> Hex.encodeHex(DigestUtils.sha1(inputStream))
                        2 -> Hex.encodeHex(DigestUtils.sha256(inputStream))
                        3 -> Hex.encodeHex(DigestUtils.sha384(inputStream))
                        4 -> Hex.encodeHex(DigestUtils.sha512(inputStream))
                        else -> Hex.encodeHex(DigestUtils.md5(inputStream))
                    } })
                    fileHash = encodeHex.await()
                    // Hex digests from `Hex.encodeHex` are lowercase, so comparing ignoring case
                    // lets a typed "ABC123" match a computed "abc123".
                    result = if (fileHash!!.equals(userHash!!, true)) {
                        R.string.match
                    } else {
                        R.string.doesnt_match
                    }
                    uiScope.launch {
                        // If the fragment was detached while hashing, the view update is skipped
                        // because `resolveResultColor` needs a context.
                        if (this@DialogCheckFileHash.context == null) return@launch
                        view.findViewById<TextView>(ViewIds.tvHash).visibility = View.VISIBLE
                        view.findViewById<TextView>(ViewIds.tvHash).text = fileHash
                        view.findViewById<TextView>(ViewIds.tvResult)
                            .setTextColor(resolveResultColor())
                        view.findViewById<TextView>(ViewIds.tvResult).setText(result)
                        view.findViewById<MaterialProgressBar>(ViewIds.progress).visibility =
                            View.GONE
                    }
                } catch (e: Throwable) {
                    // On any failure a toast is shown and the hash display and `fileHash` go back
                    // to "—". The progress bar is hidden again.
                    uiScope.launch {
                        if (this@DialogCheckFileHash.context == null) return@launch
                        Toast.makeText(this@DialogCheckFileHash.context, R.string.error_occurred, Toast.LENGTH_SHORT).show()
                        view.findViewById<MaterialProgressBar>(ViewIds.progress).visibility =
                            View.GONE
                        view.findViewById<TextView>(ViewIds.tvHash).text = "—"
                        view.findViewById<TextView>(ViewIds.tvHash).visibility = View.VISIBLE
                        fileHash = "—"
                    }
                }
            }
        }
        // The custom view must be set before `getCustomView` is called below for `bindViews`.
        dialog.customView(
            view = ViewUtils.createTitledLayout(
                context,
                R.layout.dialog_check_file_hash,
                R.string.check_file_hash
            ),
            noVerticalPadding = true
        )
        // These fields are assigned before `bindViews` because its listeners and `updateFile` use
        // them.
        this.dialog = dialog
        this.positiveButton = dialog.getActionButton(WhichButton.POSITIVE)
        this.bindViews(dialog.getCustomView())
        return dialog
    }
}
