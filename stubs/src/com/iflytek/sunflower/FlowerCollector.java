/* Stand-in for the iflytek usage statistics: records the event names it is given. */
package com.iflytek.sunflower;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlowerCollector {
    public static final List<String> events = new ArrayList<>();

    public static synchronized void onEvent(Context context, String eventId) {
        events.add(eventId);
    }
}
