/*
 * Shows an HTML string in a WebView with JavaScript turned on and a bridge named
 * AndroidJavascriptBridge. The HTML and an initial visibility travel in the fragment arguments and
 * are read in onCreateView. That method loads the page against the voucher view URL saved in
 * shared preferences. Bridge commands are passed to the hosting activity when it implements
 * JavaScriptAction.
 */
package com.privira.wrapper.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.utility.MyWebViewClient;
import com.privira.wrapper.webInterface.JavaScriptInterface;

public class WebViewFragment extends Fragment {

    private static final String TAG = WebViewFragment.class.getSimpleName();
    private static final String HTML = "html";
    private static final String VISIBLE = "visible";
    private WebView webView;
    private String content;

    public static WebViewFragment getInstance(String content) {
        return getInstance(content, true);
    }

    /**
     * The fragment system keeps the arguments, so the HTML and visibility come back when the
     * fragment is recreated.
     */
    public static WebViewFragment getInstance(String content, boolean visible) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(HTML, content);
        args.putBoolean(VISIBLE, visible);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        webView = (WebView) inflater.inflate(R.layout.fragment_webview, container, false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new MyWebViewClient(getActivity()));
        webView.addJavascriptInterface(new JavaScriptInterface(new JavaScriptInterface.JavaScriptAction() {
            @Override
            public void executeCommand(String command, String data) {
                try {
                    // The host is looked up on each command, not stored. A host that does not
                    // implement JavaScriptAction gives a ClassCastException, which is only logged.
                    JavaScriptInterface.JavaScriptAction javaScriptAction = (JavaScriptInterface.JavaScriptAction) getActivity();
                    javaScriptAction.executeCommand(command, data);
                } catch (ClassCastException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }), "AndroidJavascriptBridge");
        Boolean visible = getArguments().getBoolean(VISIBLE);
        // INVISIBLE hides the page but keeps its layout space.
        webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        String content = getArguments().getString(HTML);
        loadHtml(content != null ? content : "");
        return webView;
    }

    public void setVisible() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    public void setInvisible() {
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs the view to exist, because webView is set only in onCreateView.
     */
    public void replaceContent(String content) {
        this.content = content;
        loadHtml(content);
    }

    /**
     * Returns only what replaceContent stored, not the HTML from the arguments, and null until
     * replaceContent is called.
     */
    public String getContent() {
        return content;
    }

    private void loadHtml(String content) {
        String voucherViewUrl = SharedPrefUtil.getStringFromSharedPref(getActivity(),
                SharedPrefUtil.VOUCHER_VIEW_URL);
        // The saved URL is the base, so relative links and resources in the HTML resolve against
        // it.
        webView.loadDataWithBaseURL(voucherViewUrl, content, "text/html", "utf-8", null);
    }
}
