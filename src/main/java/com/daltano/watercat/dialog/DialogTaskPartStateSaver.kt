/*
 * Copies DialogTaskPart's six @State fields into a Bundle and back under fixed keys, through an
 * InjectionHelper. DialogTaskPart triggers save and restore through StateSaver.saveInstanceState
 * and StateSaver.restoreInstanceState.
 */
package com.daltano.watercat.dialog

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

class `DialogTaskPart$$StateSaver`<T : DialogTaskPart> : Injector.Object<T>() {
    override fun save(target: T, state: Bundle) {
        // Each key written here must match the key read in restore; renaming only one side loses
        // that value.
        HELPER.putLong(state, "ByteEnd", target.byteEnd)
        HELPER.putLong(state, "ByteStart", target.byteStart)
        HELPER.putBoolean(state, "EnablePart", target.enablePart)
        HELPER.putInt(state, "EndAt", target.endAt)
        HELPER.putInt(state, "PartNumber", target.partNumber)
        HELPER.putInt(state, "StartFrom", target.startFrom)
    }

    override fun restore(target: T, state: Bundle) {
        target.byteEnd = HELPER.getLong(state, "ByteEnd")
        target.byteStart = HELPER.getLong(state, "ByteStart")
        target.enablePart = HELPER.getBoolean(state, "EnablePart")
        target.endAt = HELPER.getInt(state, "EndAt")
        target.partNumber = HELPER.getInt(state, "PartNumber")
        target.startFrom = HELPER.getInt(state, "StartFrom")
    }

    companion object {
        /**
         * Left empty because every saved field is a primitive that needs no custom Bundler.
         */
        private val BUNDLERS: HashMap<String, Bundler<*>> = HashMap()
        private val HELPER: InjectionHelper = InjectionHelper("com.daltano.watercat.dialog.DialogTaskPart\$\$StateSaver", BUNDLERS)
    }
}
