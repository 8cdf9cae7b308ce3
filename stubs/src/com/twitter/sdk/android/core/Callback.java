/* Stand-in for the Twitter SDK (sign-in): signs in the local user; no Twitter server is reached. */
package com.twitter.sdk.android.core;

public interface Callback<T> {
    void success(T result);

    void failure(Exception exception);
}
