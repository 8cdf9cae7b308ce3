/* Stand-in for Google Play billing (IabHelper and its types): setup works, nothing is owned, and a
 * purchase answers unpaid unless a test's own call marks its product paid. */
package com.android.vending.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Products a test has marked paid: their next purchase flow succeeds. */
    private static final Set<String> paidProducts = new HashSet<>();
    /** Purchases owned and not yet consumed, by purchase token. */
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int orders;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPackageName;
    private boolean mSetupDone;
    private boolean mDisposed;
    private String mAsyncOperation;
    public boolean debugLogging;

    /**
     * The public key is ignored and purchases carry an empty signature; the real IabHelper keeps
     * the key to verify each purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mPackageName = context.getPackageName();
    }

    /** Only a test calls this: the next purchase of the product is paid. */
    public static synchronized void markPaid(String sku) {
        paidProducts.add(sku);
    }

    /** Only a test calls this: the product was paid earlier and is owned, not yet consumed. */
    public static synchronized Purchase addOwned(String packageName, String sku, String payload) {
        Purchase p = newPurchase(packageName, sku, payload);
        owned.put(p.getToken(), p);
        return p;
    }

    public static synchronized void reset() {
        paidProducts.clear();
        owned.clear();
    }

    private static Purchase newPurchase(String packageName, String sku, String payload) {
        try {
            int order = ++orders;
            String json = new JSONObject().put("orderId", "GPA.0000-" + order).put("packageName", packageName)
                    .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", payload).put("purchaseToken", "token-" + order).toString();
            return new Purchase(ITEM_TYPE_INAPP, json, "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Setup binds to no billing service and always reports success, whereas the real helper
     * reports what the Play billing service answers.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");
        post(new Runnable() {
            public void run() {
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        flagStartAsync("refresh inventory");
        post(new Runnable() {
            public void run() {
                flagEndAsync();
                synchronized (IabHelper.class) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                            new Inventory(new ArrayList<>(owned.values())));
                }
            }
        });
    }

    /**
     * The activity and request code are ignored and no purchase screen opens; the result is posted
     * to the listener directly, where the real helper delivers it through handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        flagStartAsync("launchPurchaseFlow");
        post(new Runnable() {
            public void run() {
                flagEndAsync();
                Purchase purchase = null;
                synchronized (IabHelper.class) {
                    if (paidProducts.remove(sku)) {
                        purchase = newPurchase(mPackageName, sku, extraData);
                        owned.put(purchase.getToken(), purchase);
                    }
                }
                if (purchase == null) {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
                } else {
                    listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                }
            }
        });
    }

    /** The purchase flow answers through its listener here; no activity result is left to handle. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The real IabHelper returns true here when the request code matches its pending purchase
        // flow.
        return false;
    }

    public void launchConsumeFlow(final Purchase purchase, final OnConsumeFinishedListener listener) {
        flagStartAsync("consume");
        post(new Runnable() {
            public void run() {
                flagEndAsync();
                boolean consumed;
                synchronized (IabHelper.class) {
                    consumed = owned.remove(purchase.getToken()) != null;
                }
                listener.onConsumeFinished(purchase, consumed
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    void flagStartAsync(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation(" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    public void flagEndAsync() {
        mAsyncOperation = null;
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
    }

    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) r.run();
            }
        });
    }
}
