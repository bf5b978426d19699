/*
 * Stand-in for the Google Play in-app billing helper: the Play Store is not here.
 * It answers unpaid: setup succeeds, a purchase flow fails with no purchase and the inventory is
 * empty, unless a test's own call to recordPurchase has put a purchase in the store.
 */
package com.ralvedor.fantasyvengeance.inapputil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The store's owned purchases, by sku. */
    private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    /** What the Play Store would hold after a real purchase: only a test calls this. */
    public static void recordPurchase(String sku, String originalJson, String signature) {
        owned.put(sku, new Purchase(originalJson, signature));
    }

    public void enableDebugLogging(boolean enable, String tag) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // Google's IabHelper binds to the billing service and calls this listener only once
        // connected, but here the listener runs before startSetup returns.
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "The Play Store is not here."), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // This is always false here, whereas Google's helper returns true for its pending purchase
        // flow's request code and then calls that flow's listener.
        return false;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                new Inventory(new HashMap<String, Purchase>(owned)));
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        owned.values().remove(purchase);
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume."));
    }

    public void dispose() {
    }
}
