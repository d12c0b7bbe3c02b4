/*
 * Copies LoginActivity's two boolean request flags into and out of the saved-state Bundle under
 * fixed keys. The StateSaver library finds this class by its name.
 */
package com.daltano.watercat.activity

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

open class `LoginActivity$$StateSaver`<T : LoginActivity> : Injector.Object<T>() {

    override fun restore(target: T, state: Bundle?) {
        target.requestDeleteAccount = HELPER.getBoolean(state, "RequestDeleteAccount")
        target.requestSetPassword = HELPER.getBoolean(state, "RequestSetPassword")
    }

    override fun save(target: T, state: Bundle?) {
        HELPER.putBoolean(state, "RequestDeleteAccount", target.requestDeleteAccount)
        HELPER.putBoolean(state, "RequestSetPassword", target.requestSetPassword)
    }

    companion object {
        /**
         * The name must match this class's binary name; the map of custom bundlers is empty.
         */
        private val HELPER = InjectionHelper("com.daltano.watercat.activity.LoginActivity\$\$StateSaver", HashMap<String, Bundler<*>>())
    }
}
