/*
 * Checks that a Base64 signature matches some signed text under a Base64 X.509 RSA public key with
 * SHA1withRSA, and reports any empty input or any key, decoding or verification error as false
 * instead of throwing.
 */
package com.q1.sdk.pay.google.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    public SignatureVerifier() {
    }

    public static boolean verify(String publicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }

        try {
            // Base64.decode throws IllegalArgumentException on malformed text, and the catch below
            // turns that into false, just like an invalid key or a bad signature.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
