// Stand-in for firebase-auth's FirebaseUser: one in-memory account (uid, e-mail, password, verification).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser implements UserInfo {
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private String password;
    boolean verified;
    boolean verificationSent;
    private boolean verifiedSeen;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Always null here; no profile name is ever kept.
     */
    public String getDisplayName() {
        return null;
    }

    @Override
    public String getProviderId() {
        return "firebase";
    }

    public boolean isEmailVerified() {
        return verifiedSeen;
    }

    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> providers = new ArrayList<>();
        providers.add(this);
        if (password != null) providers.add(new ProviderInfo(EmailAuthProvider.PROVIDER_ID));
        return providers;
    }

    public Task<Void> reload() {
        if (auth.accounts.get(email) != this)
            return Tasks.forException(new FirebaseAuthException("There is no user record corresponding to this identifier. The user may have been deleted."));
        refresh();
        return Tasks.forResult(null);
    }

    /**
     * Never asks for a recent sign-in here, unlike Firebase.
     */
    public Task<Void> delete() {
        auth.accounts.remove(email);
        if (auth.getCurrentUser() == this) auth.setCurrentUser(null);
        return Tasks.forResult(null);
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        Exception failure = checkCredential(credential);
        return failure == null ? Tasks.forResult(null) : Tasks.forException(failure);
    }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (!(credential instanceof EmailAuthCredential))
            return Tasks.forException(new FirebaseAuthException("The supplied auth credential is malformed or has expired."));
        if (password != null)
            return Tasks.forException(new FirebaseAuthException("User has already been linked to the given provider."));
        password = ((EmailAuthCredential) credential).password;
        return Tasks.forResult(() -> this);
    }

    /**
     * Accepts any password here, with no six-character minimum and no recent sign-in check.
     */
    public Task<Void> updatePassword(String password) {
        this.password = password;
        return Tasks.forResult(null);
    }

    /**
     * Sends no e-mail here; it only lets openVerificationLinkForTest mark the address verified.
     */
    public Task<Void> sendEmailVerification() {
        verificationSent = true;
        return Tasks.forResult(null);
    }

    boolean hasPassword(String password) {
        return this.password != null && this.password.equals(password);
    }

    void refresh() {
        verifiedSeen = verified;
    }

    private Exception checkCredential(AuthCredential credential) {
        if (credential instanceof EmailAuthCredential && email.equals(((EmailAuthCredential) credential).email)
                && hasPassword(((EmailAuthCredential) credential).password))
            return null;
        return new FirebaseAuthException("The password is invalid or the user does not have a password.");
    }

    private static final class ProviderInfo implements UserInfo {
        private final String providerId;

        ProviderInfo(String providerId) {
            this.providerId = providerId;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }
    }
}
