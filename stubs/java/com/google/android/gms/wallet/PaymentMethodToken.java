/*
 * Stand-in for Google Pay's PaymentMethodToken: the token made for the payment gateway
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wallet;

public final class PaymentMethodToken {
    private final int paymentMethodTokenizationType;
    private final String token;

    PaymentMethodToken(int paymentMethodTokenizationType, String token) {
        this.paymentMethodTokenizationType = paymentMethodTokenizationType;
        this.token = token;
    }

    public int getPaymentMethodTokenizationType() {
        return paymentMethodTokenizationType;
    }

    public String getToken() {
        return token;
    }
}
