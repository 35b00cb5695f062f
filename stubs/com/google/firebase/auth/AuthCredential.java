/*
 * Stand-in for Firebase Auth, which no registry here serves. It is a sign-in service, so no
 * Apple account stands behind it: only what SignInWithApple calls, and by default a sign-in fails.
 */
package com.google.firebase.auth;

public abstract class AuthCredential {
}
