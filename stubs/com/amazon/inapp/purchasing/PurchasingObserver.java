/* Stand-in for the Amazon In-App Purchasing SDK (not here): the observer that the SDK calls back. */
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class PurchasingObserver {

    public PurchasingObserver(Context context) {
    }

    public abstract void onSdkAvailable(boolean isSandboxMode);

    public abstract void onGetUserIdResponse(GetUserIdResponse resp);

    public abstract void onItemDataResponse(ItemDataResponse resp);

    public abstract void onPurchaseResponse(PurchaseResponse resp);

    public abstract void onPurchaseUpdatesResponse(PurchaseUpdatesResponse resp);
}
