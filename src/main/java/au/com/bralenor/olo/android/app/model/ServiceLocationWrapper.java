/*
 * Parses a JSON object whose ServiceLocations entry holds a list of service code and URL pairs,
 * then looks up URLs by code. buildServiceLocationWrapper creates and parses in one step.
 * getUrlByServiceCode reads the list that parsing leaves behind, and returns null when parsing
 * produced no list or when no code matches.
 */
package au.com.bralenor.olo.android.app.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLocationWrapper {
    public static String TAG_SERVICE_LOCATION = "ServiceLocations";

    /**
     * These codes are the values passed to getUrlByServiceCode to find each service's URL.
     */
    public static String ORDER_SERVICE_CODE = "OrderService";
    public static String CUSTOMER_SERVICE_CODE = "CustomerService";
    public static String ON_TIME_COOKING_CODE = "OnTimeCooking";
    public static String NAVIGATION_GRAPH_CODE = "NavigationGraph";
    public static String VOUCHER_VIEW_CODE = "VoucherView";

    private List<ServiceLocation> serviceLocationList;

    public static ServiceLocationWrapper buildServiceLocationWrapper(String jsonString) {
        ServiceLocationWrapper wrapper = new ServiceLocationWrapper();
        wrapper.parseJson(jsonString);
        return wrapper;
    }

    private void parseJson(String jsonString) {
        try {
            JSONObject obj = new JSONObject(jsonString);
            // getString throws JSONException when the key is missing, and the catch below turns
            // that into a null list. An empty value also leaves the list null.
            String data = obj.getString(TAG_SERVICE_LOCATION);
            if (!TextUtils.isEmpty(data)) {
                Gson gson = new Gson();
                serviceLocationList = gson.fromJson(data, new TypeToken<List<ServiceLocation>>() {
                }.getType());
            }
        } catch (JSONException e) {
            serviceLocationList = null;
        }
    }

    public String getUrlByServiceCode(String serviceCode) {
        if (serviceLocationList == null) {
            return null;
        }
        for (ServiceLocation location : serviceLocationList) {
            // The first entry whose code equals the argument wins. Matching is case-sensitive, so
            // orderservice does not find OrderService.
            if (location.getServiceCode().equals(serviceCode)) {
                return location.getUrl();
            }
        }
        return null;
    }
}
