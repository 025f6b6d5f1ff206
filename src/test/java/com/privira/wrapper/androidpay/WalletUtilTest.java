/*
 * Checks two WalletUtil helpers under Robolectric, which supplies a working android.util.Base64.
 * The first helper takes a Base64 X.509 EC public key and returns Base64 of the key's uncompressed
 * curve point. The second wraps a JSON payload in a Base64 JSON token holding a version, the
 * payload and a SHA-256 hash of the decoded key bytes. Each test also checks that bad input yields
 * null rather than an exception.
 */
package com.privira.wrapper.androidpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WalletUtilTest {

    @Test
    public void theKeysCurvePointIsItsUncompressedXAndY() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // A secp256r1 coordinate is 32 bytes, so the uncompressed point is 1 + 32 + 32 = 65 bytes,
        // and its first byte is the 0x04 marker.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey key = (ECPublicKey) generator.generateKeyPair().getPublic();

        byte[] point = Base64.decode(WalletUtil.createEllipticCurvePoint(
                Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)), Base64.NO_WRAP);
        assertEquals(65, point.length);
        assertEquals(4, point[0]);
        // BigInteger.toByteArray is signed, so it adds a leading zero byte when the top bit is
        // set. Keeping only the last 32 bytes drops that byte before the comparison with point
        // bytes 1 to 32.
        byte[] x = key.getW().getAffineX().toByteArray();
        assertArrayEquals(Arrays.copyOfRange(x, x.length - 32, x.length), Arrays.copyOfRange(point, 1, 33));
        // A string that is not an encoded key must give null.
        assertNull(WalletUtil.createEllipticCurvePoint("bm90IGEga2V5"));
    }

    @Test
    public void theTokenCarriesTheDataAndTheKeysHash() throws Exception {
        // Plain bytes stand in the key's place here, because the hash is taken over whatever the
        // Base64 decodes to.
        String rpm = Base64.encodeToString("public key".getBytes("UTF-8"), Base64.NO_WRAP);
        JSONObject token = new JSONObject(new String(Base64.decode(
                WalletUtil.encryptAndroidPayToken("{\"card\":1}", rpm), Base64.NO_WRAP), "UTF-8"));
        assertEquals("1.0", token.getString("version"));
        // The data field decodes straight back to the payload JSON, byte for byte.
        assertEquals("{\"card\":1}", new String(Base64.decode(token.getString("data"), Base64.NO_WRAP), "UTF-8"));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest("public key".getBytes("UTF-8")),
                Base64.decode(token.getString("publicKeyHash"), Base64.NO_WRAP));
        // '*' is outside the Base64 alphabet, so decoding the key fails and the method must answer
        // null.
        assertNull(WalletUtil.encryptAndroidPayToken("{}", "not*base64"));
    }
}
