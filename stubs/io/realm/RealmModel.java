// Stand-in for io.realm.RealmModel (Realm Java): the type of every model class.
package io.realm;

public interface RealmModel {
}
