package com.google.android.gms.wallet;

/** Test aid, among the tests only: switches the Google Pay stand-in to paid (a ready card). */
public final class PaidWallet {
    private PaidWallet() {
    }

    public static void set(boolean paid) {
        Wallet.paid = paid;
    }
}
