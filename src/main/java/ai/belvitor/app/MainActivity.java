/*
 * Hosts the app's page in Capacitor's bridge activity, registering two Capacitor plug-ins ahead of
 * super.onCreate, which builds the bridge that holds them.
 */
package ai.belvitor.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import ai.belvitor.web.BelvitorWeb;
import ai.belvitor.yp.capacitor.apple.signin.SignInWithApple;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BelvitorWeb.class);
        registerPlugin(SignInWithApple.class);
        super.onCreate(savedInstanceState);
    }
}
