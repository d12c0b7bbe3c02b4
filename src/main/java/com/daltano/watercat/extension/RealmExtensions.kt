/*
 * Removes Realm change listeners for a single object or for query results, with either listener
 * type. A null receiver, a deleted object or a closed realm is skipped, because isValid is false
 * for those.
 */
package com.daltano.watercat.extension

import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmResults

/** Removes the listener only from an object that is still there and valid. */
fun <T : RealmObject> T?.removeChangeListenerSafely(listener: RealmChangeListener<T>) {
    if (this != null && isValid) removeChangeListener(listener)
}

fun <T : RealmObject> RealmResults<T>?.removeChangeListenerSafely(listener: RealmChangeListener<RealmResults<T>>) {
    if (this != null && isValid) removeChangeListener(listener)
}

fun <T : RealmObject> RealmResults<T>?.removeChangeListenerSafely(listener: OrderedRealmCollectionChangeListener<RealmResults<T>>) {
    if (this != null && isValid) removeChangeListener(listener)
}
