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
import com.daltano.watercat.extension.exists
import com.daltano.watercat.model.Task
import com.daltano.watercat.util.DocumentFileUtils
import com.daltano.watercat.util.NetworkUtils
import com.google.android.material.textfield.TextInputLayout
import io.realm.Realm
import kotlin.jvm.internal.Ref

class NewTaskDialog : AddEditTaskDialog<Task>() {

  /**
   * Positive-button action. It stops on a duplicate part or an existing target file and leaves the
   * dialog open; otherwise it reads the dialog's options and saves the task.
   */
  class AddTaskAction(
      private val owner: NewTaskDialog,
      private val activity: BaseActivity
  ) : ((MaterialDialog) -> Unit) {

    override fun invoke(d: MaterialDialog) {
      val isSplit = owner.builder.isSplit()

      // The duplicate-part check applies only to a split download whose task has a parent task.
      if (isSplit && owner.builder.task != null) {
        if (owner.builder.task!!.hasParentTask()) {
          val hasDuplicate = owner.realm.where(Task::class.java)
              .c("name", owner.builder.dirPath)
              .c("saveAddress", owner.builder.dirPathValue)
              .a("part.number", owner.builder.partNumber)
              .exists()

          // Another task already holds this part number for the same name and save address, so
          // nothing is saved.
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

      val view = d.getCustomView()

      try {
        // dirPath must not be null here. An empty dirPath skips the existing-file check.
        if (owner.builder.dirPath!!.isNotEmpty()) {
          val taskFile = DocumentFileUtils.isFile(activity, owner.taskPath)
          if (taskFile) {
            val til = view.findViewById<TextInputLayout>(R.id.til_name)
            // Returning after setting the error keeps the dialog open so the name can be changed.
            til.error = owner.getString(R.string.file_exists_in_dir, owner.fileName)
            return
          }
        }
      } catch (e: StoragePermissionDenialException) {
        // without storage permission the existing-file check is skipped
      }

      // Spinner position 0 means no queue, so the queue name is null.
      val selectedQueueName =
          if (view.findViewById<Spinner>(R.id.spinnerQueueName).selectedItemPosition > 0) view.findViewById<Spinner>(R.id.spinnerQueueName).selectedItem.toString() else null
      // The download starts now only if the box is enabled, checked, and a network is available at
      // this moment.
      val downloadNow =
          view.findViewById<CheckBox>(R.id.downloadNow).isEnabled && view.findViewById<CheckBox>(R.id.downloadNow).isChecked && NetworkUtils.hasNetwork(
              activity
          )
      val privateDownload = view.findViewById<CheckBox>(R.id.privateBox).isEnabled && view.findViewById<CheckBox>(R.id.privateBox).isChecked
      // An empty file name is passed on as null.
      val name = owner.builder.fileName.let {
        if (it.isNullOrEmpty()) null else it
      }
      // The transaction and the success callback receive this same holder, starting at 0.
      val startId = Ref.IntRef().apply { element = 0 }

      // A no-argument Handler binds to the looper of the calling thread.
      val handler = android.os.Handler()

      // use closes this Realm instance when the block ends.
      Realm.getDefaultInstance().use { realm ->
        realm.a(
            SaveTaskTransaction(
                this,
                name,
                privateDownload,
                handler,
                startId,
                downloadNow,
                selectedQueueName,
                d
            ),
            SaveTaskSuccessCallback(
                this,
                name,
                privateDownload,
                handler,
                startId,
                downloadNow,
                selectedQueueName,
                d
            )
        )
      }
    }
  }

  object RealmProvider : () -> Realm {
    override fun invoke(): Realm {
      return Realm.getDefaultInstance()
    }
  }

  /**
   * Copies the seek bar progress into builder.speed. seekBarRef.element must be set before the
   * button is pressed.
   */
  class SpeedSeekBarAction(
      private val seekBarRef: Ref.ObjectRef<SeekBar>,
      private val owner: NewTaskDialog
  ) : ((MaterialDialog) -> Unit) {

    override fun invoke(d: MaterialDialog) {
      val progress = seekBarRef.element!!.progress
      owner.builder.speed = progress
    }
  }

  object GcRunner : () -> Unit {
    override fun invoke() {
      System.gc()
    }
  }
}
