/*
 * Stand-in for Firebase Auth, which no registry here serves. It is a sign-in service, so no
 * Apple account stands behind it: only what SignInWithApple calls, and by default a sign-in fails.
 */
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private Task<AuthResult> pendingAuthResult;
    private AuthCredential providerCredential;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * The result of a sign-in that was still running when the activity was recreated; null when
     * none is. It is handed out once.
     */
    public Task<AuthResult> getPendingAuthResult() {
        Task<AuthResult> result = pendingAuthResult;
        pendingAuthResult = null;
        return result;
    }

    /**
     * Succeeds with the credential that a test or the start example handed in, once; else fails
     * as a sign-in without an account does.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        AuthCredential credential = providerCredential;
        providerCredential = null;
        if (credential == null) {
            return Tasks.forException(new FirebaseAuthException("ERROR_USER_NOT_FOUND",
                    "No " + provider.getProviderId() + " account stands behind this stand-in"));
        }
        return Tasks.forResult(() -> credential);
    }

    /** Only a test's or the start example's own call: what the provider's next sign-in returns. */
    public void setProviderCredential(AuthCredential credential) {
        providerCredential = credential;
    }

    /** Only a test's or the start example's own call: a sign-in left running by an earlier activity. */
    public void setPendingAuthResult(Task<AuthResult> result) {
        pendingAuthResult = result;
    }
}
