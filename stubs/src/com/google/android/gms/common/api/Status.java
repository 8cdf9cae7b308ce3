/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.common.api;

public final class Status {
    public final int code;

    public Status(int code) {
        this.code = code;
    }
}
