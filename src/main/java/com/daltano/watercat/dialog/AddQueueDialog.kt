/*
 * Shows a dialog for creating a new queue or editing an existing one, stored in Realm.
 * QueueBuilder first loads existing queue names, saved labels and, when editing, the queue's
 * current values. It then passes itself as a Parcelable argument to a new AddQueueDialog and shows
 * it under a fixed tag. onCreateDialog reads the builder back and builds a MaterialDialog with a
 * custom layout, and setupViews wires text watchers and seek bars that write straight into the
 * builder. The positive button saves the builder's fields in an async Realm transaction and
 * dismisses the dialog only after that succeeds.
 */
package com.daltano.watercat.dialog

import android.app.Dialog
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.listItems
import com.daltano.watercat.R
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.activity.MainActivity
import com.daltano.watercat.util2.exists
import com.daltano.watercat.util2.getLabels
import com.daltano.watercat.download.QueueManager
import com.daltano.watercat.model.PurchaseHistory
import com.daltano.watercat.model.Queue
import com.daltano.watercat.preferences.SetupPrefs
import com.daltano.watercat.settings.AppSettings
import com.daltano.watercat.util.ViewUtils
import com.google.firebase.auth.FirebaseAuth
import io.realm.Realm
import kotlinx.android.synthetic.main.dialog_add_queue.view.*
import org.koin.android.ext.android.inject
import java.util.TreeSet

class AddQueueDialog : DialogFragment() {

    /**
     * Resolved lazily through Koin; the setting is read only in the save callback, and the auth
     * state only when deciding whether the private box is enabled.
     */
    private val settingsManager by inject<AppSettings>()
    private val firebaseAuth by inject<FirebaseAuth>()

    /**
     * Assigned at the start of onCreateDialog, so setupViews and every listener must run after
     * that point.
     */
    private lateinit var builder: QueueBuilder
    private var dialog: MaterialDialog? = null
    /**
     * Kept so the name watcher can enable or disable saving whenever the name changes.
     */
    private var positiveButton: View? = null

