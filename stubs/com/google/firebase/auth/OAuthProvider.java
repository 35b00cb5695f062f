/*
 * Stand-in for Firebase Auth, which no registry here serves. It is a sign-in service, so no
 * Apple account stands behind it: only what SignInWithApple calls, and by default a sign-in fails.
 */
package com.google.firebase.auth;

public class OAuthProvider {

    private final String providerId;

    private OAuthProvider(String providerId) {
        this.providerId = providerId;
    }

    public static Builder newBuilder(String providerId) {
        return new Builder(providerId);
    }

    public String getProviderId() {
        return providerId;
    }

    public static class Builder {

        private final String providerId;

        private Builder(String providerId) {
            this.providerId = providerId;
        }

        public OAuthProvider build() {
            return new OAuthProvider(providerId);
        }
    }
}
