/*
 * Handles a browser redirect whose scheme is "dominosoauth" after Google sign-in. It rebuilds the
 * URL from the authority, path and query, and if the result matches the authentication-return
 * pattern, passes it to HomeScreen under Constant.GoogleOAuthResponse and finishes. In every other
 * case the activity stays open, showing the network failure layout.
 */
package com.privira.wrapper.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import au.com.bralenor.olo.android.app.R;

import com.privira.wrapper.utility.Constant;

public class GooglePlusOAuthResponse extends BaseActivity {
    private static final String IntentFilterGoogleOAuth = "dominosoauth";
    /**
     * Matching is case-sensitive, and unlike the payment pattern the path segments here are lower
     * case. The authority must begin with "http" because the tested string has no scheme.
     */
    private static final String regex_pattern_for_googleoauth_response = "^http(.+)/android/(.+)?/authentication/authenticationreturn\\?(.+)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.network_failure_layout);
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        if (data != null) {
            String scheme = data.getScheme();
            // The intent must meet all three conditions: BROWSABLE category, VIEW action and the
            // expected scheme.
            if (intent.hasCategory("android.intent.category.BROWSABLE") && action != null && action.equals("android.intent.action.VIEW") && scheme.equals(IntentFilterGoogleOAuth)) {
                String url = data.getEncodedAuthority() + data.getEncodedPath() + "?" + data.getEncodedQuery();
                if (url.matches(regex_pattern_for_googleoauth_response)) {
                    Intent homeActivity = new Intent(this, HomeScreen.class);
                    homeActivity.putExtra(Constant.GoogleOAuthResponse, url);
                    startActivity(homeActivity);
                    finish();
                }
            }
        }
    }
}