    /**
     * Holds the whole form state; trial is saved as totalCount, frequency as priority, and names
     * holds lowercased names of existing queues for the duplicate-name check.
     */
    class QueueBuilder(
        var trial: Int = 1,
        var frequency: Int = 1,
        var queueId: Int = 0,
        var name: String? = "",
        var description: String? = null,
        var names: MutableList<String>? = null,
        var labels: Set<String> = TreeSet()
    ) : Parcelable {

        /**
         * Runs its Realm queries on the calling thread, so the dialog can validate names and list
         * labels without querying again.
         */
        fun show(context: BaseActivity) {
            with(Realm.getDefaultInstance()) {
                val queues = where(Queue::class.java).findAll()
                names = ArrayList(queues.size)
                this@QueueBuilder.labels = getLabels(this)
                queues.forEach { queue ->
                    names!!.add(queue.name.toLowerCase())
                }
                if (queueId != 0) {
                    // The !! throws if no queue has the given id.
                    var queue: Queue = where(Queue::class.java)
                        .equalTo("id", queueId)
                        .findFirst()!!
                    name = queue.name
                    frequency = queue.priority
                    trial = queue.totalCount
                    description = queue.description
                    names!!.remove(queue.name)
                }
                // The needed values have been copied into the builder's own fields, so the Realm
                // can be closed before the dialog opens.
                close()
            }

            // The builder travels in the fragment arguments, so its state is restored if the
            // fragment is recreated.
            val addQueueDialog = AddQueueDialog().also { dialog ->
                dialog.arguments = Bundle().apply {
                    putParcelable(KEY_BUILDER, this@QueueBuilder)
                }
            }
            // Drop a dialog that is still shown under the same tag
            val previous = context.supportFragmentManager.findFragmentByTag(TAG_DIALOG)
            if (previous is DialogFragment) {
                previous.dismiss()
                context.supportFragmentManager.beginTransaction().remove(previous).commit()
            }
            addQueueDialog.show(context.supportFragmentManager, TAG_DIALOG)
        }

        /**
         * Returns the same builder for chaining; for example,
         * QueueBuilder().editQueue(5).show(activity) opens the form filled with queue 5.
         */
        fun editQueue(queueId: Int): QueueBuilder {
            this.queueId = queueId
            return this
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<QueueBuilder> = object : Parcelable.Creator<QueueBuilder> {
                // Reads fields in exactly the order writeToParcel writes them: trial, frequency,
                // queueId, name, description, names, then a label count followed by that many
                // strings. Changing one side requires the same change on the other.
                override fun createFromParcel(parcel: Parcel): QueueBuilder {
                    return QueueBuilder(
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readInt(),
                        parcel.readString(),
                        parcel.readString(),
                        parcel.createStringArrayList(),
                        parcel.readInt().let { count ->
                            LinkedHashSet<String>(count).apply {
                                repeat(count) {
                                    add(parcel.readString())
                                }
                            }
                        }
                    )
                }

                override fun newArray(size: Int): Array<QueueBuilder?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * No file descriptors are parceled, so no content flags are set.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeInt(trial)
                writeInt(frequency)
                writeInt(queueId)
                writeString(name)
                writeString(description)
                // A null names list is written as a null marker, which createStringArrayList reads
                // back as null.
                writeStringList(names)
                labels.also {
                    writeInt(it.size)
                    it.forEach { label -> writeString(label) }
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the dialog was created without the arguments that QueueBuilder.show sets.
        builder = arguments!!.getParcelable(KEY_BUILDER)!!

        // Id of the queue written by the transaction
        var savedQueueId = 0
        val activity = activity as BaseActivity
        // With noAutoDismiss the buttons do not close the dialog themselves, so a save closes it
        // only from the transaction's success callback.
        dialog = MaterialDialog(activity)
            .noAutoDismiss()
            .negativeButton { it.dismiss() }
            .positiveButton(if (builder.queueId != 0) R.string.save else R.string.add) { dialog ->
                var boxFlag = if (dialog.getCustomView().findViewById<CheckBox>(R.id.privateBox).isChecked) 4 else 0
                // use closes this instance once the async transaction has been scheduled; the
                // transaction itself runs on its own Realm.
                Realm.getDefaultInstance().use { dbInstance ->
                    dbInstance.executeTransactionAsync(
                        Realm.Transaction { realm ->
                            val queue: Queue = if (builder.queueId != 0) {
                                realm.where(Queue::class.java)
                                    .equalTo("id", builder.queueId)
                                    .findFirst()!!
                                    .apply { name = builder.name ?: "" }
                            } else Queue(name = builder.name!!).apply {
                                queueId = QueueManager.idPool.nextQueueId()
                                groupLevel = boxFlag
                            }
                            queue.apply {
                                priority = builder.frequency
                                totalCount = builder.trial
                                // A blank description is stored as null; for example, three spaces
                                // become null.
                                description = if (builder.description.isNullOrBlank()) null else builder.description
                                // Inserts a new queue or overwrites the one with the same primary
                                // key.
                                realm.copyToRealmOrUpdate(this)
                            }
                            // Written on the transaction thread and read back in OnSuccess to open
                            // the queue just created.
                            savedQueueId = queue.queueId
                        },
                        Realm.Transaction.OnSuccess {
                            // If the activity is no longer active, the dialog is neither dismissed
                            // nor navigated from.
                            if (activity.isActive) {
                                // Only a newly added queue is opened, and only when the auto-open
                                // setting is on.
                                if (builder.queueId == 0 && settingsManager.isAutoOpenItemDetailsOnAdded)
                                    (activity as MainActivity).navigator
                                        .openQueue(savedQueueId)
                                dialog.dismiss()
                            }
                        })
                }
            }.customView(
                view = ViewUtils.createTitledLayout(
                    activity,
                    R.layout.dialog_add_queue,
                    if (builder.queueId != 0) R.string.edit_queue else R.string.new_queue
                ),
                noVerticalPadding = true
            )

        positiveButton = dialog!!.getActionButton(WhichButton.POSITIVE)

        // Must run after customView is set, because setupViews looks up views inside that layout.
        setupViews(dialog!!.getCustomView())

        return dialog!!
    }

    private fun setupViews(view: View) {
        with(view) {
            // The text is set before the watcher is attached; it already matches
            // builder.description.
            inputLabel.setText(builder.description)
            with(privateBox) {
                // Privacy can be chosen only when creating a queue; editing hides the checkbox.
                if (builder.queueId != 0) {
                    visibility = View.GONE
                } else {
                    typeface = ResourcesCompat.getFont(context!!, R.font.hind_vadodara)
                    // A private queue is allowed after buying the private box, or while free ones are left
                    val realm = Realm.getDefaultInstance()
                    val purchased = firebaseAuth.currentUser != null
                            && realm.where(PurchaseHistory::class.java)
                        .equalTo("purchase.sku", "private_box")
                        .equalTo("verified", true)
                        .exists()
                    // For example, with two free queues and one private queue, 2 - 1 = 1 > 0, so
                    // the box stays enabled; with two private queues it is enabled only after a
                    // verified purchase.
                    val hasFreePrivateQueue = FREE_PRIVATE_QUEUES.toLong() - realm.where(Queue::class.java)
                        .equalTo("groupLevel", 4)
                        .count() > 0
                    realm.close()
                    isEnabled = purchased || hasFreePrivateQueue
                    val prefs = SetupPrefs.getSetupPrefs(context!!)
                    // The last checked state is restored from setup prefs only when the box is
                    // enabled; a disabled box always starts unchecked.
                    isChecked = if (isEnabled) prefs.getBoolean(KEY_PRIVATE_QUEUE, false) else false
                    if (!isEnabled) {
                        text = getString(R.string.private_box_reached_max_free, FREE_PRIVATE_QUEUES)
                    }
                    // Each change is saved, so the next new queue starts with the same choice.
                    setOnCheckedChangeListener { _, isChecked ->
                        prefs.edit().putBoolean(KEY_PRIVATE_QUEUE, isChecked).apply()
                    }
                }
            }

            inputLabel.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    builder.description = (s?.toString() ?: "").trim()
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(s: Editable?) {}
            })

            btnBrowseLabel.setOnClickListener {
                // With no saved labels, a toast is shown instead of an empty list.
                if (builder.labels.isEmpty()) {
                    Toast.makeText(this@AddQueueDialog.context, R.string.no_labels_added, Toast.LENGTH_SHORT).show()
                } else MaterialDialog(activity!!).apply {
                    title(R.string.saved_labels)
                    // Picking a label fills the description field, whose watcher then updates
                    // builder.description.
                    listItems(items = builder.labels.toList()) { _, _, labelAdded ->
                        inputLabel.setText(labelAdded)
                    }
                    show()
                }
            }

            inputName.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // The name is trimmed, then checked. An empty name is an error. A new queue whose
                // lowercased name is already in names is also an error, so "Inbox" is rejected
                // when "inbox" exists. Saving is enabled only when there is no error.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    builder.name = (s?.toString() ?: "").trim()
                    if (builder.name!!.isEmpty()) {
                        til_name.error = getString(R.string.warning_name_empty)
                    } else {
                        if (builder.queueId == 0 && builder.name!!.toLowerCase() in builder.names!!) {
                            til_name.error = getString(R.string.queue_name_exists)
                        } else {
                            til_name.error = null
                        }
                    }
                    positiveButton!!.isEnabled = til_name.error == null
                }
            })

