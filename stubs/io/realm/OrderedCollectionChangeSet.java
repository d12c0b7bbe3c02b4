// Stand-in for io.realm.OrderedCollectionChangeSet (Realm Java): row indices deleted (old list), inserted and changed (new list).
package io.realm;

public interface OrderedCollectionChangeSet {
    int[] getDeletions();

    int[] getInsertions();

    int[] getChanges();
}
