/*
 * Stand-in for Firebase instance ids: keeps one id and one push token on this device. Asking for a
 * token when there is none makes one, as FCM does; FCM then calls the app's
 * FirebaseInstanceIdService.onTokenRefresh, which a run or a test does in its place.
 */
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String mId;
    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getId() {
        if (mId == null) mId = UUID.randomUUID().toString().substring(0, 11);
        return mId;
    }

    /** The current token; the first call after a delete makes a new one. */
    public synchronized String getToken() {
        if (mToken == null) mToken = getId() + ":APA91b" + UUID.randomUUID().toString().replace("-", "");
        return mToken;
    }

    public synchronized void deleteInstanceId() throws IOException {
        mId = null;
        mToken = null;
    }
}
