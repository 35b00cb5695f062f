package ai.belvitor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the page's part under Robolectric, where no JavaScript runs: it posts what the page's
 * bridge script would post to Capacitor's MessageHandler and reads what the bridge sends back.
 * Robolectric's MediaPlayer stands for the audio device; it learns each asset's duration from the
 * asset's own WAV header.
 */
public class Page {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Bridge bridge;
    private final MessageHandler androidBridge;
    private int callbackIds;
    private int read;

    public Page() {
        Map<DataSource, Integer> durations = new HashMap<>();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String key = fd.toString() + offset;
            durations.put(DataSource.toDataSource(key), wavMillis(new FileInputStream(fd), offset));
            return key;
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durations.get(source), 0));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        androidBridge = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    private static int wavMillis(FileInputStream in, long offset) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        try {
            in.getChannel().read(header, offset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return (int) (header.getInt(40) * 1000L / header.getInt(28));
    }

    /** A Capacitor plug-in call; returns what the bridge sent back once the plug-in thread ran it. */
    public List<String> call(String pluginId, String methodName, JSONObject options) throws Exception {
        androidBridge.postMessage(new JSONObject().put("callbackId", String.valueOf(++callbackIds))
                .put("pluginId", pluginId).put("methodName", methodName).put("options", options).toString());
        CountDownLatch ran = new CountDownLatch(1);
        bridge.execute(ran::countDown);
        ran.await(10, TimeUnit.SECONDS);
        return sent(Duration.ZERO);
    }

    /** A Cordova plug-in call as cordova.exec makes it; returns what the bridge sent back. */
    public List<String> cordova(String service, String action, Object... args) throws Exception {
        androidBridge.postMessage(new JSONObject().put("type", "cordova").put("service", service)
                .put("action", action).put("callbackId", service + ++callbackIds)
                .put("actionArgs", new JSONArray(args).toString()).toString());
        return sent(Duration.ZERO);
    }

    /** The Cordova plug-in that Capacitor's Cordova plug-in manager holds under this service name. */
    public CordovaPlugin cordovaPlugin(String service) {
        return ReflectionHelpers.<PluginManager>getField(bridge.cordovaInterface, "pluginManager").getPlugin(service);
    }

    /** What the bridge sent to the page in the next stretch of the main looper's time. */
    public List<String> sent(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return scriptsSince(bridge.getWebView());
    }

    private List<String> scriptsSince(WebView webView) {
        List<String> scripts = ((PageWebView) Shadow.extract(webView)).scripts;
        List<String> unread = new ArrayList<>(scripts.subList(read, scripts.size()));
        read = scripts.size();
        return unread;
    }
}
