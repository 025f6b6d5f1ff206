/*
 * Talks to the ordering server through a Volley request queue: it fetches the most recent previous
 * order, re-submits a previous order to a store, then polls the order tracker until the new order
 * becomes visible, fails, or hits the poll limit. One lazily created instance holds the queue and
 * a base URL read from shared preferences when it is built. A successful submit resets the shared
 * poll counter and schedules the first status check three seconds later, and each check that is
 * neither visible nor failed schedules the next one. Results reach callers only through
 * ResponseHandler callbacks: ErrorEvent objects for submit errors and plain strings for fetch
 * errors.
 */
package com.privira.wrapper.networking;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import au.com.bralenor.olo.android.app.model.QuickOrderSummary;
import au.com.bralenor.olo.android.app.model.ResponseStatus;
import au.com.bralenor.olo.android.app.model.Store;
import au.com.bralenor.olo.android.app.util.DefaultGsonBuilder;
import au.com.bralenor.olo.android.app.util.SharedPrefUtil;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Timer;
import java.util.TimerTask;

public class WatchAPIService {
    public static final String PATH_WATCH_API = "WatchApi";
    public static final String PATH_GET_PREVIOUS_ORDERS = "GetOrders";
    public static final String PATH_SUBMIT_ORDER = "PlaceOrder";
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String TAG = "WatchAPIService";
    /**
     * Delay before each status check, turned into milliseconds for the Timer; with the ten-check
     * limit, polling spans about thirty seconds plus request time.
     */
    public static final int POLL_INTERVAL_IN_SECS = 3;

    /**
     * The single instance handed out by getInstance.
     */
    private static WatchAPIService instance;

    /**
     * Read once when the instance is built, so a later change to the stored home URL is not seen
     * by this instance.
     */
    private String baseURL;
    /**
     * Timer of the latest scheduled status check; replaced on every poll.
     */
    private Timer pollTimer;
    private RequestQueue mRequestQueue;
    /**
     * Status responses received since the last successful submit; it is shared by the whole
     * instance and decides when polling stops.
     */
    private int pollCount;

    /*
     * Singleton
     */
    private WatchAPIService(Context context) {
        // The application context is kept because the singleton outlives any screen that first
        // asks for it.
        Context appContext = context.getApplicationContext();
        mRequestQueue = Volley.newRequestQueue(appContext);
        baseURL = SharedPrefUtil.getOLOHomeUrlFromSharedPref(appContext);
    }

    /**
     * Only the first caller's context is used; later contexts are ignored once the instance
     * exists.
     */
    public static WatchAPIService getInstance(Context context) {
        if (instance == null) {
            instance = new WatchAPIService(context);
        }
        return instance;
    }


    /**
     * Fetch the most recent previous order from the server.
     */
    public void fetchOrder(ResponseHandler<QuickOrderSummary> handler) {
        _fetchOrder(handler);
    }

    /**
     * Re-submit a previous order to the server.
     */
    public void submitOrder(String prevOrderId, String storeNo, boolean allowDuplicate,
                            ResponseHandler<String> handler) {
        _submitOrder(prevOrderId, storeNo, allowDuplicate, handler);
    }

