/*
 * Gathers string keys, intent action names, slash-prefixed message paths, permission request
 * codes, order status codes and user-facing error texts into one class of static constants, so
 * separate modules can agree on the same values. No member is derived from another; each is a
 * literal, so a change to one value has to be made here and matched by every reader or writer that
 * relies on it.
 */
package au.com.bralenor.olo.android.app;

/**
 * Class to contain all the global constants used by modules within application
 */
public class Constants {

    /**
     * Carries the same text as BuildConfig.VERSION_NAME but is a separate literal, so the two
     * agree only while both are edited together.
     */
    public static final String VERSION_NO = "2.8.3";
    public static final String EXTRA_TRACKER_INFO = "extra_tracker_info";
    public static final String EXTRA_TRACKER_UPDATE = "extra_tracker_update";
    public static final String ACTION_POLL_TRACKER = "action_poll_tracker";
    public static final String ACTION_START_TRACKER = "action_start_tracker";
    public static final String ACTION_START_DRU = "action_start_dru";
    public static final String ACTION_HIDE_DRU = "action_hide_dru";
    public static final String ACTION_UPDATE_TRACKER = "action_update_tracker";
    /**
     * The two request codes differ so a permission result can be matched to the request that
     * raised it: voice recording here and fine location next.
     */
    public static final int PERMISSIONS_REQUEST_RECORD_VOICE = 201;
    public static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 202;
    public static final int ANIMATION_FRAME_DELAY = 100;
    public static final String ACTION_LOCATION_PROCESSED = "action_location_processed";
    public static final String ACTION_SEND_DATA = "action_send_data";
    public static final String DATA_REQUEST = "put_data_request";
    /**
     * Each path begins with a slash and names one kind of message, such as submitting or fetching
     * an order or a login change.
     */
    public static final String PATH_LAST_ORDER_TRACKER_NOTIFICATION = "/last_order_tracker_notification";
    public static final String PATH_START_TRACKER_SERVICE = "/start_tracker_service";
    public static final String PATH_TRACKER_NOTIFICATION = "/tracker_notification";
    public static final String PATH_DISMISS_NOTIFICATIONS = "/dismiss_notification";
    public static final String PATH_SUBMIT_ORDER = "/submit_order";
    public static final String PATH_ORDER = "/order";
    public static final String PATH_FETCH_ORDER = "/fetch_order";
    public static final String PATH_SUBMIT_ORDER_STATUS = "/submit_order_status";
    public static final String PATH_USER_LOGIN = "/user_log_in";
    public static final String PATH_USER_LOGOUT = "/user_log_out";
    public static final String KEY_ORDER = "order";
    public static final String KEY_COUNT = "count";
    public static final String KEY_SUBMIT_ORDER_STATUS = "submit_order_status";
    public static final String KEY_SUBMIT_ORDER_STATUS_MSG = "submit_order_status_message";
    public static final String KEY_FETCH_ORDER_STATUS = "fetch_order_status";
    public static final String KEY_FETCH_ORDER_ERROR_MSG = "submit_order_status_message";
    public static final String KEY_IS_LOGGED_IN = "is_logged_in";
    public static final String KEY_TRACKER_UPDATE = "initial_tracker_update";
    public static final String EXTRA_BUNDLE = "extra_bundle";

    /**
     * Status codes rise in the order the stages are listed, from placed at store through timed,
     * making, cooking, ready and delivering to complete.
     */
    public static final int ORDER_STATUS_PLACED_AT_STORE = 400;
    public static final int ORDER_STATUS_TIMED = 800;
    public static final int ORDER_STATUS_MAKING = 810;
    public static final int ORDER_STATUS_COOKING = 820;
    public static final int ORDER_STATUS_READY_IN_STORE = 830;
    public static final int ORDER_STATUS_DELIVERING = 850;
    public static final int ORDER_STATUS_COMPLETE = 860;

    public static final String ERROR_SUBMITTING_ORDER = "Error submitting order";
    public static final String ERROR_SUBMITTING_ORDER_INCOMPLETE_INFO = "Incomplete order information";
    public static final String ERROR_FETCHING_ORDER = "There was an error fetching your recent order";

    public static final String OLO_DEEP_LINK_SOURCE = "from-offers-menu";
    public static final String OFFERS_ORDERS_URL = "offers-orders-url";
    public static final String OFFERS_EXTRA_STRING_DATA = "offers-extra-string-data";
    public static final String OFFERS_EXTRA_NUM_DATA = "offers-extra-num-data";


}
