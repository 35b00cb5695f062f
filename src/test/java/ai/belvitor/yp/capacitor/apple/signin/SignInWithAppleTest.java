package ai.belvitor.yp.capacitor.apple.signin;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.OAuthCredential;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import ai.belvitor.app.Page;

@RunWith(RobolectricTestRunner.class)
public class SignInWithAppleTest {

    private final Page page = new Page();

    private List<String> authorize() throws Exception {
        return page.call("SignInWithApple", "Authorize", new JSONObject());
    }

    /**
     * Each test makes one call on a fresh Page, so the callback id is always 1 and the call is not
     * kept.
     */
    private static List<String> answer(String result) {
        return Collections.singletonList("window.Capacitor.fromNative({\"save\":false,\"callbackId\":\"1\","
                + "\"pluginId\":\"SignInWithApple\",\"methodName\":\"Authorize\"," + result + "})");
    }

    @Test
    public void aSignInResolvesWithTheCredentialsTokens() throws Exception {
        FirebaseAuth.getInstance().setProviderCredential(new OAuthCredential("id-token", "authorization-code", "nonce"));
        assertEquals(answer("\"success\":true,\"data\":{\"response\":{\"identityToken\":\"id-token\","
                + "\"authorizationCode\":\"authorization-code\",\"rawNonce\":\"nonce\"}}"), authorize());
    }

    @Test
    public void anAuthFailureRejectsWithItsErrorCode() throws Exception {
        assertEquals(answer("\"success\":false,\"error\":{\"message\":\"ERROR_USER_NOT_FOUND\"}"), authorize());
    }

    @Test
    public void anotherFailureOfThePendingSignInRejectsWithItsMessage() throws Exception {
        // A pending result takes precedence over a new sign-in, which would otherwise fail here
        // with ERROR_USER_NOT_FOUND.
        FirebaseAuth.getInstance().setPendingAuthResult(Tasks.forException(new IllegalStateException("Network unreachable")));
        assertEquals(answer("\"success\":false,\"error\":{\"message\":\"Network unreachable\"}"), authorize());
    }

    @Test
    public void aGetterThatTheCredentialLacksGivesAnEmptyString() throws Exception {
        FirebaseAuth.getInstance().setProviderCredential(new TokenOnlyCredential());
        assertEquals(answer("\"success\":true,\"data\":{\"response\":{\"identityToken\":\"id-token\","
                + "\"authorizationCode\":\"\",\"rawNonce\":\"\"}}"), authorize());
    }

    /**
     * Has getIdToken but nothing for the code or the nonce, which Authorize then reports as empty
     * strings.
     */
    public static class TokenOnlyCredential extends AuthCredential {
        public String getIdToken() {
            return "id-token";
        }
    }
}
