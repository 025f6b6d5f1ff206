package au.com.bralenor.olo.android.app.model;

import java.io.Serializable;

/**
 * The store of a previous order, read with DefaultGsonBuilder and passed on to the watch.
 */
public class Store implements Serializable {
    private String storeNo;
    private String name;
}
