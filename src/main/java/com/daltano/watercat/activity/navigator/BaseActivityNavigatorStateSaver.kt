/*
 * Saves the navigator's three status or category filters, its selected drawer, its browsing flag
 * and its three checked labels into the instance-state Bundle, then restores them. The values go
 * through the navigator's getters and setters, and the key strings form the only link between save
 * and restore.
 */
package com.daltano.watercat.activity.navigator

import android.os.Bundle
import com.evernote.android.state.Bundler
import com.evernote.android.state.InjectionHelper
import com.evernote.android.state.Injector
import java.util.HashMap

/**
 * Copies the navigator's @State fields to and from the Bundle; StateSaver finds it by this name.
 */
open class `BaseActivityNavigator$$StateSaver`<T : BaseActivityNavigator> : Injector.Object<T>() {

    /**
     * Each key here must match the one written in save, or that field restores to whatever HELPER
     * returns for a missing key.
     */
    override fun restore(target: T, state: Bundle?) {
        target.setTaskStatusFilter(HELPER.getInt(state, "TaskStatusFilter"))
        target.setQueueStatusFilter(HELPER.getInt(state, "QueueStatusFilter"))
        target.setScheduleCategoryFilter(HELPER.getInt(state, "ScheduleCategoryFilter"))
        target.setSelectedDrawer(HELPER.getInt(state, "SelectedDrawer"))
        target.setBrowsing(HELPER.getBoolean(state, "Browsing"))
        target.setCheckedLabelTask(HELPER.getString(state, "CheckedLabelTask"))
        target.setCheckedLabelQueue(HELPER.getString(state, "CheckedLabelQueue"))
        target.setCheckedLabelSchedule(HELPER.getString(state, "CheckedLabelSchedule"))
    }

    /**
     * Writing into a null Bundle is handed to HELPER as-is.
     */
    override fun save(target: T, state: Bundle?) {
        HELPER.putInt(state, "TaskStatusFilter", target.getTaskStatusFilter())
        HELPER.putInt(state, "QueueStatusFilter", target.getQueueStatusFilter())
        HELPER.putInt(state, "ScheduleCategoryFilter", target.getScheduleCategoryFilter())
        HELPER.putInt(state, "SelectedDrawer", target.getSelectedDrawer())
        HELPER.putBoolean(state, "Browsing", target.isBrowsing())
        HELPER.putString(state, "CheckedLabelTask", target.getCheckedLabelTask())
        HELPER.putString(state, "CheckedLabelQueue", target.getCheckedLabelQueue())
        HELPER.putString(state, "CheckedLabelSchedule", target.getCheckedLabelSchedule())
    }

    companion object {
        /**
         * The helper is named after this class and uses no custom bundlers.
         */
        private val HELPER = InjectionHelper("com.daltano.watercat.activity.navigator.BaseActivityNavigator\$\$StateSaver", HashMap<String, Bundler<*>>())
    }
}
