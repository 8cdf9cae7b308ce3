/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
