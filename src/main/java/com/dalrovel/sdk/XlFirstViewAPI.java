package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * First-view notices: the page arguments, the skip-for-today record kept in preferences, and the
 * link from a page's close controls to the XlFirstViewActivity that shows it.
 */
public class XlFirstViewAPI {
    static final String PREFS_NAME = "xl_FirstView_Prefs";

    /** One notice page as the fold method sends it. */
    public static class SJsonArgs implements Serializable {
        public String kGroup = "";
        public int nId;
        public String kUrl = "";
        public int nClose;
        public int nSkip;
        public int nNav_pos;
        public int nNav_style;
        public int nReOpen;
    }

    /**
     * Set by XlFirstViewActivity in onCreate and cleared in its onDestroy.
     */
    static XlFirstViewActivity m_kActivity = null;

    static String Today() {
        // Locale.US keeps the digits ASCII. A skip lasts until the local date changes.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    static String SkipKey(String _kGroup, int _nId) {
        // Group "event" and id 3 give "skip_event_3".
        return "skip_" + _kGroup + "_" + _nId;
    }

    /** True when the page was skipped today. */
    public static boolean OnCheckSkiped(Activity _ac, String _kGroup, int _nId) {
        SharedPreferences prefs = _ac.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A stored older date does not match, so yesterday's skip no longer applies. No stored
        // value reads as "".
        return Today().equals(prefs.getString(SkipKey(_kGroup, _nId), ""));
    }

    /** Skips the page on screen for the rest of today. */
    public static void OnSaveSkipPage() {
        XlFirstViewActivity ac = m_kActivity;
        // Does nothing when no activity is showing or no page is current.
        if (ac == null || ac.getCurrentArgs() == null) return;
        SJsonArgs arg = ac.getCurrentArgs();
        ac.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(SkipKey(arg.kGroup, arg.nId), Today()).commit();
    }

    /** Closes the page on screen; _nReOpen is the close command the engine gets after the last. */
    public static void RemoveFirstView(String _kGroup, int _nReOpen) {
        if (m_kActivity != null) {
            m_kActivity.ClosePage(_kGroup, _nReOpen);
        }
    }

    public static void onDestroy(Activity _ac) {
        if (m_kActivity != null) {
            // Finishing here ends any notices still queued, and no close result is set.
            m_kActivity.finish();
            m_kActivity = null;
        }
    }
}
