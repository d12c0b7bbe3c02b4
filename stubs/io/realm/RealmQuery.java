// Stand-in for io.realm.RealmQuery (Realm Java): conditions, groups, sorts and limits evaluated over a RealmStore table or a RealmList.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Conditions are kept as a flat list of predicates and group, or and not markers, which matches
 * walks by recursive descent with a shared cursor; sorts, distinct and limits then apply in the
 * order they were added, over rows re-read from the source on each evaluate.
 */
public class RealmQuery<E> {
    private static final Object BEGIN = "(", END = ")", OR = "or", NOT = "not";

    private final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<?>> source;
    private final List<Object> conditions = new ArrayList<>();
    private final List<UnaryOperator<List<E>>> descriptors = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz, Supplier<List<?>> source) {
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
    }

    /** A row matches when any value reached through the field path (lists fan out) passes the test. */
    private RealmQuery<E> add(String fieldName, Predicate<Object> test) {
        Field[] path = RealmStore.path(clazz, fieldName);
        conditions.add((Predicate<Object>) row -> RealmStore.values(row, path).stream().anyMatch(test));
        return this;
    }

    private RealmQuery<E> add(Object marker) {
        conditions.add(marker);
        return this;
    }

    private static String fold(Object value, Case casing) {
        return value == null || casing == Case.SENSITIVE ? (String) value : ((String) value).toLowerCase(Locale.ROOT);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(fieldName, v -> RealmStore.compare(v, value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(fieldName, v -> RealmStore.compare(v, value) == 0);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> RealmStore.compare(v, value) == 0);
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(fieldName, v -> RealmStore.compare(v, value) != 0);
    }

    public RealmQuery<E> in(String fieldName, Object[] values) {
        return add(fieldName, v -> Arrays.stream(values).anyMatch(x -> RealmStore.compare(v, x) == 0));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return add(fieldName, Objects::isNull);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, Objects::nonNull);
    }

    private static boolean empty(Object value) {
        return "".equals(value) || value instanceof List && ((List<?>) value).isEmpty();
    }

    public RealmQuery<E> isEmpty(String fieldName) {
        return add(fieldName, RealmQuery::empty);
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> !empty(v));
    }

    public RealmQuery<E> contains(String fieldName, String value, Case casing) {
        return add(fieldName, v -> v != null && fold(v, casing).contains(fold(value, casing)));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return add(fieldName, v -> v != null && ((String) v).startsWith(value));
    }

    public RealmQuery<E> beginGroup() {
        return add(BEGIN);
    }

    public RealmQuery<E> endGroup() {
        return add(END);
    }

    public RealmQuery<E> or() {
        return add(OR);
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> not() {
        return add(NOT);
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field[] path = RealmStore.path(clazz, fieldName);
        Comparator<E> order = (a, b) -> RealmStore.compare(RealmStore.value(a, path), RealmStore.value(b, path));
        descriptors.add(rows -> {
            rows.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
            return rows;
        });
        return this;
    }

    public RealmQuery<E> distinct(String fieldName) {
        Field[] path = RealmStore.path(clazz, fieldName);
        descriptors.add(rows -> {
            Set<Object> values = new HashSet<>();
            Set<Object> objects = Collections.newSetFromMap(new IdentityHashMap<>());
            rows.removeIf(row -> {
                Object value = RealmStore.value(row, path);
                return !(value instanceof RealmObject ? objects.add(value) : values.add(value));
            });
            return rows;
        });
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        descriptors.add(rows -> rows.size() > limit ? new ArrayList<>(rows.subList(0, (int) limit)) : rows);
        return this;
    }

    /** Conditions are ANDed; or() binds looser than that and not() applies to the next condition or group. */
    private boolean matches(Object row) {
        return conditions.isEmpty() || any(row, new int[]{0});
    }

    private boolean any(Object row, int[] at) {
        boolean result = all(row, at);
        while (at[0] < conditions.size() && conditions.get(at[0]) == OR) {
            at[0]++;
            result |= all(row, at);
        }
        return result;
    }

    private boolean all(Object row, int[] at) {
        boolean result = one(row, at);
        while (at[0] < conditions.size() && conditions.get(at[0]) != OR && conditions.get(at[0]) != END) {
            result &= one(row, at);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private boolean one(Object row, int[] at) {
        Object condition = conditions.get(at[0]++);
        if (condition == NOT) return !one(row, at);
        if (condition == BEGIN) {
            boolean result = any(row, at);
            at[0]++;
            return result;
        }
        return ((Predicate<Object>) condition).test(row);
    }

    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        if (realm.isInTransaction()) realm.store.adopt();
        List<E> rows = new ArrayList<>();
        for (Object row : source.get()) {
            if (matches(row)) rows.add((E) row);
        }
        for (UnaryOperator<List<E>> descriptor : descriptors) rows = descriptor.apply(rows);
        return Collections.unmodifiableList(rows);
    }

    public long count() {
        return evaluate().size();
    }

    public Number max(String fieldName) {
        Field[] path = RealmStore.path(clazz, fieldName);
        Number max = null;
        for (E row : evaluate()) {
            for (Object value : RealmStore.values(row, path)) {
                if (value != null && (max == null || RealmStore.compare(value, max) > 0)) max = (Number) value;
            }
        }
        if (max == null) return null;
        Class<?> type = path[path.length - 1].getType();
        if (type == float.class || type == double.class || type == Float.class || type == Double.class) return max.doubleValue();
        return max.longValue();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this);
    }

    public RealmResults<E> findAllAsync() {
        RealmResults<E> results = findAll();
        realm.loadLater(results);
        return results;
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Gives the row found, or an invalid empty object when there is none; listeners added now are called once it loads. */
    public E findFirstAsync() {
        // A row that is found is valid and already loaded on return, whereas Realm's async object
        // reads as unloaded and invalid until the query completes.
        E first = findFirst();
        if (first == null) {
            first = RealmStore.newInstance(clazz);
            ((RealmObject) first).store = realm.store;
            ((RealmObject) first).deleted = true;
        }
        realm.loadLater(first);
        return first;
    }
}
