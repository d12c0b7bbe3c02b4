// Stand-in for firebase-firestore's DocumentReference: reads and writes one document of the in-memory store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), firestore.documents.get(path)));
    }

    public Task<Void> set(Map<String, Object> data) {
        // Values are kept as given, so an Integer is not read back as Long.
        firestore.write(path, new LinkedHashMap<>(data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        Map<String, Object> old = firestore.documents.get(path);
        if (old == null)
            return Tasks.forException(new FirebaseFirestoreException("No document to update: " + path));
        Map<String, Object> merged = new LinkedHashMap<>(old);
        // Dotted keys stay literal, not nested paths.
        merged.putAll(data);
        firestore.write(path, merged);
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        firestore.write(path, null);
        return Tasks.forResult(null);
    }
}
