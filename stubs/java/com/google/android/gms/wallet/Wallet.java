/*
 * Stand-in for Google Pay's Wallet entry point. This stand-in answers unpaid: no payment method is
 * ready and the payment sheet ends without payment. Only test code (in this package, among the
 * tests) can switch it to paid
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wallet;

import android.app.Activity;

public final class Wallet {
    /** Unpaid unless a test sets it; no app code or setting reaches it. */
    static boolean paid = false;

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient(activity);
    }

    public static final class WalletOptions {
        public static final class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
