package com.privira.wrapper.androidpay;

import au.com.bralenor.olo.android.app.util.DefaultGsonBuilder;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.interfaces.ECPublicKey;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.math.ec.ECPoint;
import org.spongycastle.util.encoders.Base64;

/**
 * A class of static methods for android pay wallet activity
 */
public class WalletUtil {

    /**
     * Built from the double 1E6, which is exactly representable, so the value is exactly 1000000.
     */
    private static final BigDecimal MICROS = new BigDecimal(1E6);

    private WalletUtil() {
    }

    /**
     * Parses a JSON-formatted {@link OrderInfo} description and return its corresponding
     * java object (and it's embedded objects).
     *
     * @param jsonOrderInfo the {@link OrderInfo} JSON-formatted description.
     * @return the corresponding {@code OrderInfo} object.
     * @throws Exception if a parsing error occurs.
     */
    public static OrderInfo processJsonOrderInfo(String jsonOrderInfo) throws Exception {
        // Throws if the text is not valid JSON or its top level is not an object. Nothing here
        // catches it; the caller gets the exception.
        JsonObject jsonOrderInfoObject = new JsonParser().parse(jsonOrderInfo).getAsJsonObject();

        Gson gson = DefaultGsonBuilder.getGson();
        OrderInfo orderInfoObject = gson.fromJson(jsonOrderInfoObject, OrderInfo.class);
        return orderInfoObject;
    }

    /**
     * Extracts the uncompressed elliptic curve point from a public key.
     *
     * @param appibsPublicKeyBase64 base64-encoded X.509 public key
     * @return the base64-encoded point, or null on failure
     */
    public static String createEllipticCurvePoint(final String appibsPublicKeyBase64) {
        try {
            // The "SC" lookup below needs this provider registered. If it is already installed,
            // the call leaves the existing position unchanged.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
            byte[] encryptedPublicKey = Base64.decode(appibsPublicKeyBase64);
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "SC");
            ECPublicKey publicKey = (ECPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(encryptedPublicKey));
            ECPoint ecPoint = publicKey.getQ();
            // false selects the uncompressed encoding: a 0x04 prefix followed by X and Y. On a
            // 256-bit curve that is 1 + 32 + 32 = 65 bytes.
            byte[] rawEcPoint = ecPoint.getEncoded(false);
            return Base64.toBase64String(rawEcPoint);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Wraps the checkout token into a payment token JSON holding the base64-encoded token and
     * the SHA-256 hash of the public key, then base64-encodes the whole JSON.
     *
     * @param checkoutToken the checkout information
     * @param rpm base64-encoded public key
     * @return the encoded payment token, or null on failure
     */
    public static String encryptAndroidPayToken(final String checkoutToken, final String rpm) {
        JSONObject object = null;
        try {
            // The token bytes use the platform default charset. NO_WRAP keeps the Base64 output on
            // one line.
            String paymentInfoEncrypted = android.util.Base64.encodeToString(checkoutToken.getBytes(), android.util.Base64.NO_WRAP);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            // rpm must be valid Base64. Otherwise decode throws and the method returns null.
            byte[] rpmHash = messageDigest.digest(android.util.Base64.decode(rpm, android.util.Base64.NO_WRAP));
            String publicKeyHash = new String(android.util.Base64.encode(rpmHash, android.util.Base64.NO_WRAP));
            object = new JSONObject();
            object.put("publicKeyHash", publicKeyHash);
            object.put("version", "1.0");
            object.put("data", paymentInfoEncrypted);
            // The whole JSON object is Base64-encoded again, so the result holds a Base64 "data"
            // field nested inside Base64.
            return android.util.Base64.encodeToString(object.toString().getBytes(), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null address yields an empty object. org.json drops any field whose getter returns null,
     * so those keys are left out.
     */
    private static JSONObject toJsonObject(UserAddress address) throws JSONException {
        JSONObject object = new JSONObject();
        if (address != null) {
            object.put("name", address.getName());
            object.put("address1", address.getAddress1());
            object.put("address2", address.getAddress2());
            object.put("address3", address.getAddress3());
            object.put("city", address.getLocality());
            object.put("companyName", address.getCompanyName());
            object.put("countryCode", address.getCountryCode());
            object.put("phoneNumber", address.getPhoneNumber());
            object.put("postalCode", address.getPostalCode());
            object.put("state", address.getAdministrativeArea());
        }
        return object;
    }
}
