// Stand-in for firebase-auth's FirebaseAuth: accounts kept in memory, e-mail/password sign-in, auth-state listeners.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Does nothing here; the real call sets the language of Firebase e-mails.
     */
    public void useAppLanguage() {
    }

    /**
     * Unlike Firebase, there is no check of e-mail format or of passwords under six characters,
     * and a taken address fails with a plain FirebaseAuthException, not a collision subclass.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email))
            return Tasks.forException(new FirebaseAuthException("The email address is already in use by another account."));
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString().replace("-", ""), email, password);
        accounts.put(email, user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null)
            return Tasks.forException(new FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted."));
        if (!user.hasPassword(password))
            return Tasks.forException(new FirebaseAuthException("The password is invalid or the user does not have a password."));
        return signIn(user);
    }

    /**
     * Only e-mail credentials sign in here; a Google credential always fails.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential instanceof EmailAuthCredential) {
            EmailAuthCredential emailCredential = (EmailAuthCredential) credential;
            return signInWithEmailAndPassword(emailCredential.email, emailCredential.password);
        }
        return Tasks.forException(new FirebaseAuthException("The supplied auth credential is malformed or has expired."));
    }

    /**
     * Sends no e-mail here; it only checks that the address is known.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email))
            return Tasks.forException(new FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted."));
        return Tasks.forResult(null);
    }

    public void signOut() {
        setCurrentUser(null);
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainHandler.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    /** Only tests call this: the user opens the link of the verification e-mail sent to this address. False when none was sent. */
    public boolean openVerificationLinkForTest(String email) {
        FirebaseUser user = accounts.get(email);
        if (user == null || !user.verificationSent) return false;
        user.verified = true;
        return true;
    }

    Task<AuthResult> signIn(FirebaseUser user) {
        user.refresh();
        setCurrentUser(user);
        return Tasks.forResult(() -> user);
    }

    void setCurrentUser(FirebaseUser user) {
        if (currentUser == user) return;
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners))
            mainHandler.post(() -> listener.onAuthStateChanged(this));
    }
}
