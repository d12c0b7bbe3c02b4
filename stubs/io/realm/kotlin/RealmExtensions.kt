// Stand-in for Realm Java's Kotlin extensions (io.realm.kotlin): Realm.where<T>() and RealmQuery.oneOf.
package io.realm.kotlin

import io.realm.Realm
import io.realm.RealmModel
import io.realm.RealmQuery

inline fun <reified T : RealmModel> Realm.where(): RealmQuery<T> = this.where(T::class.java)

fun <T> RealmQuery<T>.oneOf(propertyName: String, value: Array<out Any?>): RealmQuery<T> = `in`(propertyName, value)
