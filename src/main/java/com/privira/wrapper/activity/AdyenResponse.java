/*
 * Handles a browser redirect whose scheme is "adyenpayment". It rebuilds the URL from the
 * authority, path and query, and if the result matches the payment-response pattern, passes it to
 * HomeScreen under Constant.AdyenResponese and finishes. In every other case the activity stays
 * open, showing the network failure layout.
 */
package com.privira.wrapper.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import au.com.bralenor.olo.android.app.R;

import com.privira.wrapper.utility.Constant;

public class AdyenResponse extends BaseActivity {
    private static final String IntentFilterAdyenPayment = "adyenpayment";
    /**
     * The pattern is tested against the rebuilt string, which has no scheme, so the authority
     * itself must begin with "http". Matching is case-sensitive, so "Android" and
     * "OrderProcessing" must appear exactly as written.
     */
    private static final String regex_pattern_for_adyen_response = "^http(.+)/Android/(.+)?/OrderProcessing/AdyenResponse\\?(.+)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_failure_layout);
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            if (intent.hasCategory("android.intent.category.BROWSABLE") && action != null && action.equals("android.intent.action.VIEW") && scheme.equals(IntentFilterAdyenPayment)) {
                String url = data.getEncodedAuthority() + data.getEncodedPath() + "?" + data.getEncodedQuery();
                // matches tests the whole string, not just a prefix.
                if (url.matches(regex_pattern_for_adyen_response)) {
                    Intent homeActivity = new Intent(this, HomeScreen.class);
                    homeActivity.putExtra(Constant.AdyenResponese, url);
                    startActivity(homeActivity);
                    finish();
                }
            }
        }
    }
}
