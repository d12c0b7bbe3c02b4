// Stand-in for firebase-auth's GoogleAuthProvider and GoogleAuthCredential: Google credentials (never accepted here).
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new GoogleAuthCredential();
    }
}

class GoogleAuthCredential extends AuthCredential {
    @Override
    public String getProvider() {
        return GoogleAuthProvider.PROVIDER_ID;
    }
}
