// Stands in for the Kotlin Android Extensions accessors of layout dialog_add_queue, read on the
// dialog's view (the plugin is gone in Kotlin 1.9).
package kotlinx.android.synthetic.main.dialog_add_queue.view

import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.daltano.watercat.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

val View.inputLabel: TextInputEditText get() = findViewById(R.id.inputLabel)

val View.inputName: TextInputEditText get() = findViewById(R.id.inputName)

val View.til_name: TextInputLayout get() = findViewById(R.id.til_name)

val View.privateBox: CheckBox get() = findViewById(R.id.privateBox)

val View.btnBrowseLabel: ImageButton get() = findViewById(R.id.btnBrowseLabel)

val View.seekbarTrial: SeekBar get() = findViewById(R.id.seekbarTrial)

val View.seekbarFrequency: SeekBar get() = findViewById(R.id.seekbarFrequency)

val View.tvTrial: TextView get() = findViewById(R.id.tvTrial)

val View.tvFrequency: TextView get() = findViewById(R.id.tvFrequency)
