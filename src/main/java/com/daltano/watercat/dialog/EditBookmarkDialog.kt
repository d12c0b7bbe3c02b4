/*
 * A dialog fragment that lets the user rename or delete a stored bookmark, found by its URL.
 * show() passes the title and URL in the fragment arguments. onCreateDialog builds a
 * MaterialDialog with a custom layout and wires its buttons, then setupInputs fills the fields.
 * From then on, each edit writes the trimmed title back into the arguments, which the save action
 * reads. Saving updates the matching WebBookmark in a synchronous Realm transaction, while
 * deleting removes it asynchronously and then clears unused icons.
 */
package com.daltano.watercat.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.model.WebBookmark
import com.daltano.watercat.model.WebHistory
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm

class EditBookmarkDialog : DialogFragment() {

    private var dialog: MaterialDialog? = null
    /**
     * Toggled by the title watcher; it must be assigned before setupInputs runs, because the
     * watcher dereferences it with !!.
     */
    private var positiveButton: View? = null

    private fun setupInputs(view: View) {
        view.findViewById<TextInputEditText>(ViewIds.inputTitle).addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(editable: Editable?) {}

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            // The trimmed title replaces EXTRA_TITLE, so save persists what is shown. For example,
            // "  News " is stored as "News", while "   " becomes empty, which disables save and
            // shows the error.
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                val title = (text?.toString() ?: "").trim()
                arguments!!.putString(EXTRA_TITLE, title)

                positiveButton!!.isEnabled = title.isNotEmpty()

                view.findViewById<TextInputLayout>(ViewIds.til_inputTitle).error = if (title.isEmpty()) getString(
                    R.string.empty
                ) else null
            }
        })

        view.findViewById<TextView>(ViewIds.tvURL).text = arguments!!.getString(EXTRA_URL)
        // The watcher is attached above, so this setText fires it at once, validating the initial
        // title and setting the button state.
        view.findViewById<TextInputLayout>(ViewIds.til_inputTitle).editText!!.setText(arguments!!.getString(EXTRA_TITLE))

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = context!!
        val dialog = MaterialDialog(context)
        dialog.title(R.string.edit_bookmark)
        dialog.negativeButton(android.R.string.cancel, null) { it.dismiss() }
        dialog.positiveButton(R.string.save, null) {
            val title = arguments!!.getString(EXTRA_TITLE)
            val url = arguments!!.getString(EXTRA_URL)
            // The instance is closed after the transaction. If no bookmark has this URL, findFirst
            // yields null and nothing changes.
            Realm.getDefaultInstance().use {
                it.executeTransaction { realm ->
                    realm.where(WebBookmark::class.java).equalTo("url", url).findFirst()?.title = title
                }
            }
        }
        dialog.neutralButton(R.string.delete, null) {
            val context = this@EditBookmarkDialog.context!!
            val url = arguments!!.getString(EXTRA_URL)
            Realm.getDefaultInstance().use {
                // Icon cleanup is passed as the success callback, so it runs only after the delete
                // transaction has completed.
                it.executeTransactionAsync({ realm ->
                    realm.where(WebBookmark::class.java).equalTo("url", url).findFirst()?.deleteFromRealm()
                }, { WebHistory.removeUnusedIcons(context) })
            }
        }
        dialog.customView(R.layout.dialog_edit_bookmark, null, true, true)
        this@EditBookmarkDialog.dialog = dialog
        // This must be fetched before setupInputs, since the setText there triggers the watcher
        // that uses it.
        this@EditBookmarkDialog.positiveButton = dialog.getActionButton(WhichButton.POSITIVE)
        setupInputs(this@EditBookmarkDialog.dialog!!.getCustomView())
        return this@EditBookmarkDialog.dialog!!
    }

    companion object {

        private const val EXTRA_TITLE = "title"
        private const val EXTRA_URL = "url"

        fun show(
            context: FragmentActivity,
            title: String,
            url: String
        ) {
            // Close a previously shown instance before showing a new one
            val prev = context.supportFragmentManager.findFragmentByTag("dlg_edit_bookmark")
            // Any dialog already shown under this tag is dismissed and removed, so two edit
            // dialogs never stack.
            if (prev is DialogFragment) {
                prev.dismiss()
                val ft = context.supportFragmentManager.beginTransaction()
                ft.remove(prev)
                ft.commit()
            }

            val fragment = EditBookmarkDialog()
            // Title and URL travel as arguments, which the fragment keeps when it is recreated,
            // and which the dialog reads and updates.
            val args = Bundle()
            args.putString(EXTRA_TITLE, title)
            args.putString(EXTRA_URL, url)
            fragment.arguments = args
            fragment.show(context.supportFragmentManager, "dlg_edit_bookmark")
        }
    }
}
