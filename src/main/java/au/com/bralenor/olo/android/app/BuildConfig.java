package au.com.bralenor.olo.android.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "au.com.bralenor.olo.android.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "au";
  public static final String CUSTOMER_SERVICE_CODE = "CustomerService";
  public static final String NAVIGATION_GRAPH_CODE = "NavigationGraph";
  public static final String ON_TIME_COOKING_CODE = "OnTimeCooking";
  public static final String ORDER_SERVICE_CODE = "OrderService";
  public static final String TAG_SERVICE_LOCATION = "ServiceLocations";
  public static final int VERSION_CODE = 804;
  public static final String VERSION_NAME = "2.8.3";
  public static final String VOUCHER_VIEW_CODE = "VoucherView";
}
