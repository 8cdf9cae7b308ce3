/*
 * Makes one FridayStore for the activity. Buy hands it an order and turns its three outcomes into
 * the integer events, echoing the product id and payload Buy was given. onActivityResult passes
 * the activity's results on to the store. With no listener set, each outcome is only logged or
 * dropped.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.friday.store.FridayStore;

/**
 * Hands orders to the Friday store. The listener gets FRIDAY_PURCHASE_SUCCESS with the product id
 * and payload, FRIDAY_PURCHASE_FAIL with the product id, or FRIDAY_PURCHASE_CANCEL.
 */
public class FridaySdk {
    static final String TAG = "FridaySdk";

    /**
     * These are the values a listener compares _nEvent against.
     */
    public static final int FRIDAY_PURCHASE_SUCCESS = 1;
    public static final int FRIDAY_PURCHASE_FAIL = 2;
    public static final int FRIDAY_PURCHASE_CANCEL = 3;

    public interface OnEventListener {
        void onEventCall(int _nEvent, String... params);
    }

    FridayStore mStore;
    OnEventListener m_OnEventListener = null;

    public FridaySdk(Activity _ac) {
        mStore = new FridayStore(_ac);
    }

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    void notifyOnEventListener(int _nEvent, String... params) {
        if (m_OnEventListener != null) {
            m_OnEventListener.onEventCall(_nEvent, params);
        }
    }

    /**
     * Product id and payload are final so the callbacks can send them back. Name and price only go
     * to the store.
     */
    public void Buy(String _kProductName, float _fPrice, final String _kProductID, final String _kPayload) {
        mStore.purchase(_kProductName, _fPrice, _kProductID, _kPayload, new FridayStore.PurchaseListener() {
            @Override
            public void onPaid(String orderId) {
                Log.i(TAG, "paid: " + orderId);
                notifyOnEventListener(FRIDAY_PURCHASE_SUCCESS, _kProductID, _kPayload);
            }

            @Override
            public void onFailed(int code, String message) {
                // The store's code and message are only logged; the listener gets the product id
                // alone.
                Log.i(TAG, "failed: " + code + " " + message);
                notifyOnEventListener(FRIDAY_PURCHASE_FAIL, _kProductID);
            }

            @Override
            public void onCanceled() {
                // The cancel event carries the product id as well, as the single element of
                // params.
                notifyOnEventListener(FRIDAY_PURCHASE_CANCEL, _kProductID);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mStore.handleActivityResult(requestCode, resultCode, data);
    }
}
