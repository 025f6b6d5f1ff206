/*
 * Stand-in for Google Pay's payment sheet: checks the payment request and ends at once. Unpaid (the
 * stand-in's answer) it closes without payment (RESULT_CANCELED); a request it cannot serve ends in
 * AutoResolveHelper.RESULT_ERROR; only when a test has set the stand-in paid does it hand back a
 * gateway token (RESULT_OK)
 * (the Play services app is not on this machine; see README "Stand-ins").
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.UUID;

public class PaymentSheetActivity extends Activity {
    private static final String EXTRA_PRICE = "price";
    private static final String EXTRA_CURRENCY = "currency";
    private static final String EXTRA_CARD_ALLOWED = "cardAllowed";
    private static final String EXTRA_NETWORKS = "networks";
    private static final String EXTRA_TOKEN_TYPE = "tokenType";
    private static final String EXTRA_GATEWAY = "gateway";
    private static final String EXTRA_GATEWAY_MERCHANT_ID = "gatewayMerchantId";
    private static final String EXTRA_ERROR = "error";

    static Intent intentFor(Context context, PaymentDataRequest request) {
        Intent intent = new Intent(context, PaymentSheetActivity.class);
        TransactionInfo info = request.getTransactionInfo();
        if (info != null) {
            intent.putExtra(EXTRA_PRICE, info.getTotalPrice());
            intent.putExtra(EXTRA_CURRENCY, info.getCurrencyCode());
        }
        intent.putExtra(EXTRA_CARD_ALLOWED, request.getAllowedPaymentMethods().contains(WalletConstants.PAYMENT_METHOD_CARD));
        CardRequirements cards = request.getCardRequirements();
        intent.putExtra(EXTRA_NETWORKS, cards == null ? 0 : cards.getAllowedCardNetworks().size());
        PaymentMethodTokenizationParameters params = request.getPaymentMethodTokenizationParameters();
        if (params != null) {
            intent.putExtra(EXTRA_TOKEN_TYPE, params.getPaymentMethodTokenizationType());
            intent.putExtra(EXTRA_GATEWAY, params.getParameters().getString("gateway"));
            intent.putExtra(EXTRA_GATEWAY_MERCHANT_ID, params.getParameters().getString("gatewayMerchantId"));
        }
        return intent;
    }

    static Intent errorIntent(Context context, int statusCode) {
        return new Intent(context, PaymentSheetActivity.class).putExtra(EXTRA_ERROR, statusCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        if (in.hasExtra(EXTRA_ERROR) || !servable(in)) {
            setResult(AutoResolveHelper.RESULT_ERROR, new Intent().putExtra(AutoResolveHelper.EXTRA_STATUS,
                    in.getIntExtra(EXTRA_ERROR, WalletConstants.ERROR_CODE_DEVELOPER_ERROR)));
        } else if (!Wallet.paid) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putExtra(PaymentData.EXTRA_TOKEN_TYPE, in.getIntExtra(EXTRA_TOKEN_TYPE, 0))
                    .putExtra(PaymentData.EXTRA_TOKEN, gatewayToken(in)));
        }
        finish();
    }

    /** A card payment on at least one network, a positive amount and currency, and a gateway. */
    private static boolean servable(Intent in) {
        try {
            return in.getBooleanExtra(EXTRA_CARD_ALLOWED, false)
                    && in.getIntExtra(EXTRA_NETWORKS, 0) > 0
                    && new BigDecimal(in.getStringExtra(EXTRA_PRICE)).signum() > 0
                    && in.getStringExtra(EXTRA_CURRENCY) != null
                    && in.getIntExtra(EXTRA_TOKEN_TYPE, 0) == WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY
                    && in.getStringExtra(EXTRA_GATEWAY) != null && !in.getStringExtra(EXTRA_GATEWAY).isEmpty();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The paid token is a JSON object built here from the request's own gateway, merchant id,
     * amount and currency plus a random paymentId. The real Google Pay sheet does not build its
     * token from these request fields; its token comes from Google Pay for the named gateway.
     */
    private static String gatewayToken(Intent in) {
        try {
            return new JSONObject()
                    .put("gateway", in.getStringExtra(EXTRA_GATEWAY))
                    .put("gatewayMerchantId", in.getStringExtra(EXTRA_GATEWAY_MERCHANT_ID))
                    .put("amount", in.getStringExtra(EXTRA_PRICE))
                    .put("currencyCode", in.getStringExtra(EXTRA_CURRENCY))
                    .put("paymentId", UUID.randomUUID().toString())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
