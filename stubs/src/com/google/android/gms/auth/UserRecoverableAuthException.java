/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.auth;

public class UserRecoverableAuthException extends GoogleAuthException {
    public UserRecoverableAuthException(String message) {
        super(message);
    }
}