    /**
     * Posts a form-encoded place-order request; success is reported only later by the status poll,
     * while failures are reported from here.
     */
    public void _submitOrder(final String orderId, final String storeNo, final boolean allowDuplicate,
                             final ResponseHandler<String> handler) {
        Log.d(TAG, "Logged in. Trying to submit the order");

        // Missing ids are reported at once and no request is queued; empty strings are not caught
        // here.
        if (orderId == null ||storeNo == null) {
            Log.d(TAG,"No order Id or store number.");
            handler.onError(new ErrorEvent("Error submitting order", "Invalid order submission data"));
            return;
        }

        // The target is the base URL followed by the WatchApi and PlaceOrder path segments.
        final String url = Uri.parse(baseURL)
                .buildUpon()
                .appendPath(PATH_WATCH_API)
                .appendPath(PATH_SUBMIT_ORDER)
                .toString();
        Log.d(TAG, "POST to url: " + url);

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = DefaultGsonBuilder.getGson();
                            // On success the status message carries the new order id, which
                            // becomes the target of the status poll.
                            ResponseStatus summary = gson.fromJson(response, ResponseStatus.class);
                            if (!summary.isError()) {
                                String newOrderId = summary.getStatusMessage();
                                Log.d(TAG, "Order processed successfully: " + newOrderId);
                                // Resetting before the first poll gives each submission its own
                                // budget of ten status checks.
                                pollCount = 0;
                                pollForOrderStatus(newOrderId, handler);
                            } else {
                                Log.d(TAG, "Error processing the order - " + summary.getStatusMessage());
                                // An empty or missing server message falls back to a generic text
                                // so the handler always gets something to show.
                                String errorMsg = summary.getStatusMessage();
                                ErrorEvent error = new ErrorEvent(
                                        "Error submitting order",
                                        ((errorMsg == null || errorMsg.isEmpty()) ? "Error submitting order" : errorMsg)
                                );
                                handler.onError(error);
                            }

                        } catch (Exception e) {
                            // Any failure while parsing or reading the response, including a null
                            // summary, ends in the generic submit error.
                            e.printStackTrace();
                            ErrorEvent errorEvent = new ErrorEvent("Error submitting order", "Error submitting order");
                            handler.onError(errorEvent);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Network errors and timeouts carry no detail to the handler, only the
                        // generic message.
                        Log.e(TAG, (volleyError != null ? volleyError.toString() : "Error submitting order"));
                        ErrorEvent errorEvent = new ErrorEvent("Error submitting order", "Error submitting order");
                        handler.onError(errorEvent);
                    }
                }) {
            @Override
            public byte[] getBody() throws AuthFailureError {

                // Example: order "123", store "45", duplicates allowed gives
                // "fromOrderId=123&storeNo=45&allowDuplicate=true".
                String body = String.format("fromOrderId=%s&storeNo=%s&allowDuplicate=%s", orderId, storeNo, allowDuplicate ?
                        "true" : "false");
                return body.getBytes();
            }

            @Override
            public String getBodyContentType() {
                // Must match the form-encoded body built in getBody.
                return CONTENT_TYPE_FORM;
            }
        };

        Log.d(TAG, "Adding the submit order request to the request queue");
        // With no retries, a timed-out place-order post is not sent a second time by the queue.
        stringRequest.setRetryPolicy(new NoRetryPolicy());
        stringRequest.setShouldCache(false);
        mRequestQueue.add(stringRequest);
    }


    /**
     * Schedules one status check after the poll interval against base/en/Tracker/GetOrderStatus
     * with the order id as a query parameter; each unresolved answer calls this again.
     */
    private void pollForOrderStatus(String orderId, ResponseHandler<String> handler)
    {
        final String newOrderId = orderId;
        final ResponseHandler<String> responseHandler = handler;

        final String url = Uri.parse(baseURL)
                .buildUpon()
                .appendPath("en")
                .appendPath("Tracker")
                .appendPath("GetOrderStatus")
                .appendQueryParameter("orderId", orderId)
                .toString();

        // Cancelling the old timer stops a stale chain. A cancelled Timer cannot schedule again,
        // so a new one is created; it runs one task and then ends its thread.
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        pollTimer = new Timer();
        // A local reference lets the task cancel its own timer even after pollTimer has been
        // replaced by a newer poll.
        final Timer timer = pollTimer;
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run ends the timer thread after this one task; the request
                // itself runs on the Volley queue.
                timer.cancel();
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Counted before parsing, so every response, good or bad, uses up
                                // one of the ten checks.
                                pollCount ++;
                                // The response must be a JSON object with StatusCode, Visible and
                                // Final keys; any other reply tells the handler the order failed.
                                final int StatusCode;
                                final boolean visible;
                                final boolean finalStatus;
                                try {
                                    JsonObject result = new JsonParser().parse(response).getAsJsonObject();

                                    StatusCode = result.get("StatusCode").getAsInt();
                                    visible = result.get("Visible").getAsBoolean();
                                    finalStatus = result.get("Final").getAsBoolean();
                                } catch (RuntimeException e) {
                                    responseHandler.onError(new ErrorEvent("Error submitting order",
                                            "Error submitting order"));
                                    return;
                                }

                                // Visible means success with the id returned by the submit,
                                // whatever the final flag says.
                                if (visible) {
                                    responseHandler.onSuccess(newOrderId);
                                } else {
                                    // A final status that is not visible, or status code 371, means the order failed.
                                    if ((finalStatus&&(!visible))||(StatusCode == 371)) {
                                        responseHandler.onError(new ErrorEvent(
                                                "Error submitting order",
                                                "Error submitting order"
                                        ));
                                    } else {
                                        // If status is not finalised, keep polling
                                        if (pollCount < 10) {
                                            pollForOrderStatus(newOrderId, responseHandler);
                                        } else {
                                            responseHandler.onError(new ErrorEvent(
                                                    "Error submitting order",
                                                    "Error submitting order"
                                            ));
                                        }

                                    }
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Log.e(TAG, (volleyError != null ? volleyError.toString() : "Error fetching order status"));
                                // A network error ends the poll chain at once; no further status
                                // check is scheduled.
                                responseHandler.onError(new ErrorEvent("Error submitting order",
                                        volleyError != null ? volleyError.toString() : "Error"));
                            }
                        });

                // Each status check is one attempt; the poll chain itself supplies the retries.
                stringRequest.setRetryPolicy(new NoRetryPolicy());
                stringRequest.setShouldCache(false);
                mRequestQueue.add(stringRequest);
            }
        }, POLL_INTERVAL_IN_SECS * 1000);
    }

    /**
     * GETs base/WatchApi/GetOrders; an array reply is read as a list of orders, any other reply as
     * an error status.
     */
    private void _fetchOrder(final ResponseHandler<QuickOrderSummary> handler) {
        Log.d(TAG, "Logged in. Trying to fetch orders from server");
        final String url = Uri.parse(baseURL)
                .buildUpon()
                .appendPath(PATH_WATCH_API)
                .appendPath(PATH_GET_PREVIOUS_ORDERS)
                .toString();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (response == null) {
                            Log.d(TAG, "Fetch order - Received an empty response");
                            handler.onError("There was an error fetching your recent order");
                        }

                        try {
                            JsonParser jsonParser = new JsonParser();
                            JsonElement parsedElement = jsonParser.parse(response);
                            if (parsedElement instanceof JsonArray) {
                                // Expecting array of previous orders
                                JsonArray ordersArray = (JsonArray) parsedElement;
                                // Only element 0 is used; an empty array throws here and the catch
                                // below reports the generic message.
                                JsonObject quickOrderSummaryResponse = ordersArray.get(0).getAsJsonObject();
                                JsonObject basketOrder = quickOrderSummaryResponse.get("BasketOrder").getAsJsonObject();
                                Log.d(TAG, "Fetch order - Received a list of orders");
                                String formattedPrice = null;
                                // The price comes from BasketOrder.FormattedPrice.FormattedAmount
                                // and is attached after the summary is built from
                                // BasketOrder.Order.
                                formattedPrice = basketOrder.get("FormattedPrice").getAsJsonObject().get("FormattedAmount").getAsString();
                                JsonObject quickOrderSummaryObject = quickOrderSummaryResponse.get("BasketOrder").getAsJsonObject().get("Order").getAsJsonObject();
                                Gson gson = DefaultGsonBuilder.getGson();
                                QuickOrderSummary summary = gson.fromJson(quickOrderSummaryObject, QuickOrderSummary.class);
                                summary.setFormattedPrice(formattedPrice);
                                // The store is read from the Store field next to BasketOrder and
                                // attached to the summary before success is reported.
                                JsonObject storeObject = quickOrderSummaryResponse.get("Store").getAsJsonObject();
                                Store storeInfo = gson.fromJson(storeObject, Store.class);
                                summary.setStore(storeInfo);
                                handler.onSuccess(summary);
                            } else {
                                // Error response carrying a status message
                                JsonObject responseObject = (JsonObject) parsedElement;
                                String statusMessage = responseObject.get("StatusMessage").getAsString();
                                // An empty server message is replaced with the generic fetch error
                                // text.
                                handler.onError(statusMessage.isEmpty() ?
                                        "There was an error fetching your recent order" :
                                        statusMessage);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage());
                            handler.onError("There was an error fetching your recent order");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e(TAG, (volleyError != null ? volleyError.toString() : "Error fetching previous orders"));
                        handler.onError("There was an error fetching your recent order");
                    }
                });

        Log.d(TAG, "Adding the fetch order request to the request queue");
        // Not cached, so every fetch asks the server again.
        stringRequest.setShouldCache(false);
        stringRequest.setRetryPolicy(new NoRetryPolicy());
        mRequestQueue.add(stringRequest);
    }

    /*
        Retry policy with a long timeout and no retries
     */
    class NoRetryPolicy extends DefaultRetryPolicy {
        /**
         * 180000 ms is three minutes per attempt.
         */
        static final int TIMEOUT_IN_MS = 180000;

        NoRetryPolicy() {
            // Zero retries, so the backoff multiplier of 1.0 never comes into play.
            super(TIMEOUT_IN_MS, 0, 1.0f);
        }
    }
}
