/* Stand-in for the Google Play in-app billing helper's purchase: the store's JSON and its signature. */
package com.ralvedor.fantasyvengeance.inapputil;

public class Purchase {

    private final String originalJson;
    private final String signature;

    Purchase(String originalJson, String signature) {
        // Google's Purchase parses this JSON and throws JSONException on bad input, but this stub
        // keeps it unread.
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
