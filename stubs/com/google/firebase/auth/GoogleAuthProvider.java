// Stand-in for firebase-auth's GoogleAuthProvider: Google credentials (never accepted here).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential() {
        };
    }
}
