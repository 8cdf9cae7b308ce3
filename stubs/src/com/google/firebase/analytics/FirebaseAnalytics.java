/* Stand-in for Firebase Analytics: records each logged event and setting; nothing is sent. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    public static final class Event {
        public static final String LEVEL_UP = "level_up";
        public static final String BEGIN_CHECKOUT = "begin_checkout";
        public static final String ADD_PAYMENT_INFO = "add_payment_info";
        public static final String ECOMMERCE_PURCHASE = "ecommerce_purchase";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String CURRENCY = "currency";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String VALUE = "value";
        public static final String VIRTUAL_CURRENCY_NAME = "virtual_currency_name";
    }

    /** Every event logged while collection is on, as name and parameters. */
    public static final List<Object[]> events = new ArrayList<>();
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public boolean collectionEnabled = true;
    public long minimumSessionDuration;
    public long sessionTimeoutDuration;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void setMinimumSessionDuration(long millis) {
        minimumSessionDuration = millis;
    }

    public void setSessionTimeoutDuration(long millis) {
        sessionTimeoutDuration = millis;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            synchronized (events) {
                events.add(new Object[] {name, params});
            }
        }
    }
}
