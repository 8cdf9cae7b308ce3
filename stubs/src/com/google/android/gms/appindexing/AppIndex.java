/* Stand-in for Google Play services (sign-in): signs in the local user of GoogleApiClient; no Google server is reached. */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api API = new Api("AppIndex.API");
}
