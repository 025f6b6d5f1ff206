/*
 * Builds the ordered list of tracker stages shown for an order, picking a delivery or a pickup
 * template and returning fresh copies whose image names carry a language prefix. Both templates
 * are built lazily on the first call to getTrackerStatusList and kept in static fields, so stage
 * titles are resolved once, from the context passed on that first call, and reused afterwards. A
 * static context is shared by the two public entry points; each sets it before the private title
 * lookup reads it, so that lookup relies on a public method having run first.
 */
package com.privira.wrapper.data;

import android.content.Context;

import au.com.bralenor.olo.android.app.Configuration;
import au.com.bralenor.olo.android.app.Constants;
import au.com.bralenor.olo.android.app.R;
import au.com.bralenor.olo.android.app.TrackerStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Data store which contains translated status list for order tracker
 */
public class TrackerStatusDataStore {

    /**
     * Cached templates whose image names still hold the {LanguageCode} placeholder; they are
     * copied, never handed out.
     */
    private static List<TrackerStatus> trackerStatusTemplateListDelivery;
    private static List<TrackerStatus> trackerStatusTemplateListPickup;

    /**
     * Holds whichever context was passed to the most recent public call; the private title lookup
     * reads it.
     */
    private static Context mContext;

    /**
     * Stores the context first so the private overload, which has no context parameter, can
     * resolve string resources.
     */
    public static String GetTrackerStatusTitle(int statusCode, Context context) {
        mContext = context;
        return GetTrackerStatusTitle(statusCode);
    }

    /**
     * Maps a status code to its notification string; any unlisted code yields an empty string, and
     * PLACED_AT_STORE shares the notification_800 text with TIMED.
     */
    private static String GetTrackerStatusTitle(int statusCode) {
        switch (statusCode) {
            case Constants.ORDER_STATUS_TIMED:
                return mContext.getString(R.string.notification_800);
            case Constants.ORDER_STATUS_MAKING:
                return mContext.getString(R.string.notification_810);
            case Constants.ORDER_STATUS_READY_IN_STORE:
                return mContext.getString(R.string.notification_830);
            case Constants.ORDER_STATUS_DELIVERING:
                return mContext.getString(R.string.notification_850);
            case Constants.ORDER_STATUS_COMPLETE:
                return mContext.getString(R.string.notification_860);
            case Constants.ORDER_STATUS_COOKING:
                return mContext.getString(R.string.notification_820);
            case Constants.ORDER_STATUS_PLACED_AT_STORE:
                return mContext.getResources().getString(R.string.notification_800);
            default:
                return "";
        }
    }

    /**
     * Replace the language code placeholder in the image name with the current language prefix.
     */
    private static String GetTrackerImageName(String currentLanguage, String image) {
        // Example: image "{LanguageCode}tracker_pickup_order_complete.png" with language "de"
        // gives "fr_de_tracker_..." when the current country is fr and "de_tracker_..." otherwise;
        // language "en" in any case just drops the placeholder.
        String img = new String(image);
        if (!currentLanguage.equalsIgnoreCase("en")) {
            if (Configuration.CURRENT_COUNTRY.equalsIgnoreCase("fr")) {
                img = img.replace("{LanguageCode}", "fr_" + currentLanguage + "_");
            } else {
                img = img.replace("{LanguageCode}", currentLanguage + "_");
            }
        } else {
            img = img.replace("{LanguageCode}", "");
        }
        // Lowercasing after the swap means an upper-case language code such as "DE" still yields
        // "de_" in the final name.
        return img.toLowerCase();
    }

