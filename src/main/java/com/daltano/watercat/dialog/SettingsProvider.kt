package com.daltano.watercat.dialog

import android.content.ComponentCallbacks
import com.daltano.watercat.settings.AppSettings

class SettingsProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: m.a.b.j.a,
  private val parameters: () -> Any?
) : () -> AppSettings {
  /**
   * Looks up AppSettings on every call, passing the qualifier and parameters through unchanged.
   */
  override fun invoke(): AppSettings = m.a.a.a.a.a.a(callbacks).e().c().a(
    AppSettings::class, qualifier, parameters)
}
