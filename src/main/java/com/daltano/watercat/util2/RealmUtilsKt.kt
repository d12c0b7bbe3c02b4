package com.daltano.watercat.util2

import com.daltano.watercat.model.Queue
import com.daltano.watercat.model.QueueItem
import com.daltano.watercat.model.DownloadTask
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.RealmResults
import java.util.TreeSet

/**
 * True when at least one row matches; limit(1) caps the query since only presence matters.
 */
inline fun <reified E : RealmObject> RealmQuery<E>.exists(): Boolean {
    limit(1)
    return count() > 0
}

/**
 * The opposite of exists(); this query is also narrowed with limit(1).
 */
inline fun <reified E : RealmObject> RealmQuery<E>.noData(): Boolean {
    limit(1)
    return count() < 1
}

@JvmName("existsIn") inline fun <reified E : RealmObject> exists(query: RealmQuery<E>) = query.exists()

@JvmName("noDataIn") inline fun <reified E : RealmObject> noData(query: RealmQuery<E>) = query.noData()

/** @return true if [Realm] instance is not null and not closed. */
inline fun Realm?.isRealmValid() = this != null && !isClosed

/**
 * Calls [commitTransactionIfActive] first, then [beginTransactionIfNone].
 */
fun Realm?.commitAndBeginTransaction() {
    // Commit first: beginTransactionIfNone only acts when no transaction is open, so swapping these
    // would skip it while one is active.
    commitTransactionIfActive()
    beginTransactionIfNone()
}

/** Calls [Realm.cancelTransaction] if the [Realm] instance is active. */
fun Realm?.cancelTransactionIfActive() {
    // Does nothing for null, closed or transaction-free instances, so cleanup paths can call it
    // without checks.
    if (this != null && !isClosed && isInTransaction) {
        cancelTransaction()
    }
}

/** Calls [Realm.commitTransaction] if the [Realm] instance is active. */
fun Realm?.commitTransactionIfActive() {
    // Same guards as cancelTransactionIfActive, but keeps the changes.
    if (this != null && !isClosed && isInTransaction) {
        commitTransaction()
    }
}

/** Calls [Realm.beginTransaction] if the [Realm] instance is open and not in a transaction. */
fun Realm?.beginTransactionIfNone() {
    if (this != null && !isClosed && !isInTransaction) {
        beginTransaction()
    }
}

fun getLabels(realm: Realm): Set<String> {
    // TreeSet keeps the labels sorted and drops duplicates across the three models.
    val labels = TreeSet<String>()
    realm.where(DownloadTask::class.java).isNotNull("label").isNotEmpty("label")
        .distinct("label")
        .findAll()
        .forEach { labels += it.label!! }

    realm.where(Queue::class.java).isNotNull("label").isNotEmpty("label")
        .distinct("label")
        .findAll()
        .forEach { labels += it.description!! }

    realm.where(QueueItem::class.java).isNotNull("label").isNotEmpty("label")
        .distinct("label")
        .findAll()
        .forEach { labels += it.name!! }
    return labels
}

fun <T : RealmObject> RealmResults<T>?.addChangeListenerIfLoaded(listener: OrderedRealmCollectionChangeListener<RealmResults<T>>) {
    // Null or unloaded results get no listener, and the caller is not told.
    if (this != null && isLoaded) {
        addChangeListener(listener)
    }
}

fun <T : RealmObject> RealmResults<T>?.addChangeListenerIfLoaded(listener: RealmChangeListener<RealmResults<T>>) {
    if (this != null && isLoaded) {
        addChangeListener(listener)
    }
}

fun <T : RealmObject> T?.addChangeListenerIfValid(listener: RealmChangeListener<T>) {
    // Null, deleted or unloaded objects are skipped silently.
    if (this != null && isValid && isLoaded) {
        addChangeListener(listener)
    }
}
