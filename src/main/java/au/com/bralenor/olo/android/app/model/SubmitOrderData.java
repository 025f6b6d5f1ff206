/*
 * Serializable holder that pairs an order id with a store number; both are set in the constructor
 * and read through two getters.
 */
package au.com.bralenor.olo.android.app.model;

import java.io.Serializable;

public class SubmitOrderData  implements Serializable {
    String orderId;
    String storeNumber;

    public SubmitOrderData(String orderId, String storeNumber) {
        this.orderId = orderId;
        this.storeNumber = storeNumber;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getStoreNumber() {
        return storeNumber;
    }
}
