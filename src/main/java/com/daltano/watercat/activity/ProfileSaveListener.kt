/*
 * Completes the sign-in editor passed in by LoginActivity: after a successful read of the user's
 * document it adds address, gender and birth date, then applies the editor whether or not the read
 * succeeded.
 */
package com.daltano.watercat.activity

import android.content.SharedPreferences
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.DocumentSnapshot

class ProfileSaveListener(private val editor: SharedPreferences.Editor) : OnCompleteListener<DocumentSnapshot> {

  override fun onComplete(task: Task<DocumentSnapshot>) {
    if (task.isSuccessful) {
      // Missing address or gender stores null, which removes the key. A missing birthDate stores
      // 0, and a present one is stored as epoch milliseconds.
      editor.putString("accountAddress", task.result?.getString("address"))
        .putString("accountGender", task.result?.getString("gender"))
        .putLong("accountBirthDate", task.result?.getTimestamp("birthDate")?.toDate()?.time ?: 0)
    }
    // Applying outside the if keeps the name and password hash from observeSignIn even when the
    // read fails.
    editor.apply()
  }
}
