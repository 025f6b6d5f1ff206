package au.com.bralenor.olo.android.app.model;

import java.io.Serializable;

/**
 * Delivery address of a previous order, read with DefaultGsonBuilder and passed on to the watch.
 */
public class Address implements Serializable {
    private String streetAddress;
    private String suburb;
    private String postCode;
}
