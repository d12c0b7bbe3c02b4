/*
 * Copies privateBoxLoginCached into and out of a Bundle under the key "PrivateBoxLoginCached", so
 * the flag survives recreation when MainActivity calls StateSaver.
 */
package com.daltano.watercat.activity

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

open class `MainActivity$$StateSaver`<T : MainActivity> : Injector.Object<T>() {

    override fun restore(target: T, state: Bundle?) {
        target.privateBoxLoginCached = HELPER.getBoolean(state, "PrivateBoxLoginCached")
    }

    override fun save(target: T, state: Bundle?) {
        HELPER.putBoolean(state, "PrivateBoxLoginCached", target.privateBoxLoginCached)
    }

    companion object {

        private val BUNDLERS = HashMap<String, Bundler<*>>()
        /**
         * The bundler map stays empty because only a plain Boolean is stored.
         */
        private val HELPER = InjectionHelper("com.daltano.watercat.activity.MainActivity\$\$StateSaver", BUNDLERS)
    }
}
