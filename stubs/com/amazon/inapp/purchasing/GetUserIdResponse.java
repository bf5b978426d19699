/* Stand-in for the Amazon In-App Purchasing SDK (not here): the answer to a user-id request. */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    private final String userId;

    public GetUserIdResponse(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String toString() {
        return "GetUserIdResponse(userId: " + userId + ")";
    }
}
