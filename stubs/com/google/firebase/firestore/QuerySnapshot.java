// Stand-in for firebase-firestore's QuerySnapshot: the documents a query matched and the changes since the last snapshot.
package com.google.firebase.firestore;

import java.util.List;

/**
 * Returns exactly the lists and metadata it was built with; isEmpty reads only the document list.
 */
public class QuerySnapshot {
    private final List<DocumentSnapshot> documents;
    private final List<DocumentChange> documentChanges;
    private final SnapshotMetadata metadata;

    QuerySnapshot(List<DocumentSnapshot> documents, List<DocumentChange> documentChanges, SnapshotMetadata metadata) {
        this.documents = documents;
        this.documentChanges = documentChanges;
        this.metadata = metadata;
    }

    public List<DocumentSnapshot> getDocuments() {
        return documents;
    }

    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }
}
