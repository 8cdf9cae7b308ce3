/* Stand-in for the Twitter SDK (sign-in): signs in the local user; no Twitter server is reached. */
package com.twitter.sdk.android.core;

public final class TwitterSession {
    public final long userId;
    public final String token;
    public final String secret;

    public TwitterSession(long userId, String token, String secret) {
        this.userId = userId;
        this.token = token;
        this.secret = secret;
    }
}
