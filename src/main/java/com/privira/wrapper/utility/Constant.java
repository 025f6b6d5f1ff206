/*
 * Holds shared static values: a receiver action string built from the package name, several string
 * keys, and the Google Pay environment, merchant name and currency.
 */
package com.privira.wrapper.utility;

import com.google.android.gms.wallet.WalletConstants;

public class Constant {

    public static final String PACKAGE_NAME = "com.privira.wrapper.utility";

    /**
     * Resolves to "com.privira.wrapper.utility.RECEIVER".
     */
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";

    /**
     * Unlike the final fields, these four string keys are plain static fields and can be
     * reassigned at runtime.
     */
    public static String TrackerRedirect = "trackerRedirect";

    public static String AdyenResponese = "adyenResponse";

    public static String GoogleOAuthResponse = "dominosoauth";

    public static String TrackerOrder = "Tracker?order=";

    /**
     * Google Pay environment type.
     */
    public static final int WALLET_ENVIRONMENT                  = WalletConstants.ENVIRONMENT_PRODUCTION;
    public static final String MERCHANT_NAME                    = "Example Merchant";
    /**
     * GooglePayJavascriptInterface uses this currency for every transaction it builds.
     */
    public static final String CURRENCY_CODE_AUD                = "AUD";

}
