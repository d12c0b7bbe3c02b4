package com.daltano.watercat.account

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import java.util.UUID

/** Registers a fresh e-mail user through the auth stand-in (the app has no sign-up); it stays signed in. */
fun newUser(password: String = "secret12", verified: Boolean = false): String {
    val auth = FirebaseAuth.getInstance()
    val email = "u${UUID.randomUUID().toString().take(8)}@example.com"
    auth.createUserWithEmailAndPassword(email, password)
    if (verified) {
        auth.currentUser!!.sendEmailVerification()
        auth.openVerificationLinkForTest(email)
        auth.currentUser!!.reload()
    }
    return email
}

fun md5(text: String) = String(Hex.encodeHex(DigestUtils.md5(text)))

/** The texts of the visible TextViews under this view. */
fun View.shownTexts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shownTexts() }
    this is TextView -> listOf(text.toString())
    else -> emptyList()
}
