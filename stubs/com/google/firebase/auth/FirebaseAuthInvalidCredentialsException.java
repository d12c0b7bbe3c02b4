// Stand-in for firebase-auth's FirebaseAuthInvalidCredentialsException: a wrong password or a credential that cannot be checked.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String errorCode, String detailMessage) {
        super(errorCode, detailMessage);
    }
}
