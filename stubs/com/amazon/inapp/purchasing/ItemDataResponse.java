/* Stand-in for the Amazon In-App Purchasing SDK (not here): the answer to an item-data request. */
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
}
