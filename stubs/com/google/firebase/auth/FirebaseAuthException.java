// Stand-in for firebase-auth's FirebaseAuthException: an auth failure.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}
