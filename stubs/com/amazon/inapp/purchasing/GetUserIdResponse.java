/* Stand-in for the Amazon In-App Purchasing SDK (not here): the answer to a user-id request. */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

    private final String requestId;
    private final String userId;

    public GetUserIdResponse(String requestId, String userId) {
        this.requestId = requestId;
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String toString() {
        return "GetUserIdResponse(" + requestId + ", userId: " + userId + ")";
    }
}
