// Stand-in for io.realm.RealmResults (Realm Java): a live query result, re-evaluated after commits seen by its Realm.
package io.realm;

import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Re-runs its query lazily on read when its Realm's version has moved since the last run, on every
 * read inside a write transaction, and reads as empty while an async load is pending.
 */
public class RealmResults<E> extends AbstractList<E> {
    final Realm realm;
    private final RealmQuery<E> query;
    volatile boolean loaded = true;
    private List<E> rows;
    private long seen;

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    List<E> rows() {
        if (!loaded) return Collections.emptyList();
        if (rows == null || seen != realm.version || realm.isInTransaction()) {
            seen = realm.version;
            rows = query.evaluate();
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return rows().iterator();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    public boolean deleteAllFromRealm() {
        List<E> all = rows();
        for (E object : all) ((RealmObject) object).deleteFromRealm();
        return !all.isEmpty();
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.watch(this, listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        realm.watch(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        realm.unwatch(this, listener);
    }

    public void removeChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        realm.unwatch(this, listener);
    }

    public void removeAllChangeListeners() {
        realm.unwatch(this, null);
    }
}
