/*
 * Drives the BelvitorWeb Capacitor plug-in through Page, together with the second page it opens in
 * WebActivity. present starts the activity and leaves its own call pending until the second page
 * closes. sendEvent runs a script in that page, and messages the page posts through its Android
 * interface reach the listeners added with addListener or resolve the pending present. The
 * activity's file chooser and back handling are checked through Robolectric's shadows.
 */
package ai.belvitor.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ai.belvitor.app.Page;

@RunWith(RobolectricTestRunner.class)
public class BelvitorWebTest {

    private final Page page = new Page();
    private final Application app = RuntimeEnvironment.getApplication();

    private List<String> call(String method, String options) throws Exception {
        return page.call("BelvitorWeb", method, new JSONObject(options));
    }

    /** window.Capacitor.fromNative({...}) for the call with this callback id. */
    private static List<String> answer(int call, String method, boolean save, String result) {
        // save is true for calls that Capacitor keeps so it can answer them again, as with
        // addListener; result holds the success flag and its data or error.
        return Collections.singletonList("window.Capacitor.fromNative({\"save\":" + save + ",\"callbackId\":\"" + call
                + "\",\"pluginId\":\"BelvitorWeb\",\"methodName\":\"" + method + "\"," + result + "})");
    }

    /** Presents the second page as call 1 and starts the WebActivity as the system would. */
    private ActivityController<WebActivity> present() throws Exception {
        // present answers nothing at once: its promise waits for the second page to close.
        assertEquals(Collections.emptyList(), call("present", "{url: 'https://second.example/', auth_token: 'token',"
                + " path: '/inbox', version: '2', extras_string: 'x=1'}"));
        // Robolectric only records the started intent, so the test builds the activity from it.
        return Robolectric.buildActivity(WebActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    }

    private static WebAppJsonInterface android(WebActivity activity) {
        return (WebAppJsonInterface) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    @Test
    public void presentOpensTheSecondPageWithItsOptions() throws Exception {
        WebActivity activity = present().get();
        assertEquals("https://second.example/", shadowOf(activity.webView).getLastLoadedUrl());
        // The second page reads back every option given to present, as one JSON string.
        assertEquals(new JSONObject("{url: 'https://second.example/', auth_token: 'token', path: '/inbox', version: '2',"
                + " extras_string: 'x=1'}").toString(), new JSONObject(android(activity).belvitorWebBridge()).toString());
        assertTrue(android(activity).isInsideWebView());
    }

    @Test
    public void presentWithoutUrlIsRejected() throws Exception {
        assertEquals(answer(1, "present", false, "\"success\":false,\"error\":{\"message\":\"URL must be provided\"}"), call("present", "{}"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendEventReachesTheSecondPage() throws Exception {
        WebActivity activity = present().get();
        // sendEvent is call 2; its name and jsonString are quoted into window.onEvent, and a
        // missing jsonString becomes {}.
        assertEquals(answer(2, "sendEvent", false, "\"success\":true"), call("sendEvent", "{name: 'badge', jsonString: '{\"count\":3}'}"));
        assertEquals("window.onEvent({name: \"badge\", jsonString: \"{\\\"count\\\":3}\"})", shadowOf(activity.webView).getLastEvaluatedJavascript());
        call("sendEvent", "{name: 'ping'}");
        assertEquals("window.onEvent({name: \"ping\", jsonString: \"{}\"})", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // Without a name, the call, number 4 after the ping as 3, is rejected.
        assertEquals(answer(4, "sendEvent", false, "\"success\":false,\"error\":{\"message\":\"Event name must be provided\"}"),
                call("sendEvent", "{jsonString: '{}'}"));
    }

    @Test
    public void pageMessagesGoToListenersOrClose() throws Exception {
        WebActivity activity = present().get();
        // A second present, call 2, is the one that the close message below resolves, not call 1.
        call("present", "{url: 'https://second.example/'}");
        call("addListener", "{eventName: 'event'}");
        call("addListener", "{eventName: 'message'}");
        // An event action reaches the event listener, call 3, with the whole message as its data;
        // the listener stays saved.
        android(activity).postMessage("{\"action\":\"event\",\"id\":7}");
        assertEquals(answer(3, "addListener", true, "\"success\":true,\"data\":{\"action\":\"event\",\"id\":7}"), page.sent(Duration.ZERO));
        // Another action, here share, reaches the message listener, call 4; text that is not JSON
        // reaches it as an empty object.
        android(activity).postMessage("{\"action\":\"share\"}");
        assertEquals(answer(4, "addListener", true, "\"success\":true,\"data\":{\"action\":\"share\"}"), page.sent(Duration.ZERO));
        android(activity).postMessage("not json");
        assertEquals(answer(4, "addListener", true, "\"success\":true,\"data\":{}"), page.sent(Duration.ZERO));
        // A close action resolves the pending present with the whole message and finishes the
        // activity.
        android(activity).postMessage("{\"action\":\"close\",\"saved\":true}");
        assertEquals(answer(2, "present", false, "\"success\":true,\"data\":{\"action\":\"close\",\"saved\":true}"), page.sent(Duration.ZERO));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeFinishesTheSecondPageAndResolvesPresent() throws Exception {
        WebActivity activity = present().get();
        List<String> answers = new ArrayList<>(answer(1, "present", false, "\"success\":true,\"data\":{}"));
        answers.addAll(answer(2, "close", false, "\"success\":true"));
        // close first resolves the pending present with empty data, then answers its own call.
        assertEquals(answers, call("close", "{}"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFileInputGetsThePickedImageOrNull() throws Exception {
        WebActivity activity = present().get();
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> input = picked::add;
        WebView webView = activity.webView;
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps a GET_CONTENT intent for images in EXTRA_INTENT.
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", getContent.getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/1")));
        // A picked image reaches the file input as a one-element array.
        assertEquals("content://images/1", picked.get(0)[0].toString());

        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, null);
        // Cancelling, or OK without data, gives the input null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertNull(picked.get(1));
        assertNull(picked.get(2));

        // With activity checks on, Robolectric resolves no activity for the chooser, so the file
        // input is refused and a toast says why.
        shadowOf(app).checkActivities(true);
        assertFalse(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, input, null));
        assertEquals("No file manager found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backMovesTheTaskToTheBackgroundAndTheSecondPageStays() throws Exception {
        WebActivity activity = present().get();
        // Back moves the task behind others instead of finishing the second page.
        activity.onBackPressed();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
