/*
 * Background job that registers this device's push token with a store's server. doWork reads a
 * base URL and a store number from its input data and gets the Firebase token. It then posts a
 * device-info request to the base URL plus a fixed path. It fails on missing input or a null
 * token, asks for a retry when the post throws IOException, and succeeds once the post returns.
 */
package com.privira.wrapper.worker;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.model.UpdateUserDeviceInfoRequest;

import com.google.firebase.iid.FirebaseInstanceId;
import com.privira.wrapper.utility.DeviceUtil;
import com.privira.wrapper.utility.InternetUtil;

import org.json.JSONObject;

import java.io.IOException;

public class CampaignNotificationRegistrationWorker extends Worker {
    private static final String TAG = CampaignNotificationRegistrationWorker.class.getSimpleName();
    private Context mContext;
    /**
     * Input data keys the scheduler must fill; an empty or missing value for either fails the work
     * without a network call.
     */
    public final static String URL = "url";
    public final static String STORE_NUMBER = "store_number";

    public CampaignNotificationRegistrationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
        Logging(TAG,"constructor called");
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            String url = getInputData().getString(CampaignNotificationRegistrationWorker.URL);
            String storeNumber = getInputData().getString(CampaignNotificationRegistrationWorker.STORE_NUMBER);

            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(storeNumber)) {

                String token = "";
                // The token may come wrapped in JSON with a "token" field. A value that does not
                // parse as a JSON object throws here and falls back to the raw token, and so does
                // an empty field.
                try {
                    JSONObject jsonObject = new JSONObject(FirebaseInstanceId.getInstance().getToken());
                    token = jsonObject.getString("token");
                    if (token.isEmpty()) {
                        token = FirebaseInstanceId.getInstance().getToken();
                    }
                } catch (Exception e) {
                    Logging("doWork","Token is not a json");
                    token = FirebaseInstanceId.getInstance().getToken();
                }

                // A null raw token reaches this check through the catch above.
                if (token == null) {
                    Logging("doWork","##### something weird, registerId is null, regId:" + token);
                    return Result.failure();
                }

                Logging("doWork","onHandleIntent Token: " + token);

                Logging("doWork","sendRegistrationToServer Token: " + token + " storeNumber: " + storeNumber + " url: " + url + "/json/UpdateUserDeviceInfo");
                url = url + "/json/UpdateUserDeviceInfo";
                try {
                    // The store number is read as decimal, so "012" is store 12. A network failure
                    // asks WorkManager to retry the work; a store number that does not parse fails
                    // it.
                    String json = new UpdateUserDeviceInfoRequest(DeviceUtil.getDeviceId(mContext), token, Integer.parseInt(storeNumber), true, Configuration.CURRENT_COUNTRY).asJsonObject().toString();
                    String response = InternetUtil.sendHttpPostRequest(url, json);
                    Logging("doWork","response" + response);

                } catch (IOException e) {
                    e.printStackTrace();
                    return Result.retry();
                }

            } else {
                return Result.failure();
            }

            // Success only means the post returned without an exception; the response text is not
            // inspected.
            return Result.success();
        } catch (Exception e) {
            Logging("doWork","exception: " + e.getMessage());
            Logging("doWork","Stacktrace: " + Log.getStackTraceString(e));
        }
        return Result.failure();
    }


    /**
     * Discards its arguments, so the log calls in this class produce no output.
     */
    private void Logging(String methodName, String message) {
    }
}
