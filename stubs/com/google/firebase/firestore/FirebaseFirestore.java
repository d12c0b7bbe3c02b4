// Stand-in for firebase-firestore's FirebaseFirestore: documents kept in memory by path, snapshot listeners told of each write.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static FirebaseFirestore instance;
    final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    /**
     * Segment counts go unchecked here and in document, where Firestore throws on a wrong count.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, trim(collectionPath));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, trim(documentPath));
    }

    void write(String path, Map<String, Object> data) {
        if (data == null) documents.remove(path);
        else documents.put(path, data);
        // Each write re-runs every listener's query.
        for (Query.Registration registration : new ArrayList<>(registrations)) registration.refresh();
    }

    static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static String trim(String path) {
        return path.replaceAll("^/+|/+$", "");
    }
}
