/* Stand-in for the Facebook SDK (sign-in): signs in the local user; no Facebook server is reached. */
package com.facebook;

import java.util.UUID;

public final class LocalSession {
    /** The Facebook user of this device; null means none, and sign-in is cancelled. */
    public static String localUserId = "100000000000001";

    public static AccessToken signIn() {
        if (localUserId == null) return null;
        AccessToken token = new AccessToken(localUserId, "EAA" + UUID.randomUUID().toString().replace("-", ""));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    public static void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
