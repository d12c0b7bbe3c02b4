/*
 * Copies every @State field of DialogEditTask to and from a Bundle under fixed capitalized keys
 * through the android-state InjectionHelper. save runs when DialogEditTask.onSaveInstanceState
 * calls StateSaver.saveInstanceState, and restore runs when onCreateDialog calls
 * StateSaver.restoreInstanceState. Each key must match between the two methods for a field to
 * survive recreation.
 */
package com.daltano.watercat.dialog

import android.os.Bundle

import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector

import java.util.HashMap

/**
 * The type parameter lets the same injector serve DialogEditTask and its subclasses.
 */
class `DialogEditTask$$StateSaver`<T : DialogEditTask> : Injector.Object<T>() {

  override fun restore(target: T, state: Bundle) {
    // Each key read here is one that save writes, so every field returns to the value it had when
    // the state was saved.
    target.enablePart = HELPER.getBoolean(state, "EnablePart")
    target.endAt = HELPER.getInt(state, "EndAt")
    target.extension = HELPER.getString(state, "Extension")
    target.fileSize = HELPER.getLong(state, "FileSize")
    target.label = HELPER.getString(state, "Label")
    target.labels = HELPER.getStringArrayList(state, "Labels")
    target.name = HELPER.getString(state, "Name")
    target.originalName = HELPER.getString(state, "OriginalName")
    target.partNumber = HELPER.getInt(state, "PartNumber")
    target.saveAddress = HELPER.getString(state, "SaveAddress")
    target.splitable = HELPER.getBoolean(state, "Splitable")
    target.startFrom = HELPER.getInt(state, "StartFrom")
    target.stateEnd = HELPER.getBoolean(state, "StateEnd")
    target.taskId = HELPER.getInt(state, "TaskId")
    target.url = HELPER.getString(state, "Url")
  }

  override fun save(target: T, state: Bundle) {
    // files is not written here; DialogEditTask saves it itself under "filesTask".
    HELPER.putBoolean(state, "EnablePart", target.enablePart)
    HELPER.putInt(state, "EndAt", target.endAt)
    HELPER.putString(state, "Extension", target.extension)
    HELPER.putLong(state, "FileSize", target.fileSize)
    HELPER.putString(state, "Label", target.label)
    HELPER.putStringArrayList(state, "Labels", target.labels)
    HELPER.putString(state, "Name", target.name)
    HELPER.putString(state, "OriginalName", target.originalName)
    HELPER.putInt(state, "PartNumber", target.partNumber)
    HELPER.putString(state, "SaveAddress", target.saveAddress)
    HELPER.putBoolean(state, "Splitable", target.splitable)
    HELPER.putInt(state, "StartFrom", target.startFrom)
    HELPER.putBoolean(state, "StateEnd", target.stateEnd)
    HELPER.putInt(state, "TaskId", target.taskId)
    HELPER.putString(state, "Url", target.url)
  }

  companion object {
    /**
     * Empty, so every field goes through the helper's built-in typed getters and setters.
     */
    private val BUNDLERS = HashMap<String, Bundler<*>>()

    /**
     * The helper is built with this class's full name and the empty bundler map.
     */
    private val HELPER = InjectionHelper("com.daltano.watercat.dialog.DialogEditTask${'$'}${'$'}StateSaver",
            BUNDLERS)
  }
}
