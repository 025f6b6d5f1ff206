package au.com.bralenor.olo.android.app;

/**
 * Class for configuration
 */
public class Configuration {

    /**
     * These four are not final, so code elsewhere can reassign them at runtime and later readers
     * see the new value.
     */
    public static String APPLICATION = "androidWrapper";
    public static String VERSION = "1.1";
    public static String LANGUAGE = "en";
    public static String CURRENT_COUNTRY = "AU";
    /**
     * Follows the debug flag, so duplicate orders are allowed only in debug builds and never in
     * release.
     */
    public static final boolean ALLOW_ORDER_DUPLICATE = BuildConfig.DEBUG;

    public static final boolean GOOGLE_PAY_ENABLED                  = true;
    public static final boolean GooglePayEnvironmentProd            = true;

    public static final boolean ONE_TAP_ENABLED                     = true;

    /**
     * The system property olo.web_service_url points the app at another back end (e.g. this machine).
     */
    public static String WEB_SERVICE_URL = System.getProperty("olo.web_service_url", "https://services.app-backend.example/json/GetServiceLocations");

    public static String NUANCE_ENVIRONMENT = BuildConfig.DEBUG ? "PROD" : "PROD";

    /**
     * Hockey Development Flag
     */
    public static final boolean ENABLE_HOCKEY_APP       = BuildConfig.DEBUG;

    /**
     * Pizza Chef AR Feature flag
     */
    public static final boolean PIZZA_CHEF_AR_ENABLED = true;
}
