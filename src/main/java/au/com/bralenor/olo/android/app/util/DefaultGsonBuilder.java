package au.com.bralenor.olo.android.app.util;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Defaulted Gson builder configures required parameters for google
 * Gson object parser.
 */

public class DefaultGsonBuilder {

    public static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // UPPER_CAMEL_CASE maps a Java field such as orderId to the JSON key OrderId, in both
        // directions.
        gsonBuilder = gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE);
        return gsonBuilder.create();
    }
}
