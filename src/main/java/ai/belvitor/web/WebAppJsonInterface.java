/*
 * Object the WebActivity page reaches as "Android": postMessage forwards page text to the hosting
 * activity, belvitorWebBridge returns the JSON config built by present, and isInsideWebView lets
 * the page detect this host. Only methods marked @JavascriptInterface are callable from the page.
 */
package ai.belvitor.web;

import android.app.Activity;
import android.content.Context;
import android.webkit.JavascriptInterface;

import org.json.JSONException;

public class WebAppJsonInterface {

    Activity activity;
    String bridgeOptions;
    Context context;

    WebAppJsonInterface(Activity activity, String bridgeOptions, Context context) {
        this.activity = activity;
        this.bridgeOptions = bridgeOptions;
        this.context = context;
    }

    @JavascriptInterface
    public void postMessage(String webMessage) throws JSONException {
        // When context is not a WebActivity the message is dropped.
        if (this.context instanceof WebActivity){
            ((WebActivity) this.context).onEventFromWebView(webMessage);
        }
    }
    @JavascriptInterface
    public String belvitorWebBridge() {
        return this.bridgeOptions;
    }

    @JavascriptInterface
    public boolean isInsideWebView() {
        return true;
    }

}
