// Stand-in for io.realm.RealmObject (Realm Java): base of the model classes; a managed object is the one held by a RealmStore.
package io.realm;

/**
 * isValid and isLoaded only read flags set elsewhere; removing a listener does nothing when this
 * thread has no open instance.
 */
public abstract class RealmObject implements RealmModel {
    RealmStore store;
    volatile boolean deleted;
    volatile boolean loaded = true;

    public final boolean isValid() {
        return !deleted;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public final void deleteFromRealm() {
        if (store == null) throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        store.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (store == null) throw new IllegalArgumentException("Cannot add listener from unmanaged RealmObject (created outside of Realm)");
        store.current().watch(this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        if (store == null) throw new IllegalArgumentException("Cannot remove listener from unmanaged RealmObject (created outside of Realm)");
        Realm realm = store.instances.get(Thread.currentThread());
        if (realm != null) realm.unwatch(this, listener);
    }
}
