// Stand-in for firebase-firestore's ListenerRegistration: stops a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
