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

    private Wallet() {
    }

    public static PaymentsClient getPaymentsClient(Activity activity, WalletOptions options) {
        return new PaymentsClient(activity, options);
    }

    public static final class WalletOptions {
        private final int environment;

        private WalletOptions(int environment) {
            this.environment = environment;
        }

        public int getEnvironment() {
            return environment;
        }

        public static final class Builder {
            private int environment = WalletConstants.ENVIRONMENT_PRODUCTION;

            public Builder setEnvironment(int environment) {
                this.environment = environment;
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions(environment);
            }
        }
    }
}
