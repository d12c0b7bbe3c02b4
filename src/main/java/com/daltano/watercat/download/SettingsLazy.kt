/*
 * Fetches AppSettings from the component's Koin container, with the given qualifier and
 * parameters, each time it is invoked, and keeps no instance of its own.
 */
package com.daltano.watercat.download

import com.daltano.watercat.settings.AppSettings
import org.koin.core.KoinComponent
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

internal class SettingsLazy
(private val component: KoinComponent, private val qualifier: Qualifier?, private val parameters: () -> DefinitionParameters) : () -> AppSettings {

    override fun invoke(): AppSettings {
        return component.getKoin().get(AppSettings::class, qualifier, parameters)
    }
}
