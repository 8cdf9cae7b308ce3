/* Stand-in for the Facebook SDK (sign-in): signs in the local user; no Facebook server is reached. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GameRequestDialog {
    /** The friends the player picks in the next request dialog; a test sets them. */
    private static List<String> nextSelection = new ArrayList<>();
    /** Title and message of the last request sent. */
    public static String lastTitle, lastMessage;

    public static synchronized void selectFriends(String... ids) {
        nextSelection = new ArrayList<>(Arrays.asList(ids));
    }

    public static void show(Activity activity, final String title, final String message, final FacebookCallback<List<String>> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (AccessToken.getCurrentAccessToken() == null) {
                    callback.onError(new IllegalStateException("not signed in"));
                    return;
                }
                List<String> picked;
                synchronized (GameRequestDialog.class) {
                    picked = nextSelection;
                    nextSelection = new ArrayList<>();
                }
                lastTitle = title;
                lastMessage = message;
                if (picked.isEmpty()) callback.onCancel();
                else callback.onSuccess(picked);
            }
        });
    }
}