    /**
     * Get status list for order tracker
     */
    public static List<TrackerStatus> getTrackerStatusList(String orderType, String currentLanguage,  Context context) {
        // Must be set before the templates are built below, because building them resolves titles
        // through this context.
        mContext = context;
        // Delivery orders
        if (trackerStatusTemplateListDelivery == null) {
            // Seven delivery stages in display order; titles resolved here stay cached, so later
            // calls with another context reuse them.
            trackerStatusTemplateListDelivery = new ArrayList<>();
            // Arguments follow the copy at the end of this method: code, image, average duration,
            // final flag, title, needle flag; only COMPLETE is final, and the needle shows for
            // MAKING, COOKING, READY_IN_STORE and DELIVERING.
            trackerStatusTemplateListDelivery.add(new TrackerStatus(Constants.ORDER_STATUS_PLACED_AT_STORE, "{LanguageCode}tracker_delivery_placing_order.png", 1, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_PLACED_AT_STORE), false));
            trackerStatusTemplateListDelivery.add(new TrackerStatus(Constants.ORDER_STATUS_TIMED, "{LanguageCode}tracker_delivery_timed_order.png", 1, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_TIMED), false));
            trackerStatusTemplateListDelivery.add(new TrackerStatus(Constants.ORDER_STATUS_MAKING, "{LanguageCode}tracker_delivery_making_order.png", 3, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_MAKING), true));
            trackerStatusTemplateListDelivery.add(new TrackerStatus(Constants.ORDER_STATUS_COOKING, "{LanguageCode}tracker_delivery_cooking_order.png", 9, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_COOKING), true));
            trackerStatusTemplateListDelivery.add(new TrackerStatus(Constants.ORDER_STATUS_READY_IN_STORE, "{LanguageCode}tracker_delivery_ready_in_store.png", 1, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_READY_IN_STORE), true));
            trackerStatusTemplateListDelivery.add(new TrackerStatus(Constants.ORDER_STATUS_DELIVERING, "{LanguageCode}tracker_delivery_delivering_order_now.png", 15, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_DELIVERING), true));
            trackerStatusTemplateListDelivery.add(new TrackerStatus(Constants.ORDER_STATUS_COMPLETE, "{LanguageCode}tracker_delivery_order_complete.png", 1, true, GetTrackerStatusTitle(Constants.ORDER_STATUS_COMPLETE), false));
        }
        // Pickup orders
        if (trackerStatusTemplateListPickup == null) {
            // Pickup has six stages: the delivery list minus DELIVERING, with the same durations
            // and flags.
            trackerStatusTemplateListPickup = new ArrayList<>();
            trackerStatusTemplateListPickup.add(new TrackerStatus(Constants.ORDER_STATUS_PLACED_AT_STORE, "{LanguageCode}tracker_pickup_placing_order.png", 1, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_PLACED_AT_STORE), false));
            trackerStatusTemplateListPickup.add(new TrackerStatus(Constants.ORDER_STATUS_TIMED, "{LanguageCode}tracker_pickup_timed_order.png", 1, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_TIMED), false));
            trackerStatusTemplateListPickup.add(new TrackerStatus(Constants.ORDER_STATUS_MAKING, "{LanguageCode}tracker_pickup_making_order.png", 3, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_MAKING), true));
            trackerStatusTemplateListPickup.add(new TrackerStatus(Constants.ORDER_STATUS_COOKING, "{LanguageCode}tracker_pickup_cooking_order.png", 9, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_COOKING), true));
            trackerStatusTemplateListPickup.add(new TrackerStatus(Constants.ORDER_STATUS_READY_IN_STORE, "{LanguageCode}tracker_pickup_ready_for_pickup.png", 1, false, GetTrackerStatusTitle(Constants.ORDER_STATUS_READY_IN_STORE), true));
            trackerStatusTemplateListPickup.add(new TrackerStatus(Constants.ORDER_STATUS_COMPLETE, "{LanguageCode}tracker_pickup_order_complete.png", 1, true, GetTrackerStatusTitle(Constants.ORDER_STATUS_COMPLETE), false));
        }

        List<TrackerStatus> trackerStatusListReturn = new ArrayList<>();

        List<TrackerStatus> trackerStatusTemplateList = null;
        // Any order type other than "delivery" (ignoring case) falls back to the pickup stages; a
        // null order type throws here.
        if (orderType.equalsIgnoreCase("delivery")) {
            trackerStatusTemplateList = trackerStatusTemplateListDelivery;
        } else {
            trackerStatusTemplateList = trackerStatusTemplateListPickup;
        }

        for (TrackerStatus trackerStatus : trackerStatusTemplateList) {
            String img = GetTrackerImageName(currentLanguage, trackerStatus.imageUrl);

            // A new object per stage keeps the cached template's placeholder intact, so a later
            // call with another language still resolves correctly.
            TrackerStatus ts = new TrackerStatus(trackerStatus.statusCode, img, trackerStatus.averageDuration,
                    trackerStatus.isFinal, trackerStatus.statusText, trackerStatus.showTrackerNeedle);
            trackerStatusListReturn.add(ts);
        }

        // A new list on every call, so callers may change it without touching the cache.
        return trackerStatusListReturn;
    }
}
