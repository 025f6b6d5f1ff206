/*
 * Fetches service locations for a country off the main thread and reports the result through a
 * callback. When the device is online, doInBackground posts a country request to the given URL,
 * caches any non-empty response text in shared preferences under SERVICE_LOCATIONS, and parses it.
 * onPostExecute then calls onFailure(null) for a null result and onSuccess otherwise. The callback
 * is read only once the result arrives, and the result is dropped if no callback was set by then.
 */
package com.privira.wrapper.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;

import au.com.bralenor.olo.android.app.ResponseCallback;
import au.com.bralenor.olo.android.app.model.Request;
import au.com.bralenor.olo.android.app.model.ServiceLocationWrapper;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.privira.wrapper.utility.InternetUtil;

public class GetServiceDataClass extends AsyncTask<Void, Void, ServiceLocationWrapper> {
    private final static String TAG = GetServiceDataClass.class.getSimpleName();


    String url;
    String country;
    Activity activity;
    String jsonString;

    ServiceLocationWrapper serviceLocationWrapper;
    private ResponseCallback<ServiceLocationWrapper> responseCallback;

    public GetServiceDataClass(Activity activity, String url, String country) {
        this.activity = activity;
        this.url = url;
        this.country = country;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected ServiceLocationWrapper doInBackground(Void... voids) {
        try {
            if (InternetUtil.isInternetOn(activity)) {
                Request request = new Request(country);
                jsonString = InternetUtil.sendHttpPostRequest(url, request.asJsonObject().toString());
            }

            // When offline, jsonString stays null, so nothing is cached and the null result is
            // reported as a failure.
            if (!TextUtils.isEmpty(jsonString)) {
                SharedPrefUtil.saveStringToSharedPref(activity, SharedPrefUtil.SERVICE_LOCATIONS, jsonString);
                serviceLocationWrapper = ServiceLocationWrapper.buildServiceLocationWrapper(jsonString);
            }

        } catch (Exception e) {
            // Any exception during the request, the caching or the parsing returns null, which
            // also maps to onFailure.
            return null;
        }

        return serviceLocationWrapper;
    }

    @Override
    protected void onPostExecute(ServiceLocationWrapper serviceLocationWrapper) {
        super.onPostExecute(serviceLocationWrapper);

        if (responseCallback != null) {
            if (serviceLocationWrapper == null) {
                responseCallback.onFailure(null);
            } else {
                responseCallback.onSuccess(serviceLocationWrapper);
            }
        }
    }

    public void setResponseCallback(ResponseCallback<ServiceLocationWrapper> responseCallback) {
        this.responseCallback = responseCallback;
    }
}
