package com.daltano.watercat.account

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID

/** Gives the device an active network with internet (or none), as NetworkUtils.isConnected reads it. */
fun setOnline(context: Context, online: Boolean = true) {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, if (!online) null else ShadowNetworkCapabilities.newInstance().also {
        Shadow.extract<ShadowNetworkCapabilities>(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
}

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
