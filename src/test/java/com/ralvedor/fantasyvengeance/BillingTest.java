/*
 * Checks the Play billing path. Without a store, wantToBuy shows no alert. A recorded purchase
 * whose signature fails verification is reported on standard error, raises no alert and stays in
 * the store's inventory. Security.verifyPurchase refuses bad, empty and null input.
 */
package com.ralvedor.fantasyvengeance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvedor.fantasyvengeance.inapputil.IabHelper;
import com.ralvedor.fantasyvengeance.inapputil.Inventory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class BillingTest extends AppTestBase {

    @Test
    public void wantToBuyCreditsNothingWithoutTheStore() throws Exception {
        bridge("wantToBuy", "100_diamonds");
        assertNull(lastAlert());
    }

    @Test
    public void anOwnedPurchaseIsFoundButItsSignatureIsRefused() throws Exception {
        // The recorded signature was not made by the private half of Config's key, so verification
        // must fail.
        IabHelper.recordPurchase("250_diamonds", "{\"productId\":\"250_diamonds\"}", "c2lnbmF0dXJl");
        PrintStream err = System.err;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // Standard error goes to a buffer to catch Security's message, and finally puts it back
        // even if the bridge call throws.
        System.setErr(new PrintStream(seen, true));
        try {
            bridge("checkPurchases");
        } finally {
            System.setErr(err);
        }
        assertTrue(seen.toString().contains("Purchase signature not verified"));
        assertNull(lastAlert());
        final Inventory[] store = new Inventory[1];
        // The check relies on the callback having run by the time queryInventoryAsync returns.
        new IabHelper(activity, Config.getPublicKey()).queryInventoryAsync((result, inventory) -> store[0] = inventory);
        assertNotNull(store[0].getPurchase("250_diamonds"));
    }

    @Test
    public void securityRefusesMissingAndBadSignatures() {
        assertFalse(Security.verifyPurchase("{\"productId\":\"100_diamonds\"}", "c2lnbmF0dXJl"));
        assertFalse(Security.verifyPurchase("{\"productId\":\"100_diamonds\"}", ""));
        // Null data and signature must answer false rather than throw.
        assertFalse(Security.verifyPurchase(null, null));
    }
}
