package com.daltano.watercat.dialog

import android.content.ComponentCallbacks
import com.google.firebase.auth.FirebaseAuth

class AuthProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: m.a.b.j.a,
  private val parameters: () -> Any?
) : () -> FirebaseAuth {
  /**
   * Same lookup as SettingsProvider, but for the FirebaseAuth instance.
   */
  override fun invoke(): FirebaseAuth = m.a.a.a.a.a.a(callbacks).e().c().a(
    FirebaseAuth::class, qualifier, parameters)
}
