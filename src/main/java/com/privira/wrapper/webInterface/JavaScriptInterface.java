package com.privira.wrapper.webInterface;

import android.webkit.JavascriptInterface;

/**
 * Java interface to be used from JavaScript running in a WebView.
 * Having a @JavascriptInterface-annotated method implemented in Java allows you to utilise native (Java) code from JavaScript.
 */

public class JavaScriptInterface {

    /**
     * When JavaScript is detected in order to execute a certain command, use this interface rather than specifying a whole method
     */
    public interface JavaScriptAction {
        /**
         * Execute any arbitrary code required.
         * Note that the workload should be run in the background as the method will be called from a background thread
         *
         * @param type    Type of the JavaScript action
         * @param payload Payload associated with the {@code type}
         */
        void executeCommand(String type, String payload);
    }

    private JavaScriptAction action = null;

    /**
     * The action may be null. In that case send ignores every call.
     */
    public JavaScriptInterface(JavaScriptAction action) {
        this.action = action;
    }

    /**
     * This must be {@link JavascriptInterface} annotated
     *
     * @param type    Type of the JavaScript action
     * @param payload Payload associated with the {@code type}
     */
    @JavascriptInterface
    public void send(String type, String payload) {
        // Calls made while no action is set are dropped without any error reaching the JavaScript
        // side.
        if (action != null) {
            action.executeCommand(type, payload);
        }
    }

}
