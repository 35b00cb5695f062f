/*
 * Hosts a full-screen WebView with JavaScript and DOM storage on, loads the URL from its intent
 * extras, and exposes a WebAppJsonInterface to the page as "Android". Messages from the page leave
 * through onEventFromWebView as broadcasts that BelvitorWeb receives. The close broadcast finishes
 * the activity. Each mobile event is injected into the page as a window.onEvent call. The
 * WebView's file chooser is served by an image picker: the page's callback is held in
 * mUploadMessage from onShowFileChooser until onActivityResult answers it. The two receivers
 * registered in onCreate are unregistered in onDestroy on the same base context.
 */
package ai.belvitor.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.getcapacitor.android.R;

import org.json.JSONObject;

/**
 * Full-screen WebView host opened by the BelvitorWeb plugin. It talks to the plugin through
 * broadcasts limited to this app's package.
 */
public class WebActivity extends Activity {

    Activity activity;
    /**
     * Pending file-chooser callback from the page; each exit path hands it a result or null, then
     * clears it.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private final static int FILE_CHOOSER_RESULT_CODE = 1;
    WebView webView;

    static final String CLOSE_WEBVIEW_INTENT = "br.com.belvitor.close_webview";


    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        // Themes are applied before setContentView, so the inflated layout uses them.
        getApplication().setTheme(this.getResources().getIdentifier("AppTheme_NoActionBar", "style", this.getPackageName()));
        setTheme(this.getResources().getIdentifier("AppTheme_NoActionBar", "style", this.getPackageName()));
        setTheme(R.style.AppTheme_NoActionBar);
        setContentView(ai.belvitor.web.youperweb.R.layout.bridge_layout_main);
        WebView webview = findViewById(ai.belvitor.web.youperweb.R.id.webview);
        this.webView = webview;
        WebSettings webSettings = webview.getSettings();

        webview.setWebChromeClient(new WebChromeClient(){

            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams){

                // An earlier request still open is answered with null so the page is not left
                // waiting on it.
                if (mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = filePathCallback;

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                try {
                    startActivityForResult(Intent.createChooser(intent, "Select a file"), FILE_CHOOSER_RESULT_CODE);
                } catch (ActivityNotFoundException e) {
                    // No picker will answer, so the callback is dropped here.
                    mUploadMessage = null;
                    Toast.makeText(WebActivity.this, "No file manager found", Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            }
        });
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        Intent intent = getIntent();
        // Extra keys match BelvitorWeb.BELVITOR_WEB_URL_PROPERTY and BRIDGE_OPTIONS.
        String url = intent.getStringExtra("belvitorWebUrl");
        String bridgeOptions = intent.getStringExtra("bridgeOptions");

        // bridgeOptions is null when the extra is absent. The page then gets null from
        // belvitorWebBridge().
        WebAppJsonInterface appInterface = new WebAppJsonInterface(activity, bridgeOptions ,this);

        // The page calls these methods by this name, e.g. Android.postMessage(text).
        webview.addJavascriptInterface(appInterface, "Android");
        webview.loadUrl(url);

        // This will listen for data to close web view
        ContextCompat.registerReceiver(getBaseContext(), this.CLOSE_WEBVIEW_RECEIVER, new IntentFilter(CLOSE_WEBVIEW_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);

        // Listen to events from Capacitor Mobile
        ContextCompat.registerReceiver(getBaseContext(), this.EVENT_FROM_MOBILE_RECEIVER, new IntentFilter(EVENT_FROM_MOBILE_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        if (requestCode == FILE_CHOOSER_RESULT_CODE){

            // A cancelled picker, an empty result or a missing callback all reach the page as
            // null.
            if(null == mUploadMessage || data == null || resultCode != Activity.RESULT_OK)
            {
                if(mUploadMessage != null) {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = null;
                return;
            }

            String dataString = data.getDataString();

            // A result intent without a data URI also leaves results null, which the page sees as
            // a cancel.
            Uri[] results = null;
            if (dataString != null) {
                results = new Uri[] {Uri.parse(dataString)};
            }

            mUploadMessage.onReceiveValue(results);
            mUploadMessage = null;
        }
    }


    /**
     * Reached from the page through WebAppJsonInterface.postMessage; the text is sent unchanged as
     * the "data" extra and parsed by BelvitorWeb's ON_ACTION.
     */
    public void onEventFromWebView(final String data) {
        Intent intent = new Intent("br.com.belvitor.event_from_webview");
        intent.setPackage(getPackageName());
        intent.putExtra("data", data);
        sendBroadcast(intent);
    }

    // Communication to webview
    final static String EVENT_FROM_MOBILE_INTENT = "br.com.belvitor.event_from_mobile";
    private final BroadcastReceiver CLOSE_WEBVIEW_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // finish leads to onDestroy, which unregisters both receivers and destroys the
            // WebView.
            finish();
        }
    };
    private final BroadcastReceiver EVENT_FROM_MOBILE_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String eventName = intent.getStringExtra("name");
            String data = intent.getStringExtra("jsonString");
            evaluateJavaScript(eventName, data);
        }
    };

    /**
     * For example, name "ping" with data "{\"a\":1}" runs window.onEvent({name: "ping",
     * jsonString: "{\"a\":1}"}). The page gets jsonString as a string, and a null argument arrives
     * as the string "null". The page must define window.onEvent.
     */
    public void evaluateJavaScript(String eventName, String data) {
        // Values are emitted as escaped JS string literals
        String js = String.format("window.onEvent({name: %s, jsonString: %s})",
                JSONObject.quote(String.valueOf(eventName)), JSONObject.quote(String.valueOf(data)));
        // webView is null after onDestroy, so late events are dropped.
        if (this.webView == null)
            return;

        this.webView.evaluateJavascript(js, null);
    }


    String TAG = "Belvitor Web Activity";

    /**
     * Back moves the whole task to the background instead of finishing, so the page keeps its
     * state and the present call stays unresolved.
     */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without unregistering, the base context would keep both receivers, and through them this
        // destroyed activity.
        getBaseContext().unregisterReceiver(this.CLOSE_WEBVIEW_RECEIVER);
        getBaseContext().unregisterReceiver(this.EVENT_FROM_MOBILE_RECEIVER);
        this.webView.clearHistory();

        // NOTE: clears RAM cache, if you pass true, it will also clear the disk cache.
        this.webView.clearCache(true);

        this.webView.destroy();

        // NULL out the reference so that you don't accidentally use it after it's freed.
        this.webView = null;
    }
}
