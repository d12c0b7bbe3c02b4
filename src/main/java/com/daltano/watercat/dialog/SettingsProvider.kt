/*
 * Resolves AppSettings lazily from the Koin root scope. Each call to the function looks it up
 * again, using the qualifier and parameters captured when this object was built.
 */
package com.daltano.watercat.dialog

import android.content.ComponentCallbacks
import com.daltano.watercat.settings.AppSettings
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

class SettingsProvider(
  private val callbacks: ComponentCallbacks,
  private val qualifier: Qualifier,
  private val parameters: () -> DefinitionParameters
) : () -> AppSettings {
  override fun invoke(): AppSettings = callbacks.getKoin()._scopeRegistry.rootScope.get(
    AppSettings::class, qualifier, parameters)
}
