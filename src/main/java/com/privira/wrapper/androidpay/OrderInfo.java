package com.privira.wrapper.androidpay;

/**
 * The order the page hands to Google Pay, read with DefaultGsonBuilder (JSON key BasketPrice).
 */
public class OrderInfo {
    private double basketPrice;

    public double getBasketPrice() {
        return basketPrice;
    }
}
