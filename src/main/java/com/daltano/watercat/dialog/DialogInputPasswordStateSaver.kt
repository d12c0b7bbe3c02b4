/*
 * Saves and restores DialogInputPassword's wrongPasswordCount in a Bundle under the key
 * "WrongPasswordCount", through the state library's Injector; save and restore must use the same
 * key, or a restored dialog loses its count.
 */
package com.daltano.watercat.dialog

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

open class `DialogInputPassword$$StateSaver`<T : DialogInputPassword> : Injector.Object<T>() {

    override fun restore(target: T, state: Bundle?) {
        target.wrongPasswordCount = HELPER.getInt(state, "WrongPasswordCount")
    }

    override fun save(target: T, state: Bundle?) {
        HELPER.putInt(state, "WrongPasswordCount", target.wrongPasswordCount)
    }

    companion object {
        private val HELPER = InjectionHelper("com.daltano.watercat.dialog.DialogInputPassword\$\$StateSaver", HashMap<String, Bundler<*>>())
    }
}
