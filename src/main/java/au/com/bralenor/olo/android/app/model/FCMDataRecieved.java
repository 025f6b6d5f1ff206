/*
 * Copies the known keys of an FCM message's data map into string fields, then offers boolean
 * checks that classify the message by which of those fields are non-empty. The constructor sets
 * every field, and the checks only read them. The checks do not exclude each other, so one message
 * can pass several; for example, a map with OrderStatus, OrderId and message makes both
 * orderStatusOnly and GPSNotificationMessageOnly true.
 */
package au.com.bralenor.olo.android.app.model;

import android.text.TextUtils;

import java.util.Map;

/**
 * class that parses the data of a received FCM message
 */
public class FCMDataRecieved {

    public static final String MESSAGE = "message";
    public static final String STORE_NUMBER = "StoreNumber";
    public static final String VOUCHER_CODE = "VoucherCode";
    public static final String SERVICE_METHOD = "ServiceMethod";
    public static final String ORDER_ID = "OrderId";
    public static final String ORDER_STATUS = "OrderStatus";

    public String message = null;
    public String storeNoStr = null;
    public String voucherCode = null;
    public String serviceMethod = null;
    public String orderId = null;
    public String orderStatus = null;

    /**
     * Keys that are absent leave their field null. Each present value goes through toString, so a
     * non-string value is stored as its string form.
     */
    public FCMDataRecieved(Map data) {
        if (data.containsKey(MESSAGE)) {
            message = data.get(MESSAGE).toString();
        }

        if (data.containsKey(STORE_NUMBER)) {
            storeNoStr = data.get(STORE_NUMBER).toString();
        }

        if (data.containsKey(VOUCHER_CODE)) {
            voucherCode = data.get(VOUCHER_CODE).toString();
        }

        if (data.containsKey(SERVICE_METHOD)) {
            serviceMethod = data.get(SERVICE_METHOD).toString();
        }

        if (data.containsKey(ORDER_ID)) {
            orderId = data.get(ORDER_ID).toString();
        }

        if (data.containsKey(ORDER_STATUS)) {
            orderStatus = data.get(ORDER_STATUS).toString();
        }
    }

    public boolean orderStatusOnly() {
        // TextUtils.isEmpty treats null and the empty string alike, so a missing key and an empty
        // value give the same answer in every check.
        return !TextUtils.isEmpty(orderStatus);
    }

    public boolean campaignNotificationForVoucherActivity() {
        return !TextUtils.isEmpty(storeNoStr) && !TextUtils.isEmpty(voucherCode);
    }

    /**
     * This check is the exact negation of campaignNotificationForVoucherActivity: it is true as
     * soon as either the store number or the voucher code is missing or empty.
     */
    public boolean campaignNotificationMessageOnly() {
        return TextUtils.isEmpty(storeNoStr) || TextUtils.isEmpty(voucherCode);
    }

    /**
     * The check needs both an order id and a message text; either one alone gives false.
     */
    public boolean GPSNotificationMessageOnly() {
        return !TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(message);
    }

    @Override
    public String toString() {
        return "MESSAGE received: " + "message: " + message + " storeNr " + storeNoStr + " voucherCode " + voucherCode + " orderId " + orderId + " orderStatus " + orderStatus;
    }

}
