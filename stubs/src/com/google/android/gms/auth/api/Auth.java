/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.auth.api;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public PendingResult<Status> revokeAccess(GoogleApiClient client) {
            client.disconnect();
            return new PendingResult<>(new Status(0));
        }
    }
}