            // Set after the watcher is attached, so the initial name is validated at once; a new
            // queue with an empty name starts with saving disabled.
            inputName.setText(builder.name)

            seekbarTrial.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Trial accepts every seek bar value, including 0.
                    tvTrial.text = progress.toString()
                    builder.trial = progress
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            // Set after the listener is attached, so a change in progress also updates the value
            // label.
            seekbarTrial.progress = builder.trial

            seekbarFrequency.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Frequency never goes below 1: progress 0 is pushed back to 1, which calls
                    // this listener again and stores 1.
                    if (progress == 0) {
                        seekBar.progress = 1
                    } else {
                        builder.frequency = progress
                        tvFrequency.text = progress.toString()
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })

            seekbarFrequency.progress = builder.frequency

            // Posting waits until the view is laid out, so the focus request and the soft keyboard
            // take effect.
            til_name.editText!!.post {
                til_name.editText!!.requestFocus()
                (this@AddQueueDialog.context!!.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .showSoftInput(til_name.editText, InputMethodManager.SHOW_IMPLICIT)
            }
        }
    }

    companion object {
        private const val KEY_BUILDER = "builder_queue"
        private const val KEY_PRIVATE_QUEUE = "privateBoxQueue"
        private const val TAG_DIALOG = "dlg_add_new_queue"
        /**
         * The number of private queues allowed without the private box purchase; it is also shown
         * in the disabled checkbox's text.
         */
        private const val FREE_PRIVATE_QUEUES = 2
    }
}
