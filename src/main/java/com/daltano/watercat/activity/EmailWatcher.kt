/*
 * Shows the given message as the error on a text field's layout while its text fails isValidEmail,
 * and clears the error once the text passes.
 */
package com.daltano.watercat.activity

import android.text.Editable
import android.text.TextWatcher
import com.daltano.watercat.util.isValidEmail
import com.google.android.material.textfield.TextInputLayout

class EmailWatcher(private val layout: TextInputLayout, private val message: CharSequence) : TextWatcher {

  override fun afterTextChanged(editable: Editable?) = Unit

  override fun beforeTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit

  override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
    // Runs on every change, so the error follows each keystroke; LoginActivity refuses to log in
    // while it is set.
    layout.error = if (!sequence.isValidEmail()) message else null
  }
}
