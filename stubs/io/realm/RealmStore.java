// Stand-in internals (no Realm API of its own): the in-memory object store shared by all Realm instances of one configuration.
package io.realm;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps each configuration's objects in memory, not in a file as Realm does. Model classes are
 * read by reflection. copy and adopt turn unmanaged objects into managed rows, and backUp, restore
 * and dropBackup give transactions their rollback. copy and delete call checkWrite, whereas
 * Realm's setters throw at once outside a transaction. Here, unmanaged values set on managed rows
 * join the store only when adopt runs.
 */
final class RealmStore {
    static final Map<String, RealmStore> STORES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Model> MODELS = new ConcurrentHashMap<>();

    final RealmConfiguration configuration;
    final Map<Thread, Realm> instances = new ConcurrentHashMap<>();
    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new ConcurrentHashMap<>();
    private Map<Class<?>, List<RealmObject>> savedTables;
    private IdentityHashMap<Object, Object[]> savedValues;

    private RealmStore(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    static RealmStore of(RealmConfiguration configuration) {
        // Stores are keyed by name alone, so a second configuration with the same name silently
        // gets the first one's store and configuration. Realm instead throws when differing
        // configurations open the same file.
        return STORES.computeIfAbsent(configuration.name, name -> new RealmStore(configuration));
    }

    synchronized Realm open() {
        Realm realm = instances.computeIfAbsent(Thread.currentThread(), thread -> new Realm(this));
        realm.refCount++;
        return realm;
    }

    Realm current() {
        Realm realm = instances.get(Thread.currentThread());
        if (realm == null) throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        return realm;
    }

    List<RealmObject> table(Class<?> type) {
        return tables.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
    }

    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    /** The persisted fields of a model class: all but static and @Ignore ones; @RealmField gives the name queries use. */
    static final class Model {
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;
    }

    static Model model(Class<?> type) {
        return MODELS.computeIfAbsent(type, c -> {
            Model model = new Model();
            for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || field.isAnnotationPresent(Ignore.class)) continue;
                    field.setAccessible(true);
                    model.fields.add(field);
                    RealmField name = field.getAnnotation(RealmField.class);
                    model.byName.put(name == null ? field.getName() : name.name().isEmpty() ? name.value() : name.name(), field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) model.primaryKey = field;
                }
            }
            return model;
        });
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static <E> E newInstance(Class<E> type) {
        try {
            Constructor<E> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E> Class<E> elementType(Field field) {
        return (Class<E>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }

    /** Resolves a query field path such as "task.id" or "tasks.id"; an unknown name throws as Realm does. */
    static Field[] path(Class<?> type, String fieldName) {
        String[] names = fieldName.split("\\.", -1);
        Field[] path = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            path[i] = model(type).byName.get(names[i]);
            if (path[i] == null) {
                throw new IllegalArgumentException("Invalid query: field '" + names[i] + "' not found in class '" + type.getSimpleName() + "'.");
            }
            type = path[i].getType() == RealmList.class ? elementType(path[i]) : path[i].getType();
        }
        return path;
    }

    static List<Object> values(Object row, Field[] path) {
        List<Object> values = new ArrayList<>();
        collect(row, path, 0, values);
        return values;
    }

    private static void collect(Object object, Field[] path, int at, List<Object> values) {
        if (at == path.length || object == null) {
            values.add(object);
            return;
        }
        Object value = get(path[at], object);
        if (value instanceof RealmList && at + 1 < path.length) {
            for (Object element : (RealmList<?>) value) collect(element, path, at + 1, values);
        } else {
            collect(value, path, at + 1, values);
        }
    }

    static Object value(Object row, Field[] path) {
        List<Object> values = values(row, path);
        return values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable<Object>) a).compareTo(b);
    }

    /** copyToRealm(OrUpdate)/insert(OrUpdate): stores a copy of an unmanaged object (and what it links) and gives the managed one. */
    @SuppressWarnings("unchecked")
    <E> E copy(E object, boolean update) {
        checkWrite();
        if (update && ((RealmObject) object).store != this && model(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return (E) copy((RealmObject) object, update, new IdentityHashMap<>());
    }

    <E> E link(E object) {
        if (!(object instanceof RealmObject)) return object;
        return copy(object, model(object.getClass()).primaryKey != null);
    }

    @SuppressWarnings("unchecked")
    private RealmObject copy(RealmObject source, boolean update, IdentityHashMap<Object, RealmObject> done) {
        if (source == null || source.store == this) return source;
        if (done.containsKey(source)) return done.get(source);
        Model model = model(source.getClass());
        RealmObject target = null;
        if (model.primaryKey != null) {
            Object key = get(model.primaryKey, source);
            for (RealmObject row : table(source.getClass())) {
                if (Objects.equals(get(model.primaryKey, row), key)) {
                    target = row;
                    break;
                }
            }
            if (target != null && !update) throw new IllegalArgumentException("Primary key value already exists: " + key);
        }
        boolean created = target == null;
        if (created) target = newInstance(source.getClass());
        done.put(source, target);
        for (Field field : model.fields) {
            Object value = get(field, source);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value, update, done);
            } else if (value instanceof RealmList) {
                Object current = get(field, target);
                RealmList<Object> list = current instanceof RealmList && ((RealmList<?>) current).store == this ? (RealmList<Object>) current : new RealmList<>();
                List<Object> items = new ArrayList<>();
                for (Object element : (RealmList<?>) value) items.add(element instanceof RealmObject ? copy((RealmObject) element, update, done) : element);
                list.items.clear();
                list.items.addAll(items);
                list.store = this;
                list.clazz = elementType(field);
                value = list;
            }
            set(field, target, value);
        }
        if (created) {
            target.store = this;
            table(source.getClass()).add(target);
        }
        return target;
    }

    /** Unmanaged objects and lists set on managed objects join the store, as Realm's setters do; run before queries in a transaction and at commit. */
    @SuppressWarnings("unchecked")
    void adopt() {
        IdentityHashMap<Object, RealmObject> done = new IdentityHashMap<>();
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject row : table) {
                for (Field field : model(row.getClass()).fields) {
                    Object value = get(field, row);
                    if (value instanceof RealmObject && ((RealmObject) value).store != this) {
                        set(field, row, copy((RealmObject) value, model(value.getClass()).primaryKey != null, done));
                    } else if (value instanceof RealmList) {
                        RealmList<Object> list = (RealmList<Object>) value;
                        list.store = this;
                        list.clazz = elementType(field);
                        for (int i = 0; i < list.items.size(); i++) {
                            Object element = list.items.get(i);
                            if (element instanceof RealmObject && ((RealmObject) element).store != this) {
                                list.items.set(i, copy((RealmObject) element, model(element.getClass()).primaryKey != null, done));
                            }
                        }
                    }
                }
            }
        }
    }

    /** deleteFromRealm: the row leaves its table and every link or list that held it, as in Realm. */
    void delete(RealmObject object) {
        checkWrite();
        if (object.deleted) throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        table(object.getClass()).removeIf(row -> row == object);
        object.deleted = true;
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject row : table) {
                for (Field field : model(row.getClass()).fields) {
                    Object value = get(field, row);
                    if (value == object) set(field, row, null);
                    else if (value instanceof RealmList) ((RealmList<?>) value).items.removeIf(element -> element == object);
                }
            }
        }
    }

    /** beginTransaction keeps the rows and their values, so that cancelTransaction can put them back. */
    void backUp() {
        savedTables = new HashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject row : table.getValue()) {
                List<Field> fields = model(row.getClass()).fields;
                Object[] values = new Object[fields.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = get(fields.get(i), row);
                    if (values[i] instanceof RealmList) savedValues.put(values[i], ((RealmList<?>) values[i]).items.toArray());
                }
                savedValues.put(row, values);
            }
        }
    }

    void dropBackup() {
        savedTables = null;
        savedValues = null;
    }

    @SuppressWarnings("unchecked")
    void restore() {
        for (List<RealmObject> table : tables.values()) {
            for (RealmObject row : table) {
                if (!savedValues.containsKey(row)) row.deleted = true;
            }
        }
        tables.keySet().retainAll(savedTables.keySet());
        for (Map.Entry<Class<?>, List<RealmObject>> table : savedTables.entrySet()) {
            tables.put(table.getKey(), new CopyOnWriteArrayList<>(table.getValue()));
            for (RealmObject row : table.getValue()) {
                List<Field> fields = model(row.getClass()).fields;
                Object[] values = savedValues.get(row);
                for (int i = 0; i < values.length; i++) {
                    set(fields.get(i), row, values[i]);
                    if (values[i] instanceof RealmList) {
                        RealmList<Object> list = (RealmList<Object>) values[i];
                        list.items.clear();
                        list.items.addAll(Arrays.asList(savedValues.get(list)));
                    }
                }
                row.deleted = false;
            }
        }
        dropBackup();
    }

    /** What a listener compares between commits: the rows, their values and those of objects linked up to depth levels away. */
    static Object snapshot(Object value, int depth) {
        if (value instanceof List) {
            List<Object> items = new ArrayList<>();
            for (Object element : (List<?>) value) items.add(snapshot(element, depth));
            return items;
        }
        if (!(value instanceof RealmObject)) return value;
        RealmObject object = (RealmObject) value;
        List<Object> values = new ArrayList<>(Arrays.asList(object, object.deleted));
        if (depth > 0 && !object.deleted) {
            for (Field field : model(object.getClass()).fields) values.add(snapshot(get(field, object), depth - 1));
        }
        return values;
    }
}
