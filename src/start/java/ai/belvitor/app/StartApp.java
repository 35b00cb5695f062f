package ai.belvitor.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

/**
 * Starts the app in its Capacitor host under Robolectric and, as the page would, calls each of its
 * three plug-ins once, printing what the bridge sends back to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Page page = new Page();
        print("AndroidMediaPlayer on(\"played\")", page.cordova("AndroidMediaPlayer", "on", "played"));
        JSONObject options = new JSONObject("{mediaTitle: 'Evening', mediaSubtitle: 'Two sounds', duration: 1.5,"
                + " channels: [{duration: 1.5, sequences: [{fileName: 'sounds/chime.wav'}, {fileName: 'sounds/tone.wav'}]}]}");
        print("AndroidMediaPlayer play", page.cordova("AndroidMediaPlayer", "play", options));
        print("AndroidMediaPlayer, the next 2 s", page.sent(Duration.ofSeconds(2)));
        print("BelvitorWeb present", page.call("BelvitorWeb", "present", new JSONObject().put("url", "https://localhost/second.html")));
        print("SignInWithApple Authorize", page.call("SignInWithApple", "Authorize", new JSONObject()));
    }

    private static void print(String call, List<String> sent) {
        System.out.println("> " + call + (sent.isEmpty() ? " (nothing sent back yet)" : ""));
        for (String script : sent) {
            System.out.println("< " + script);
        }
    }
}
