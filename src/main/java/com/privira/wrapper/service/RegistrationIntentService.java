/*
 * Registers this device's push token with a store's server. An intent carrying a base URL and a
 * store number is handled on the IntentService worker thread. The Firebase instance token is read,
 * unwrapped from JSON when possible, and posted with the device id and store number to the
 * server's UpdateUserDeviceInfo endpoint. Missing extras, a null token or any failure end the
 * handling without a retry.
 */
package com.privira.wrapper.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.model.UpdateUserDeviceInfoRequest;

import com.google.firebase.iid.FirebaseInstanceId;
import com.privira.wrapper.utility.DeviceUtil;
import com.privira.wrapper.utility.InternetUtil;

import org.json.JSONObject;

public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String url = intent.getStringExtra("url");
            String storeNumber = intent.getStringExtra("store_number");

            // Both extras are required, and if either is null or empty the intent is dropped
            // silently.
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(storeNumber)) {
                return;
            }

            String registerId = "";
            try {
                String json = FirebaseInstanceId.getInstance().getToken();
                JSONObject jObject = new JSONObject(json);
                // The token may come wrapped in a JSON object
                registerId = jObject.getString("token");
                if(registerId.isEmpty()) {
                    registerId = FirebaseInstanceId.getInstance().getToken();
                }
            } catch (Exception e) {
                // Any failure above lands here, including a plain non-JSON token or a missing
                // token field, and the raw token string is used instead. A null token also makes
                // the JSON parse throw, and the raw token fetched here is then null as well.
                Logging("onHandleIntent", "Token is not a json");
                registerId =  FirebaseInstanceId.getInstance().getToken();
            }

            // Stops when no token is available, so nothing is sent for this intent.
            if (registerId == null) {
                Logging("onHandleIntent", "##### something weird, registerId is null, regId:" + registerId);
                return;
            }
            Logging("onHandleIntent", "onHandleIntent Token: " + registerId);

            sendRegistrationToServer(registerId, storeNumber, url);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    private void sendRegistrationToServer(String registration_id, String storeNumber, String url) {
        Logging("onHandleIntent", "sendRegistrationToServer Token: " + registration_id
                + " storeNumber: " + storeNumber + " url: " + url + "/json/UpdateUserDeviceInfo");

        // The fixed endpoint path is appended to the base URL taken from the intent.
        url += "/json/UpdateUserDeviceInfo";
        try {

            // The store number is read as decimal, so "010" is store 10. A non-numeric store
            // number throws and is caught below.
            String reponse = InternetUtil.sendHttpPostRequest(url, new UpdateUserDeviceInfoRequest(
                    DeviceUtil.getDeviceId(this), registration_id, Integer.parseInt(storeNumber), true,
                    Configuration.CURRENT_COUNTRY).asJsonObject().toString());
            // The server response is only handed to Logging, whose body is empty, so nothing is
            // read from it. Exceptions from the request or from parseInt are printed and
            // swallowed.
            Logging("onHandleIntent", "response" + reponse);
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Has an empty body, so every Logging call in this class produces no output.
     */
    private void Logging(String tag, String message) {
    }

}
