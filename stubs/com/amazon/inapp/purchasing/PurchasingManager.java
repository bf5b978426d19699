/*
 * Stand-in for the Amazon In-App Purchasing SDK (not here). Registering an observer tells it that
 * the SDK is available in sandbox mode; no Amazon user is signed in here, so a user-id request
 * answers with no id. No purchase happens unless a test delivers a response as the Appstore would.
 */
package com.amazon.inapp.purchasing;

public final class PurchasingManager {

    private static PurchasingObserver observer;

    private PurchasingManager() {
    }

    public static void registerObserver(PurchasingObserver purchasingObserver) {
        observer = purchasingObserver;
        // The real SDK calls onSdkAvailable later and asynchronously, but this stub calls it
        // before registerObserver returns.
        observer.onSdkAvailable(true);
    }

    public static void initiateGetUserIdRequest() {
        observer.onGetUserIdResponse(new GetUserIdResponse(null));
    }

    /** The Appstore's side: hands a purchase response to the registered observer (tests only). */
    public static void deliver(PurchaseResponse response) {
        observer.onPurchaseResponse(response);
    }
}
