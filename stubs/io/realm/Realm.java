// Stand-in for io.realm.Realm (Realm Java 10): one ref-counted instance per thread over the in-memory RealmStore of its configuration.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each thread's instance shares its configuration's in-memory store, whose lock a write holds from
 * beginTransaction until commit or cancel; nothing persists, unlike Realm's on-disk file.
 */
public class Realm implements Closeable {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    final RealmStore store;
    final Thread thread = Thread.currentThread();
    private final Handler handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
    private final List<Watch> watches = new CopyOnWriteArrayList<>();
    volatile long version;
    int refCount;
    private volatile boolean closed;
    private boolean inTransaction;
    private boolean deliveryPending;

    Realm(RealmStore store) {
        this.store = store;
    }

    /** A new application starts with empty stores. */
    public static synchronized void init(Context context) {
        if (context.getApplicationContext() != applicationContext) {
            applicationContext = context.getApplicationContext();
            RealmStore.STORES.clear();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        // Throws until setDefaultConfiguration is called, even after init, whereas Realm.init
        // installs a default configuration.
        if (defaultConfiguration == null) throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        return RealmStore.of(configuration).open();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz, () -> store.table(clazz));
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    public void beginTransaction() {
        if (inTransaction) throw new IllegalStateException("The Realm is already in a write transaction.");
        store.writeLock.lock();
        inTransaction = true;
        store.backUp();
    }

    public void commitTransaction() {
        if (!inTransaction) throw new IllegalStateException("Changes cannot be committed: the Realm is not in a write transaction.");
        store.adopt();
        store.dropBackup();
        endTransaction();
        for (Realm realm : store.instances.values()) realm.changed();
    }

    public void cancelTransaction() {
        if (!inTransaction) throw new IllegalStateException("The Realm is not in a write transaction.");
        store.restore();
        endTransaction();
    }

    private void endTransaction() {
        inTransaction = false;
        store.writeLock.unlock();
        version++;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable e) {
            if (inTransaction) cancelTransaction();
            throw e;
        }
    }

    /** Runs the transaction at once on this thread, then calls back. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        // Realm runs the transaction on a background thread; here it finishes before this returns,
        // and any exception reaches the caller and skips onSuccess.
        try (Realm realm = getInstance(store.configuration)) {
            realm.executeTransaction(transaction);
        }
        onSuccess.onSuccess();
    }

    public void insert(RealmModel object) {
        store.copy(object, false);
    }

    public void insert(Collection<? extends RealmModel> objects) {
        for (RealmModel object : objects) store.copy(object, false);
    }

    public void insertOrUpdate(RealmModel object) {
        store.copy(object, true);
    }

    public <E extends RealmModel> E copyToRealm(E object) {
        return store.copy(object, false);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object) {
        return store.copy(object, true);
    }

    public <E extends RealmModel> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> managed = new ArrayList<>();
        for (E object : objects) managed.add(store.copy(object, true));
        return managed;
    }

    @Override
    public void close() {
        synchronized (store) {
            if (closed || --refCount > 0) return;
            if (inTransaction) cancelTransaction();
            closed = true;
            watches.clear();
            store.instances.remove(thread, this);
        }
    }

    void watch(Object target, Object listener) {
        watches.add(new Watch(target, listener));
    }

    void unwatch(Object target, Object listener) {
        watches.removeIf(w -> w.target == target && (listener == null || w.listener == listener));
    }

    /** After a commit: listeners run on this Realm's looper, or at once when its thread has none. */
    private void changed() {
        // Realm refuses listeners on a thread without a looper; here they are called on the
        // committing thread instead.
        if (handler == null) {
            deliver();
            return;
        }
        synchronized (this) {
            if (deliveryPending) return;
            deliveryPending = true;
        }
        handler.post(() -> {
            synchronized (this) {
                deliveryPending = false;
            }
            deliver();
        });
    }

    private void deliver() {
        if (closed) return;
        version++;
        for (Watch watch : watches) {
            if (watches.contains(watch)) watch.check(false);
        }
    }

    /** An async query loads on the next turn of this thread's looper, then calls the listeners added meanwhile. */
    void loadLater(Object target) {
        // Without a looper the query counts as loaded at once and no load callback fires, whereas
        // Realm rejects async queries on such threads.
        if (handler == null) return;
        if (target instanceof RealmResults) ((RealmResults<?>) target).loaded = false;
        else ((RealmObject) target).loaded = !((RealmObject) target).deleted;
        handler.post(() -> {
            if (target instanceof RealmResults) ((RealmResults<?>) target).loaded = true;
            else ((RealmObject) target).loaded = true;
            for (Watch watch : watches) {
                if (watch.target == target) watch.check(true);
            }
        });
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    private static final class Watch {
        private static final OrderedCollectionChangeSet CHANGES = new OrderedCollectionChangeSet() {
        };
        final Object target;
        final Object listener;
        private Object snapshot;

        Watch(Object target, Object listener) {
            this.target = target;
            this.listener = listener;
            if (loaded()) take();
        }

        private boolean loaded() {
            return target instanceof RealmResults ? ((RealmResults<?>) target).loaded : ((RealmObject) target).loaded;
        }

        private void take() {
            snapshot = RealmStore.snapshot(target instanceof RealmResults ? ((RealmResults<?>) target).rows() : target, 2);
        }

        @SuppressWarnings("unchecked")
        void check(boolean load) {
            if (!loaded()) return;
            Object beforeSnapshot = snapshot;
            take();
            if (!load && snapshot.equals(beforeSnapshot)) return;
            if (listener instanceof RealmChangeListener) {
                ((RealmChangeListener<Object>) listener).onChange(target);
            } else {
                ((OrderedRealmCollectionChangeListener<Object>) listener).onChange(target, CHANGES);
            }
        }
    }
}
