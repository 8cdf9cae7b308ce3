/* Stand-in for Facebook app events: records each event it is given; nothing is sent. */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public final class AppEventsLogger {
    /** Each event as {name, value (Double or null), parameters}. */
    public static final List<Object[]> events = new ArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String name, Bundle parameters) {
        record(name, null, parameters);
    }

    public void logEvent(String name, double valueToSum, Bundle parameters) {
        record(name, valueToSum, parameters);
    }

    public void logPurchase(BigDecimal amount, Currency currency, Bundle parameters) {
        Bundle p = parameters == null ? new Bundle() : new Bundle(parameters);
        p.putString("fb_currency", currency.getCurrencyCode());
        record("fb_mobile_purchase", amount.doubleValue(), p);
    }

    private static synchronized void record(String name, Double value, Bundle parameters) {
        events.add(new Object[] {name, value, parameters});
    }
}
