/* Stand-in for the AppsFlyer SDK: records the settings, events and referrers it is given; nothing is sent. */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** Each tracked event as {name, values}, while tracking is on. */
    public final List<Object[]> events = new ArrayList<>();
    /** Each install referrer broadcast handed on to the SDK. */
    public final List<Intent> referrers = new ArrayList<>();
    public String androidId;
    public String customerUserId;
    public String gcmProjectNumber;
    public String devKey;
    public boolean trackingDisabled;
    public String[] userEmails;
    public AppsFlyerConversionListener conversionListener;
    private final String mUid = UUID.randomUUID().toString();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setAndroidIdData(String id) {
        androidId = id;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void setGCMProjectNumber(String number) {
        gcmProjectNumber = number;
    }

    public void startTracking(Application application, String key) {
        devKey = key;
    }

    /**
     * An empty body here; the real SDK reads the activity's deep-link data.
     */
    public void sendDeepLinkData(android.app.Activity activity) {
    }

    public void setDeviceTrackingDisabled(boolean disabled) {
        trackingDisabled = disabled;
    }

    public String getAppsFlyerUID(Context context) {
        return mUid;
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    public void setUserEmails(AppsFlyerProperties.EmailsCryptType type, String... emails) {
        userEmails = emails;
    }

    public synchronized void trackEvent(Context context, String name, Map<String, Object> values) {
        // Events are recorded only once startTracking has set a key and while tracking is not
        // disabled; the real SDK sends them on.
        if (devKey != null && !trackingDisabled) events.add(new Object[] {name, values});
    }

    public synchronized void onReceive(Context context, Intent intent) {
        referrers.add(intent);
    }
}
