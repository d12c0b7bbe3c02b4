// Stand-in for firebase-firestore's Query: equality filters over one collection, one-time reads and snapshot listeners.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    private final String collectionPath;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(filters);
        more.put(field, value);
        return new Query(firestore, collectionPath, more);
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(snapshot(new LinkedHashMap<>(), matching()));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(listener);
        firestore.registrations.add(registration);
        registration.refresh();
        return registration;
    }

    private Map<String, Map<String, Object>> matching() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        String prefix = collectionPath + "/";
        // Results follow the order documents were first written, not document-ID order as in
        // Firestore; a rewrite keeps a document's place.
        for (Map.Entry<String, Map<String, Object>> document : firestore.documents.entrySet()) {
            String path = document.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0 && matches(document.getValue()))
                result.put(path.substring(prefix.length()), document.getValue());
        }
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (Map.Entry<String, Object> filter : filters.entrySet()) {
            Object value = data.get(filter.getKey());
            boolean same = value instanceof Number && filter.getValue() instanceof Number
                    ? ((Number) value).doubleValue() == ((Number) filter.getValue()).doubleValue()
                    : data.containsKey(filter.getKey()) && Objects.equals(value, filter.getValue());
            if (!same) return false;
        }
        return true;
    }

    private static QuerySnapshot snapshot(Map<String, Map<String, Object>> before, Map<String, Map<String, Object>> now) {
        List<DocumentSnapshot> documents = new ArrayList<>();
        List<DocumentChange> changes = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> old : before.entrySet())
            if (!now.containsKey(old.getKey()))
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new DocumentSnapshot(old.getKey(), old.getValue())));
        for (Map.Entry<String, Map<String, Object>> current : now.entrySet()) {
            DocumentSnapshot document = new DocumentSnapshot(current.getKey(), current.getValue());
            documents.add(document);
            if (!before.containsKey(current.getKey()))
                changes.add(new DocumentChange(DocumentChange.Type.ADDED, document));
            else if (!before.get(current.getKey()).equals(current.getValue()))
                changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, document));
        }
        return new QuerySnapshot(documents, changes, new SnapshotMetadata(false));
    }

    final class Registration implements ListenerRegistration {
        private final EventListener<QuerySnapshot> listener;
        private Map<String, Map<String, Object>> seen;

        Registration(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        void refresh() {
            Map<String, Map<String, Object>> now = matching();
            if (now.equals(seen)) return;
            QuerySnapshot snapshot = snapshot(seen == null ? new LinkedHashMap<>() : seen, now);
            seen = now;
            FirebaseFirestore.post(() -> {
                // The error argument is always null here; Firestore can pass one, such as a
                // permission failure.
                if (firestore.registrations.contains(this)) listener.onEvent(snapshot, null);
            });
        }

        @Override
        public void remove() {
            firestore.registrations.remove(this);
        }
    }
}
