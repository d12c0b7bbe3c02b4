// Stand-in for firebase-firestore's SnapshotMetadata: whether a snapshot came from the local cache (the in-memory store is the server here).
package com.google.firebase.firestore;

public class SnapshotMetadata {
    private final boolean fromCache;

    SnapshotMetadata(boolean fromCache) {
        this.fromCache = fromCache;
    }

    public boolean isFromCache() {
        return fromCache;
    }
}
