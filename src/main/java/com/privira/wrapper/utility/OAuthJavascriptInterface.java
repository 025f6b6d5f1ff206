package com.privira.wrapper.utility;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * This interface allows javascript to call native functions
 */
public class OAuthJavascriptInterface {

    /* Debugging */
    private static final String TAG = OAuthJavascriptInterface.class.getSimpleName();

    /* Member variables */
    private Context mContext;

    /**
     * Constructor used to create the interface
     */
    public OAuthJavascriptInterface(Context context){
        // A null context leaves mContext null.
        if (context != null) mContext = context;
    }

    /**
     * Called from Javascript; does nothing
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void Init(String data) {

        // Exposed to page JavaScript through @JavascriptInterface. The data argument is ignored.
        return;
    }

}
