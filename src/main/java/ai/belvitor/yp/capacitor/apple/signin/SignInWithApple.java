/*
 * Signs the user in with Apple through Firebase Auth's OAuth provider flow and returns the
 * credential's tokens to JavaScript. load must run first, as it builds the provider and gets the
 * FirebaseAuth instance. Authorize saves the call, then attaches to a sign-in already in progress
 * or starts a new one. Because the plugin is both success and failure listener, both paths end in
 * onSuccess or onFailure, which settle the saved call; the result sits under "response".
 */
package ai.belvitor.yp.capacitor.apple.signin;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.OAuthProvider;

import java.lang.reflect.Method;

@NativePlugin
public class SignInWithApple extends Plugin implements OnSuccessListener<AuthResult>, OnFailureListener {

    private static final String APPLE_TAG = "AppleProviderHandler";
    public static final int RC_APPLE_SIGN_IN = 8001;
    private FirebaseAuth firebaseAuth;
    private OAuthProvider.Builder provider;

    @Override
    public void load() {
        // "apple.com" is Firebase's provider id for Apple.
        this.provider = OAuthProvider.newBuilder("apple.com");
        this.firebaseAuth = FirebaseAuth.getInstance();
    }

    @PluginMethod()
    public void Authorize(PluginCall call){
        Log.d(APPLE_TAG, "Apple SignIn started");

        saveCall(call);

        // Non-null when a provider sign-in started earlier is still running; attaching to it
        // avoids starting a second one.
        Task<AuthResult> pendingResultTask = firebaseAuth.getPendingAuthResult();

        if (pendingResultTask != null) {
            pendingResultTask
                    .addOnSuccessListener(this)
                    .addOnFailureListener(this);
        } else {
            firebaseAuth
                    .startActivityForSignInWithProvider(getActivity(), provider.build())
                    .addOnSuccessListener(this)
                    .addOnFailureListener(this);
        }
    }

    @Override
    public void onSuccess(AuthResult authResult) {
        PluginCall call = getSavedCall();
        if (call == null) {
            return;
        }
        JSObject finalResultResponse = new JSObject();
        JSObject resultResponse = new JSObject();

        fillResult(authResult.getCredential(), resultResponse);
        finalResultResponse.put("response", resultResponse);
        // Resolves with {response: {identityToken, authorizationCode, rawNonce}}, or {response:
        // {}} when the result has no credential.
        call.success(finalResultResponse);
    }

    @Override
    public void onFailure(@NonNull Exception e) {
        PluginCall call = getSavedCall();
        Log.w(APPLE_TAG, "appleLogin:failure", e);
        if (call == null) {
            return;
        }
        // Non-auth failures (e.g. network errors) carry no Firebase auth error code
        String errorCode = e instanceof FirebaseAuthException ? ((FirebaseAuthException) e).getErrorCode() : e.getMessage();
        call.error(errorCode, e);
    }

    /**
     * The sign-in result arrives through the Task listeners, not here, so this only logs.
     */
    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(APPLE_TAG, "handleOnActivityResult called.");
    }

    public void fillResult(AuthCredential authCredential, JSObject resultResponse) {
        if (authCredential != null) {
            resultResponse.put("identityToken", getCredentialParts(authCredential, "getIdToken"));
            // authorizationCode is filled from the credential's getAccessToken.
            resultResponse.put("authorizationCode", getCredentialParts(authCredential, "getAccessToken"));
            resultResponse.put("rawNonce", getCredentialParts(authCredential, "getRawNonce"));
        }
    }

    /**
     * Looks up a public no-argument method by name on the credential's runtime class and invokes
     * it. A missing method, an exception or a non-String return gives "", so one absent part does
     * not fail the sign-in.
     */
    private String getCredentialParts(AuthCredential authCredential, String methodName) {
        String credentialResponse = "";
        try {
            Class clazz = authCredential.getClass();
            Method method = clazz.getMethod(methodName);
            credentialResponse = (String) method.invoke(authCredential);
        } catch (Exception e) {
            Log.d(APPLE_TAG, String.format("Fail to get %s from credentials.", methodName));
        }
        return credentialResponse;
    }
}
