// Stand-in for io.realm.OrderedCollectionChangeSet (Realm Java): the change set a results listener is given (no listener reads it).
package io.realm;

public interface OrderedCollectionChangeSet {
}
