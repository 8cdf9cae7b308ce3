/* Stand-in for the Facebook SDK (sign-in): signs in the local user; no Facebook server is reached. */
package com.facebook;

public final class AccessToken {
    private static AccessToken current;
    private final String mUserId;
    private final String mToken;

    AccessToken(String userId, String token) {
        mUserId = userId;
        mToken = token;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getToken() {
        return mToken;
    }
}
