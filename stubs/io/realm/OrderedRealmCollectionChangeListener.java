// Stand-in for io.realm.OrderedRealmCollectionChangeListener (Realm Java): a results listener given the change set.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
