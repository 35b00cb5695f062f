/*
 * Opens WebActivity from JavaScript and relays messages between the app's Capacitor code and the
 * page in that activity, using broadcasts limited to this app's package. present saves its call,
 * keeps its callback id and starts the activity with the URL and a JSON config. Page messages come
 * back through ON_ACTION. A "close" action resolves the saved present call through closeWebView.
 * An "event" action is passed to listeners named "event", and any other action to listeners named
 * "message". sendEvent and close broadcast to WebActivity, but they only deliver once present has
 * set activity.
 */
package ai.belvitor.web;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "BelvitorWeb")
public class BelvitorWeb extends Plugin {

    static final String BELVITOR_WEB_URL_PROPERTY = "belvitorWebUrl";
    static final String BRIDGE_OPTIONS = "bridgeOptions";
    /**
     * Must equal the action WebActivity.onEventFromWebView broadcasts with, or ON_ACTION never
     * fires.
     */
    static final String ON_EVENT_FROM_WEB_VIEW = "br.com.belvitor.event_from_webview";
    /**
     * Must equal WebActivity.CLOSE_WEBVIEW_INTENT; receiving it makes WebActivity finish.
     */
    static final String CLOSED_WEB_VIEW = "br.com.belvitor.close_webview";
    /**
     * Must equal WebActivity.EVENT_FROM_MOBILE_INTENT; WebActivity turns it into a window.onEvent
     * call.
     */
    static final String EVENT_FROM_MOBILE_INTENT = "br.com.belvitor.event_from_mobile";
    /**
     * Id of the most recent present call; a second present replaces it, so only the newest saved
     * call is resolved on close.
     */
    String callbackId;

    Intent intent;
    String TAG = "BelvitorWeb Plugin";

    Activity activity;



    @PluginMethod
    public void present(PluginCall call) {
        // present never resolves the call itself; it stays saved until closeWebView resolves it
        // with the page's close data.
        bridge.saveCall(call);


        String url = call.getString("url");
        if (url == null) {
            call.reject("URL must be provided");
            return;
        }

        // Serialized into the bridgeOptions extra, which the page reads through
        // Android.belvitorWebBridge().
        JSObject config = new JSObject();
        config.put("url", call.getString("url"));
        config.put("auth_token", call.getString("auth_token"));
        config.put("path", call.getString("path"));
        config.put("version", call.getString("version"));
        config.put("extras_string", call.getString("extras_string"));


        // closeWebView needs this id to look up the saved call.
        callbackId = call.getCallbackId();

        if (callbackId == null) {
            call.reject("The call has no callback id");
            return;
        }

        AppCompatActivity activity = getActivity();
        intent = new Intent(activity, WebActivity.class);
        this.intent.putExtra(BELVITOR_WEB_URL_PROPERTY, url);
        this.intent.putExtra(BRIDGE_OPTIONS, config.toString());

        // ON_ACTION receives page messages sent by WebActivity.onEventFromWebView. It is
        // registered once, by the first present, which also sets this.activity below.
        if (this.activity == null)
            ContextCompat.registerReceiver(bridge.getContext(), this.ON_ACTION, new IntentFilter(ON_EVENT_FROM_WEB_VIEW ), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Needed by sendEvent and closeWebView, which both send nothing until present has run
        // once.
        this.activity = activity;
        // A failed start is only logged: the call is neither rejected nor resolved and stays
        // saved.
        try {
            getActivity().startActivity(this.intent);
        } catch (Exception e) {
            Log.v(TAG, e.toString());
        }
    }

    @PluginMethod()
    public void sendEvent(PluginCall call) {
        String name = call.getString("name");
        if (name == null) {
            call.reject("Event name must be provided");
            return;
        }
        // A missing jsonString becomes "{}", so the page always receives a string.
        String jsonString = call.getString("jsonString") != null ? call.getString("jsonString"):"{}";
        Intent intent = new Intent(EVENT_FROM_MOBILE_INTENT)
                .putExtra("name", name)
                .putExtra("jsonString", jsonString);
        // Resolves before delivery, so the caller sees success even when nothing is sent (present
        // not yet run) or no open WebActivity is there to receive the broadcast.
        call.resolve();
        if (this.activity == null)
            return;
        // Setting the package keeps the broadcast inside this app.
        intent.setPackage(this.activity.getPackageName());
        this.activity.sendBroadcast(intent);
    }

    @PluginMethod()
    public void close(PluginCall call) {
        this.closeWebView(new JSObject());
        call.resolve();
    }

    /**
     * Broadcasts the close action so WebActivity finishes, then resolves the present call with
     * data: an empty object from close, or the parsed page message from ON_ACTION.
     */
    public void closeWebView(JSObject data) {
        if (this.activity == null)
            return;
        this.activity.sendBroadcast(new Intent(CLOSED_WEB_VIEW).setPackage(this.activity.getPackageName()));
        PluginCall savedCall = bridge.getSavedCall(callbackId);
        if (savedCall == null) {
            return;
        }
        savedCall.resolve(data);
    }

    /**
     * Malformed JSON is logged and gives an empty object rather than an exception.
     */
    public JSObject jsonStringToJsonObject(String data) {
        try {
            return new JSObject(data);
        } catch (JSONException e) {
            Logger.error(TAG, e);
        }
        return new JSObject();
    }


    private final BroadcastReceiver ON_ACTION = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSObject data = BelvitorWeb.this.jsonStringToJsonObject(intent.getStringExtra("data"));
            if (data == null)
                return ;

            // For example, {"action":"close"} closes the view, {"action":"event","x":1} reaches
            // "event" listeners, and {"x":1} with no action reaches "message" listeners.
            String action = data.getString("action");
            if ("close".equals(action)) {
                BelvitorWeb.this.closeWebView(data);
                return ;
            }
            if ("event".equals(action)) {
                BelvitorWeb.this.notifyListeners(action, data);
                return;
            }
            BelvitorWeb.this.notifyListeners("message", data);
        }
    };
}
