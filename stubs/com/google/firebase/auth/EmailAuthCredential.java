// Stand-in for firebase-auth's EmailAuthCredential: an e-mail and password.
package com.google.firebase.auth;

public class EmailAuthCredential extends AuthCredential {
    final String email;
    final String password;

    EmailAuthCredential(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
