/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
