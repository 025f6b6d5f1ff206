package au.com.bralenor.olo.android.app.model;

import java.io.Serializable;

/**
 * Payment of a previous order, read with DefaultGsonBuilder and passed on to the watch.
 */
public class PaymentSummary implements Serializable {
    private String paymentMethod;
}
