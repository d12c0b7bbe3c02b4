/*
 * Shows a dialog where the user picks a percentage range of a file and a part number, then passes
 * the choice back to a parent fragment through OnUpdate. show() puts the file size and the
 * parent's tag in the arguments and the starting values in the @State fields, replacing any
 * instance already shown under the same tag. onCreateDialog restores saved state, builds a
 * MaterialDialog with a toolbar layout, and then calls setupViews. setupViews wires the range bar,
 * switch and seek bar so their listeners keep startFrom, endAt, partNumber, byteStart and byteEnd
 * current. The screen orientation is locked on create and unlocked on detach, unless the context
 * is a DialogActivity.
 */
package com.daltano.watercat.dialog

import android.app.Dialog
import android.os.Bundle
import android.text.format.Formatter
import android.view.MenuItem
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.daltano.watercat.R
import com.daltano.watercat.ViewIds
import com.daltano.watercat.activity.BaseActivity
import com.daltano.watercat.util.ViewUtils
import com.daltano.watercat.util2.lockCurrentOrientation
import com.daltano.watercat.util2.openWebsite
import com.daltano.watercat.util2.unlockOrientation
import com.appyvet.materialrangebar.RangeBar
import com.evernote.android.state.State
import com.evernote.android.state.StateSaver
import java.util.Locale
import kotlin.math.roundToLong

class DialogTaskPart : DialogFragment(), Toolbar.OnMenuItemClickListener {

    /**
     * Assigned in onCreateDialog before setupViews runs; setControlsEnabled and the range listener
     * dereference it with !!, so they cannot run before that assignment.
     */
    private var dialog: MaterialDialog? = null

    @State
    var enablePart = false

    @State
    var startFrom = 0

    @State
    var endAt = 50

    @State
    var partNumber = 1

    /**
     * byteStart and byteEnd are derived from the percentages by formatByteStart/formatByteEnd, and
     * only when the range listener fires; they are saved so that the labels built in setupViews
     * show the last computed sizes.
     */
    @State
    var byteStart = 0L

    @State
    var byteEnd = 0L

    /**
     * The fragment found under the "tagParentDialog" tag must implement this, or the cast in the
     * positive button's callback throws.
     */
    interface OnUpdate {
        fun update(enablePart: Boolean, partNumber: Int, startFrom: Int, endAt: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with unlockOrientation in onDetach under the same DialogActivity check.
        if (context !is DialogActivity) activity.lockCurrentOrientation()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        StateSaver.saveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        context?.openWebsite("https://help.example/download-support-with-file-range")
        return true
    }

    override fun onDetach() {
        if (context !is DialogActivity) activity.unlockOrientation()
        super.onDetach()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Runs before the views are built so setupViews reads the restored fields; with no saved
        // state, the values set by show() stay.
        StateSaver.restoreInstanceState(this, savedInstanceState)
        val baseActivity = activity as BaseActivity
        val fm = baseActivity.supportFragmentManager
        // arguments!! requires the fragment to have been created through show(), which fills the
        // bundle.
        val parentFragment = fm.findFragmentByTag(arguments!!.getString("tagParentDialog"))

        // The save callback reads the switch itself rather than enablePart, because the switch
        // listener only toggles the controls and never updates that field.
        val dialog = MaterialDialog(baseActivity)
            .negativeButton(android.R.string.cancel)
            .positiveButton(R.string.save) {
                (parentFragment as OnUpdate).update(it.getCustomView().findViewById<SwitchCompat>(ViewIds.enablePart).isChecked, partNumber, startFrom, endAt)
            }
            .customView(
                null,
                ViewUtils.createToolbarLayoutWithMenu(
                    context!!,
                    R.layout.dialog_edit_task_advanced_base,
                    R.string.set_file_part,
                    R.menu.base_help,
                    this
                ),
                false,
                true,
                false
            )

        // Must come before setupViews, which calls setControlsEnabled and reads this field.
        this.dialog = dialog
        setupViews(dialog.getCustomView())
        return dialog
    }

