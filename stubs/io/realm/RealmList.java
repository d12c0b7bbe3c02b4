// Stand-in for io.realm.RealmList (Realm Java): a plain list until a managed object holds it; then adds copy objects into the store.
package io.realm;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Before a managed object holds it this is a plain list; afterwards add and set copy items into
 * the store through link, and every change first calls checkWrite.
 */
public class RealmList<E> extends AbstractList<E> {
    final List<E> items = new CopyOnWriteArrayList<>();
    RealmStore store;
    Class<E> clazz;

    public RealmList() {
    }

    @SafeVarargs
    public RealmList(E... objects) {
        items.addAll(Arrays.asList(objects));
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public void add(int location, E object) {
        items.add(location, managed(object));
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, managed(object));
    }

    @Override
    public E remove(int location) {
        if (store != null) store.checkWrite();
        return items.remove(location);
    }

    @Override
    public boolean remove(Object object) {
        int location = items.indexOf(object);
        if (location < 0) return false;
        remove(location);
        return true;
    }

    public RealmQuery<E> where() {
        if (store == null) throw new IllegalStateException("This method is only available in managed mode.");
        return new RealmQuery<>(store.current(), clazz, () -> items);
    }

    public boolean deleteAllFromRealm() {
        boolean any = !items.isEmpty();
        for (E object : items) ((RealmObject) object).deleteFromRealm();
        return any;
    }

    private E managed(E object) {
        if (store == null) return object;
        store.checkWrite();
        return store.link(object);
    }
}
