package com.daltano.watercat.download

import com.daltano.watercat.settings.AppSettings
import m.a.b.a
import m.a.b.c

internal class SettingsLazy
(private val component: c, private val qualifier: m.a.b.j.a, private val parameters: () -> Any?) : () -> AppSettings {

    override fun invoke(): AppSettings {
        // Each call resolves AppSettings again with the stored qualifier and parameters; nothing
        // is cached here.
        val koin: a = component.a()
        return koin.e().c().a(AppSettings::class, qualifier, parameters)
    }
}
