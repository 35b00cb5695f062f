/*
 * Starts the activity through Page and checks that its bridge holds both registered Capacitor
 * plug-ins, and that the media player is found among its Cordova plug-ins.
 */
package ai.belvitor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ai.belvitor.androidmediaplayer.AndroidMediaPlayer;
import ai.belvitor.web.BelvitorWeb;
import ai.belvitor.yp.capacitor.apple.signin.SignInWithApple;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theHostHoldsAllThreePlugins() {
        Page page = new Page();
        assertEquals(BelvitorWeb.class, page.bridge.getPlugin("BelvitorWeb").getInstance().getClass());
        assertEquals(SignInWithApple.class, page.bridge.getPlugin("SignInWithApple").getInstance().getClass());
        // AndroidMediaPlayer is not registered in MainActivity; it is reached through Cordova's
        // plug-in manager.
        assertTrue(page.cordovaPlugin("AndroidMediaPlayer") instanceof AndroidMediaPlayer);
    }
}
