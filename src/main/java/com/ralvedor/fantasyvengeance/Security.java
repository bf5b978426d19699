/*
 * Checks purchase data with SHA1withRSA against the public key from Config, and makes a random
 * developer payload for each purchase request.
 */
package com.ralvedor.fantasyvengeance;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.UUID;

public class Security {

    /**
     * Checks that signedData was signed with the private key that matches Config's public key.
     * Any fault (missing data, a bad key, an empty or bad signature) answers false.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and parsed as an X.509 RSA key anew on every call.
            byte[] key = Base64.decode(Config.getPublicKey(), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // BillingTest looks for this prefix on standard error.
            System.err.println("Purchase signature not verified: " + e);
            return false;
        }
    }

    public static String generateDeveloperPayload() {
        // A random UUID, so no two requests share a payload.
        return UUID.randomUUID().toString();
    }
}
