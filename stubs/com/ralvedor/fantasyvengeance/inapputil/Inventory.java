/* Stand-in for the Google Play in-app billing helper's inventory: the owned purchases by sku. */
package com.ralvedor.fantasyvengeance.inapputil;

import java.util.Map;

public class Inventory {

    private final Map<String, Purchase> purchases;

    Inventory(Map<String, Purchase> purchases) {
        this.purchases = purchases;
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
