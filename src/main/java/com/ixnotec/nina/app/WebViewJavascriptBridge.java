/*
 * Carries JSON messages both ways between Java and the page in one WebView. Outgoing calls pass
 * through sendData, which stores any response callback under a new id, and dispatchMessage, which
 * runs the page's entry function on the UI thread. Incoming messages reach _handleMessageFromJs on
 * a WebView background thread. Replies resolve and remove stored callbacks; other messages go to a
 * named handler or the default one, with a callback that sends a responseId message back. The
 * handler and callback maps are each guarded by locking the map itself.
 */
package com.ixnotec.nina.app;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages between the app and the page in a WebView. It adds itself to the WebView as the
 * JavaScript interface {@value #INTERFACE_NAME} and leaves the WebView's clients alone.
 * <p>
 * App to page: {@code WebViewJavascriptBridge._handleMessageFromJava(message)} is run in the page
 * (on the UI thread) with a JSON message {@code {"handlerName", "data", "callbackId"}}, or
 * {@code {"responseId", "responseData"}} answering a page message.
 * <p>
 * Page to app: {@code _WebViewJavascriptBridge._handleMessageFromJs(message)} with
 * {@code {"handlerName", "data", "callbackId"}} (no handlerName: the default handler), or
 * {@code {"responseId", "responseData"}} answering an app message. Handlers run on the UI thread.
 */
public class WebViewJavascriptBridge {
    private static final String TAG = "WebViewJavascriptBridge";
    public static final String INTERFACE_NAME = "_WebViewJavascriptBridge";

    public interface WVJBHandler {
        void handle(String data, WVJBResponseCallback callback);
    }

    public interface WVJBResponseCallback {
        void callback(String data);
    }

    private final Activity activity;
    private final WebView webView;
    private final WVJBHandler defaultHandler;
    /**
     * Written by registerHandler from any thread and read on the WebView's JavaScript thread,
     * hence the locking.
     */
    private final Map<String, WVJBHandler> handlers = new HashMap<String, WVJBHandler>();
    /**
     * Each entry is removed when its response arrives. A response that never comes leaves its
     * entry in place.
     */
    private final Map<String, WVJBResponseCallback> callbacks = new HashMap<String, WVJBResponseCallback>();
    /**
     * Only incremented under the callbacks lock, so ids stay unique: the first is "java_cb_1", the
     * next "java_cb_2".
     */
    private long uniqueId = 0;

    public WebViewJavascriptBridge(Activity activity, WebView webView, WVJBHandler handler) {
        this.activity = activity;
        this.webView = webView;
        this.defaultHandler = handler;
        // Per the WebView API, the object is visible to the page only after the next page load.
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    public void registerHandler(String handlerName, WVJBHandler handler) {
        synchronized (handlers) {
            handlers.put(handlerName, handler);
        }
    }

    public void send(String data) {
        send(data, null);
    }

    public void send(String data, WVJBResponseCallback responseCallback) {
        sendData(data, responseCallback, null);
    }

    public void callHandler(String handlerName) {
        callHandler(handlerName, null, null);
    }

    public void callHandler(String handlerName, String data) {
        callHandler(handlerName, data, null);
    }

    public void callHandler(String handlerName, String data, WVJBResponseCallback responseCallback) {
        sendData(data, responseCallback, handlerName);
    }

    private void sendData(String data, WVJBResponseCallback responseCallback, String handlerName) {
        try {
            JSONObject message = new JSONObject();
            // Null data is left out rather than sent as JSON null, so the page finds no data key.
            if (data != null) {
                message.put("data", data);
            }
            if (responseCallback != null) {
                String callbackId;
                synchronized (callbacks) {
                    callbackId = "java_cb_" + (++uniqueId);
                    callbacks.put(callbackId, responseCallback);
                }
                message.put("callbackId", callbackId);
            }
            if (handlerName != null) {
                message.put("handlerName", handlerName);
            }
            dispatchMessage(message);
        } catch (JSONException e) {
            Log.e(TAG, "message not sent: " + e.getMessage());
        }
    }

    private void dispatchMessage(JSONObject message) {
        // The message is serialized, then quoted as a JavaScript string literal, so the page
        // receives text that it parses itself. Quoting escapes quotes and backslashes inside the
        // data.
        final String script = "WebViewJavascriptBridge._handleMessageFromJava(" + JSONObject.quote(message.toString()) + ");";
        // evaluateJavascript must run on the UI thread, so sends from any thread hop there. The
        // script's result is ignored.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    @JavascriptInterface
    public void _handleMessageFromJs(String messageJson) {
        final JSONObject message;
        try {
            message = new JSONObject(messageJson);
        } catch (JSONException e) {
            Log.w(TAG, "bad message from the page: " + messageJson);
            return;
        }
        // isNull is true both for a missing key and for JSON null, so both become Java null. A
        // number arrives as its text, e.g. 5 becomes "5".
        final String data = message.isNull("data") ? null : message.optString("data");
        // Checked before any handler lookup, so a reply is never handed to a handler even if it
        // also has a handlerName.
        if (message.has("responseId")) {
            final WVJBResponseCallback callback;
            synchronized (callbacks) {
                // Removing means each callback runs at most once. An unknown or repeated
                // responseId finds nothing and is dropped without a log.
                callback = callbacks.remove(message.optString("responseId"));
            }
            if (callback != null) {
                final String responseData = message.isNull("responseData") ? null : message.optString("responseData");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(responseData);
                    }
                });
            }
            return;
        }
        WVJBResponseCallback responseCallback = null;
        // Without a callbackId, the handler receives a null callback.
        if (message.has("callbackId")) {
            final String callbackId = message.optString("callbackId");
            responseCallback = new WVJBResponseCallback() {
                @Override
                public void callback(String responseData) {
                    try {
                        JSONObject response = new JSONObject();
                        // Echoes the page's own callbackId so the page can match the reply.
                        response.put("responseId", callbackId);
                        if (responseData != null) {
                            response.put("responseData", responseData);
                        }
                        dispatchMessage(response);
                    } catch (JSONException e) {
                        Log.e(TAG, "response not sent: " + e.getMessage());
                    }
                }
            };
        }
        final WVJBHandler handler;
        // A named but unregistered handler gives null here and the message is dropped. It does not
        // fall back to the default handler.
        if (message.has("handlerName")) {
            synchronized (handlers) {
                handler = handlers.get(message.optString("handlerName"));
            }
        } else {
            handler = defaultHandler;
        }
        if (handler == null) {
            Log.w(TAG, "no handler for message: " + messageJson);
            return;
        }
        // Copied into a final local so the anonymous Runnable can capture it.
        final WVJBResponseCallback finalCallback = responseCallback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.handle(data, finalCallback);
            }
        });
    }
}
