// Stands in for the Kotlin Android Extensions accessors of layout activity_login (the plugin is gone
// in Kotlin 1.9).
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.daltano.watercat.R
import com.google.android.material.textfield.TextInputLayout

/**
 * Each getter runs findViewById on every read and caches nothing. A read before setContentView, or
 * in a layout without this id, throws, because the declared type is non-null.
 */
val Activity.til_Email: TextInputLayout get() = findViewById(R.id.til_Email)

val Activity.til_password: TextInputLayout get() = findViewById(R.id.til_password)

/**
 * Typed as EditText, so any EditText subclass under this id fits.
 */
val Activity.inputEmail: EditText get() = findViewById(R.id.inputEmail)

val Activity.inputPassword: EditText get() = findViewById(R.id.inputPassword)

val Activity.btnLogin: Button get() = findViewById(R.id.btnLogin)

val Activity.btnLoginGoogle: Button get() = findViewById(R.id.btnLoginGoogle)

val Activity.txtSignUp: TextView get() = findViewById(R.id.txtSignUp)

val Activity.txtPrivacy: TextView get() = findViewById(R.id.txtPrivacy)

val Activity.txtForgotPass: TextView get() = findViewById(R.id.txtForgotPass)

val Activity.txtOpenApps: TextView get() = findViewById(R.id.txtOpenApps)
