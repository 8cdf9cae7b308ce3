/* Stand-in for the Facebook SDK (sign-in): signs in the local user; no Facebook server is reached. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.LocalSession;

public final class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** Signs the local user in, or cancels when there is none, and answers on the main thread. */
    public void logIn(Activity activity, final FacebookCallback<AccessToken> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                AccessToken token = LocalSession.signIn();
                if (token == null) callback.onCancel();
                else callback.onSuccess(token);
            }
        });
    }

    public void logOut() {
        LocalSession.signOut();
    }
}
