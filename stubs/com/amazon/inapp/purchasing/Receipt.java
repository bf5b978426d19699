/* Stand-in for the Amazon In-App Purchasing SDK (not here): a purchase's receipt. */
package com.amazon.inapp.purchasing;

public class Receipt {

    public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

    private final String sku;
    private final ItemType itemType;
    private final String purchaseToken;

    public Receipt(String sku, ItemType itemType, String purchaseToken) {
        this.sku = sku;
        this.itemType = itemType;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String toString() {
        return "Receipt(" + sku + ", " + itemType + ")";
    }
}