    private fun setupViews(view: View) {
        view.findViewById<SwitchCompat>(ViewIds.enablePart).typeface = ResourcesCompat.getFont(context!!, R.font.hind_vadodara)
        view.findViewById<Toolbar>(ViewIds.toolbar).menu.findItem(R.id.action_help).setTitle(R.string.read_partial_rules)

        // Pin labels show the pin value followed by a percent sign.
        view.findViewById<RangeBar>(ViewIds.rangeBar).setFormatter { "$it%" }
        view.findViewById<SwitchCompat>(ViewIds.enablePart).setOnCheckedChangeListener { _, b -> setControlsEnabled(b) }

        // Bundle.getLong gives 0 for a missing key, so every size would then format as zero.
        val fileSize = arguments!!.getLong("fileSize")

        view.findViewById<RangeBar>(ViewIds.rangeBar).setOnRangeBarChangeListener(object : RangeBar.OnRangeBarChangeListener {
            override fun onRangeChangeListener(rangeBar: RangeBar?, leftPinIndex: Int, rightPinIndex: Int, leftPinValue: String?, rightPinValue: String?) {
                if (rangeBar == null) return

                // Pin indices are stored as is and used as the percentages passed to the byte
                // formatters.
                startFrom = leftPinIndex
                endAt = rightPinIndex

                // formatByteStart and formatByteEnd also update byteStart and byteEnd, so these
                // two calls must run before the range label takes their difference.
                view.findViewById<TextView>(ViewIds.tvSizeBegin).text = formatByteStart(startFrom.toFloat(), fileSize)

                view.findViewById<TextView>(ViewIds.tvSizeEnd).text = formatByteEnd(endAt.toFloat(), fileSize)

                view.findViewById<TextView>(ViewIds.tvSizeRange).text = Formatter.formatFileSize(context, byteEnd - byteStart)

                // Saving is disabled when both pins sit on the same index, that is, for an empty
                // range.
                dialog!!.getActionButton(WhichButton.POSITIVE).isEnabled = rangeBar.rightIndex - rangeBar.leftIndex > 0

                // A non-zero start forces part 2 or higher, and a zero start forces part 1; e.g.
                // moving the left pin to 10 with the seek bar at 1 sets it to 2, which goes
                // through onProgressChanged and updates partNumber and its label.
                if (leftPinIndex > 0) {
                    if (view.findViewById<AppCompatSeekBar>(ViewIds.seekbar).progress <= 1)
                        view.findViewById<AppCompatSeekBar>(ViewIds.seekbar).progress = 2
                } else if (leftPinIndex == 0)
                    view.findViewById<AppCompatSeekBar>(ViewIds.seekbar).progress = 1
            }

            override fun onTouchStarted(rangeBar: RangeBar?) {}

            override fun onTouchEnded(rangeBar: RangeBar?) {}

        })

        view.findViewById<RangeBar>(ViewIds.rangeBar).setRangePinsByValue(startFrom.toFloat(), endAt.toFloat())
        view.findViewById<SwitchCompat>(ViewIds.enablePart).isChecked = enablePart
        // The seek bar listener is attached only further down, so this value skips the clamping
        // rules, and the part label is set by hand below.
        view.findViewById<AppCompatSeekBar>(ViewIds.seekbar).progress = partNumber
        setControlsEnabled(view.findViewById<SwitchCompat>(ViewIds.enablePart).isChecked)
        view.findViewById<TextView>(ViewIds.tvPart).text = String.format(Locale.US, "%d", partNumber)
        // The initial labels use the stored byte values instead of recomputing them from fileSize.
        view.findViewById<TextView>(ViewIds.tvSizeBegin).text = Formatter.formatFileSize(context, byteStart)
        view.findViewById<TextView>(ViewIds.tvSizeEnd).text = Formatter.formatFileSize(context, byteEnd)
        view.findViewById<TextView>(ViewIds.tvSizeRange).text = Formatter.formatFileSize(context, byteEnd - byteStart)

        val rangeBar = view.findViewById<RangeBar>(ViewIds.rangeBar)

        view.findViewById<AppCompatSeekBar>(ViewIds.seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
            // partNumber is set before clamping; a corrected progress re-enters this callback and
            // overwrites it. E.g. with leftIndex 5, dragging to 1 resets progress to 2, so
            // partNumber and the label become 2; with leftIndex 0, dragging to 3 resets it to 1.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                partNumber = progress
                if (rangeBar.leftIndex > 0 && progress <= 1)
                    seekBar.progress = 2
                else if (progress < 1 || (progress > 1 && rangeBar.leftIndex == 0))
                    seekBar.progress = 1
                else
                    view.findViewById<TextView>(ViewIds.tvPart).text = String.format(Locale.US, "%d", progress)
            }
        })
    }

    /**
     * INVISIBLE hides the range bar but keeps its layout space.
     */
    private fun setControlsEnabled(enabled: Boolean) {
        dialog!!.getCustomView().findViewById<AppCompatSeekBar>(ViewIds.seekbar).isEnabled = enabled
        dialog!!.getCustomView().findViewById<RangeBar>(ViewIds.rangeBar).visibility = if (enabled) View.VISIBLE else View.INVISIBLE
    }

    // A non-zero start begins one byte after the computed offset
    private fun formatByteStart(value: Float, fileSize: Long): String {
        // E.g. fileSize 1000 at 25% gives 1 + 250 = 251, while 0% gives 0.
        byteStart = if (value == .0f) 0 else 1 + (fileSize * value / 100).roundToLong()
        return Formatter.formatFileSize(context, byteStart)
    }

    private fun formatByteEnd(value: Float, fileSize: Long): String {
        // 100% maps to exactly fileSize so rounding cannot miss the last byte; other values round,
        // e.g. 1000 at 50% gives 500, and 0% gives 0.
        byteEnd = when (value) {
            .0f -> (fileSize * value / 100).roundToLong()
            100.0f -> fileSize
            else -> (fileSize * value / 100).roundToLong()
        }
        return Formatter.formatFileSize(context, byteEnd)
    }

    companion object {
        fun show(
            activity: BaseActivity,
            tagParentDialog: String,
            fileSize: Long,
            enablePart: Boolean,
            partNumber: Int,
            startFrom: Int,
            endAt: Int
        ) {
            // Returns without showing anything when activity.isActive is false.
            if (!activity.isActive) return

            val bundle = Bundle()
            bundle.putLong("fileSize", fileSize)
            bundle.putString("tagParentDialog", tagParentDialog)

            val dialogTaskPart = DialogTaskPart()
            dialogTaskPart.arguments = bundle
            // The starting values go straight into the @State fields rather than the arguments,
            // and they survive recreation through onSaveInstanceState.
            dialogTaskPart.enablePart = enablePart
            dialogTaskPart.partNumber = partNumber
            dialogTaskPart.startFrom = startFrom
            dialogTaskPart.endAt = endAt

            // Any earlier instance under the same tag is dismissed and removed with
            // commitAllowingStateLoss, so only the new dialog remains.
            val dialog = activity.supportFragmentManager.findFragmentByTag("DialogTaskPart")

            if (dialog is DialogFragment) {
                dialog.dismiss()
                val transaction = activity.supportFragmentManager.beginTransaction()
                transaction.remove(dialog)
                transaction.commitAllowingStateLoss()
            }

            dialogTaskPart.show(activity.supportFragmentManager, "DialogTaskPart")
        }
    }
}
