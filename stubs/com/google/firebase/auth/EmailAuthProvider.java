// Stand-in for firebase-auth's EmailAuthProvider: makes e-mail/password credentials.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        // Empty e-mail or password is accepted here, unlike firebase-auth, which throws.
        return new EmailAuthCredential(email, password);
    }
}
