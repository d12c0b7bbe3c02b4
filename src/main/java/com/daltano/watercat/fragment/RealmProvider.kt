/*
 * Function object that returns the default Realm instance on each call.
 */
package com.daltano.watercat.fragment

import io.realm.Realm

internal object RealmProvider : Function0<Realm> {

    override fun invoke(): Realm = Realm.getDefaultInstance()
}
