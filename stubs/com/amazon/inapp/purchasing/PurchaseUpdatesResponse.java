/* Stand-in for the Amazon In-App Purchasing SDK (not here): the answer to a purchase-updates request. */
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
}
