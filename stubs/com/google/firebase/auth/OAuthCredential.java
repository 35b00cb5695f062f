/*
 * Stand-in for Firebase Auth, which no registry here serves. It is a sign-in service, so no
 * Apple account stands behind it: only what SignInWithApple calls, and by default a sign-in fails.
 */
package com.google.firebase.auth;

/** What an OAuth provider returns; SignInWithApple reads its getters by reflection. */
public class OAuthCredential extends AuthCredential {

    private final String idToken;
    private final String accessToken;
    private final String rawNonce;

    public OAuthCredential(String idToken, String accessToken, String rawNonce) {
        this.idToken = idToken;
        this.accessToken = accessToken;
        this.rawNonce = rawNonce;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRawNonce() {
        return rawNonce;
    }
}
