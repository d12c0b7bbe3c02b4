// Stand-in for io.realm.Realm (Realm Java 10): one ref-counted instance per thread over the in-memory RealmStore of its configuration.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;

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
        version++;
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

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null, null);
    }

    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransactionAsync(transaction, onSuccess, null);
    }

    /** Runs the transaction at once on this thread, then calls back. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess, Transaction.OnError onError) {
        try (Realm realm = getInstance(store.configuration)) {
            realm.executeTransaction(transaction);
        } catch (Throwable e) {
            if (onError == null) throw e;
            onError.onError(e);
            return;
        }
        if (onSuccess != null) onSuccess.onSuccess();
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

        interface OnError {
            void onError(Throwable error);
        }
    }

    private static final class Watch {
        final Object target;
        final Object listener;
        private List<?> rows = Collections.emptyList();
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
            rows = target instanceof RealmResults ? ((RealmResults<?>) target).rows() : null;
            snapshot = RealmStore.snapshot(rows != null ? rows : target, 2);
        }

        @SuppressWarnings("unchecked")
        void check(boolean load) {
            if (!loaded()) return;
            List<?> before = rows;
            Object beforeSnapshot = snapshot;
            take();
            if (!load && snapshot.equals(beforeSnapshot)) return;
            if (listener instanceof RealmChangeListener) {
                ((RealmChangeListener<Object>) listener).onChange(target);
            } else {
                ((OrderedRealmCollectionChangeListener<Object>) listener).onChange(target,
                        new ChangeSet(before, (List<?>) beforeSnapshot, rows, (List<?>) snapshot));
            }
        }
    }

    private static final class ChangeSet implements OrderedCollectionChangeSet {
        private final int[] deletions, insertions, changes;

        ChangeSet(List<?> before, List<?> beforeSnapshot, List<?> after, List<?> afterSnapshot) {
            IdentityHashMap<Object, Integer> old = new IdentityHashMap<>(), now = new IdentityHashMap<>();
            if (before == null) before = Collections.emptyList();
            for (int i = 0; i < before.size(); i++) old.put(before.get(i), i);
            for (int i = 0; i < after.size(); i++) now.put(after.get(i), i);
            List<?> b = before;
            deletions = IntStream.range(0, b.size()).filter(i -> !now.containsKey(b.get(i))).toArray();
            insertions = IntStream.range(0, after.size()).filter(i -> !old.containsKey(after.get(i))).toArray();
            changes = IntStream.range(0, after.size()).filter(i -> old.containsKey(after.get(i))
                    && !beforeSnapshot.get(old.get(after.get(i))).equals(afterSnapshot.get(i))).toArray();
        }

        @Override
        public int[] getDeletions() {
            return deletions;
        }

        @Override
        public int[] getInsertions() {
            return insertions;
        }

        @Override
        public int[] getChanges() {
            return changes;
        }
    }
}
