/*
 * Stand-in for Google Pay's PaymentData: what a paid payment sheet hands back in its result intent
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wallet;

import android.content.Intent;

public final class PaymentData {
    static final String EXTRA_TOKEN = "com.google.android.gms.wallet.PaymentData.token";
    static final String EXTRA_TOKEN_TYPE = "com.google.android.gms.wallet.PaymentData.tokenType";

    private final PaymentMethodToken paymentMethodToken;

    private PaymentData(PaymentMethodToken paymentMethodToken) {
        this.paymentMethodToken = paymentMethodToken;
    }

    /** Null when the intent carries no payment. */
    public static PaymentData getFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_TOKEN)) {
            return null;
        }
        return new PaymentData(new PaymentMethodToken(data.getIntExtra(EXTRA_TOKEN_TYPE, 0),
                data.getStringExtra(EXTRA_TOKEN)));
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }
}
