/* Stand-in for the Twitter SDK (sign-in): signs in the local user; no Twitter server is reached. */
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterAuthClient {
    /** The Twitter user of this device; 0 means none, and authorize fails. */
    public static long localUserId = 2000000001L;
    private static TwitterSession active;

    /**
     * No Twitter app or web page is opened, unlike the real SDK.
     */
    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (localUserId == 0) {
                    callback.failure(new IllegalStateException("no Twitter user"));
                    return;
                }
                // an access token stays the same for one user and app, as Twitter's do
                String seed = "local-" + localUserId;
                active = new TwitterSession(localUserId,
                        localUserId + "-" + UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", ""),
                        UUID.nameUUIDFromBytes((seed + "-secret").getBytes()).toString().replace("-", ""));
                callback.success(active);
            }
        });
    }

    /** Sign-in answers through its callback here; no activity result is left to handle. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void clearActiveSession() {
        active = null;
    }
}
