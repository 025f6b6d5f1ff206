package au.com.bralenor.olo.android.app.model;

import java.io.Serializable;

/**
 * One change to a product (for example type Topping, action Add), read with DefaultGsonBuilder.
 */
public class OrderItemChange implements Serializable {
    private String type;
    private String action;
    private String name;

    public String getType() {
        return type;
    }

    public String getAction() {
        return action;
    }
}
