// Stand-in for firebase-auth's AuthCredential: a credential of one sign-in provider.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
