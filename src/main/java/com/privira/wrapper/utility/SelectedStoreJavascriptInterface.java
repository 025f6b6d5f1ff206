package com.privira.wrapper.utility;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.service.RegistrationIntentService;

/**
 * @Description - Stores the selected store number in shared preferences and starts the
 * registration service with it.
 */
public class SelectedStoreJavascriptInterface {
    private static final String TAG = SelectedStoreJavascriptInterface.class.getSimpleName();

    private Context context;

    public SelectedStoreJavascriptInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void selectedStore(String storeNumber) {
        /* Start the registration IntentService for the selected store */
        Intent intent = new Intent(context, RegistrationIntentService.class);
        if (!TextUtils.isEmpty(storeNumber)) {
            SharedPrefUtil.saveStringToSharedPref(context, SharedPrefUtil.STORE_NO, storeNumber);
            intent.putExtra("url", SharedPrefUtil.getStringFromSharedPref(context, SharedPrefUtil.CUSTOMER_SERVICE_URL));
            intent.putExtra("store_number", storeNumber);
            context.startService(intent);
        }
    }
}
