/*
 * Handles a Realm object's first change: if loaded and valid, refreshes the owner's state views
 * and subscribes for later changes; otherwise finishes the activity.
 */
package com.daltano.watercat.fragment

import android.app.Activity
import com.daltano.watercat.model.Queue
import io.realm.RealmChangeListener
import io.realm.RealmObject

class ActivityRealmListener(private val activity: Activity?, private val owner: TaskDetailFragment) : RealmChangeListener<RealmObject> {
    override fun onChange(t: RealmObject) {
        if (t.isLoaded && t.isValid) {
            // Removed first so this one-shot handler never runs again.
            t.removeChangeListener(this)
            owner.updateStateViews()
            owner.taskGroupListener = RealmChangeListener {
                owner.updateStateViews()
            }
            (t as Queue).addChangeListener(owner.taskGroupListener!!)
        } else activity?.finish()
    }
}
