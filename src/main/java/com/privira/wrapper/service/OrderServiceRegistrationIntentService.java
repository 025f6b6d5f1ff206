/*
 * Registers this device's Firebase messaging token for status notifications about one order. Each
 * intent is handled on the IntentService worker thread and is ignored unless it has non-empty url
 * and order_id extras. The token is read from FirebaseInstanceId and posted as JSON, together with
 * the device id, order id and current country, to the registration endpoint under the given URL.
 * Failures are only logged and nothing is retried.
 */
package com.privira.wrapper.service;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.model.UpdateOrderServiceInfoRequest;

import com.google.firebase.iid.FirebaseInstanceId;
import com.privira.wrapper.utility.DeviceUtil;
import com.privira.wrapper.utility.InternetUtil;

import org.json.JSONObject;

public class OrderServiceRegistrationIntentService extends IntentService {
    private static final String TAG = "OrderSvcRegIntentSvc";

    public OrderServiceRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String url = intent.getStringExtra("url");
            String orderId = intent.getStringExtra("order_id");
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(orderId))  {
                return;
            }
            String registerId = "";
            // The token may arrive as JSON with a token field. If that field is empty the raw
            // token is used, and any exception while parsing also falls back to the raw token.
            try {
                JSONObject payload = new JSONObject(FirebaseInstanceId.getInstance().getToken());
                registerId = payload.getString("token");
                if (registerId.isEmpty()) {
                    registerId = FirebaseInstanceId.getInstance().getToken();
                }
            }
            catch(Exception e) {
                Log.e(TAG, "Token is not a json");
                registerId = FirebaseInstanceId.getInstance().getToken();
            }
            // A null token leaves nothing to register, so the intent is dropped.
            if (registerId == null) {
                Log.wtf(TAG, "##### something weird, registerId is null, regId:" + registerId);
                return;
            }

            Log.i(TAG, "onHandleIntent Token received");

            sendRegistrationToServer(registerId, orderId, url);
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
    }

    /**
     * Registers the token for order status notifications of the given order.
     *
     * @param token The messaging token.
     * @param orderId The order to receive status notifications for.
     * @param url The base url of the registration endpoint.
     */
    private void sendRegistrationToServer(String token, String orderId, String url) {
        Log.i(TAG, "sendRegistrationToServer orderId: " + orderId + " url: " + url + "/json/RegisterForOrderStatusNotifications");
        String responseText = "";
        // Example: url U gives U/json/RegisterForOrderStatusNotifications.
        String completeUrl = url + "/json/RegisterForOrderStatusNotifications";


        try {

            // The response is only logged. A request failure is caught here and never reaches
            // onHandleIntent's own catch.
            responseText = InternetUtil.sendHttpPostRequest(completeUrl, new UpdateOrderServiceInfoRequest(
                    DeviceUtil.getDeviceId(this),
                    token,
                    orderId,
                    Configuration.CURRENT_COUNTRY
                    ).asJsonObject().toString());

            Log.d(TAG, "response" + responseText);

        } catch (Exception e) {
            Log.d(TAG, e.getClass().getCanonicalName());

            Log.d(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
