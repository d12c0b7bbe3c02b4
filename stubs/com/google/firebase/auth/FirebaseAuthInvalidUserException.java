// Stand-in for firebase-auth's FirebaseAuthInvalidUserException: no account for the e-mail, or a deleted account.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
