/*
 * Stand-in for Google Pay's PaymentsClient: the ready check answers from the stand-in's paid
 * switch (unpaid: not ready), and a payment needs the stand-in payment sheet (PaymentSheetActivity)
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class PaymentsClient {
    private final Activity activity;

    PaymentsClient(Activity activity) {
        this.activity = activity;
    }

    /** True only when a card payment is allowed and a payment method is ready (paid stand-in). */
    public Task<Boolean> isReadyToPay(final IsReadyToPayRequest request) {
        return new Task<>(() -> Wallet.paid
                && request.getAllowedPaymentMethods().contains(WalletConstants.PAYMENT_METHOD_CARD));
    }

    /** Fails with the payment sheet to show: the user has to pick and confirm in it. */
    public Task<PaymentData> loadPaymentData(final PaymentDataRequest request) {
        return new Task<>(() -> {
            throw new AutoResolveHelper.ResolutionRequired(PaymentSheetActivity.intentFor(activity, request));
        });
    }
}
