/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    /** A fresh OAuth token for a signed-in account; none for an empty name. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) throw new GoogleAuthException("no account");
        return "ya29." + UUID.randomUUID().toString().replace("-", "");
    }
}
