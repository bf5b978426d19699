/*
 * Holds the Google Play public key that Security checks purchase signatures against.
 */
package com.ralvedor.fantasyvengeance;

public class Config {

    // The app's base64-encoded RSA public key from the Google Play developer console.
    private static final String PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    public static String getPublicKey() {
        return PUBLIC_KEY;
    }
}
