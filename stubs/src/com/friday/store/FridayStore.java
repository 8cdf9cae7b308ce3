/*
 * Stand-in for the Friday store's payment SDK: takes an order and answers unpaid (a failure)
 * unless a test's own call has set the next answer; no store server is reached.
 */
package com.friday.store;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class FridayStore {
    public enum Answer { UNPAID, CANCELED, PAID }

    public interface PurchaseListener {
        void onPaid(String orderId);

        void onFailed(int code, String message);

        void onCanceled();
    }

    private static Answer nextAnswer = Answer.UNPAID;
    private static int orders;

    /** Only a test calls this. */
    public static synchronized void answerNext(Answer answer) {
        nextAnswer = answer;
    }

    public FridayStore(Activity activity) {
    }

    public void purchase(String name, float price, String productId, String payload, final PurchaseListener listener) {
        final Answer answer;
        synchronized (FridayStore.class) {
            answer = nextAnswer;
            nextAnswer = Answer.UNPAID;
        }
        final int order = ++orders;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (answer == Answer.PAID) listener.onPaid("FS" + order);
                else if (answer == Answer.CANCELED) listener.onCanceled();
                else listener.onFailed(402, "unpaid");
            }
        });
    }

    /** The order answers through its listener here; no activity result is left to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
