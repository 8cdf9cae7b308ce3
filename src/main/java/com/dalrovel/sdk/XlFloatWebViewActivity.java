package com.dalrovel.sdk;

import android.app.Activity;
import android.os.Bundle;

/**
 * The floating ball's pages ("weburl", with its redirect "target"). Only one is open at a time;
 * onDestroy of the game closes it.
 */
public class XlFloatWebViewActivity extends XlWebViewActivity {
    /**
     * The floating page open now, or null. It is set in onCreate and cleared by that page's own
     * onDestroy.
     */
    static XlFloatWebViewActivity m_kOpen = null;

    @Override
    protected void onCreate(Bundle icicle) {
        // A second page finishes the first, so at most one floating page stays open.
        if (m_kOpen != null && m_kOpen != this) {
            m_kOpen.finish();
        }
        m_kOpen = this;
        super.onCreate(icicle);
    }

    @Override
    protected void onDestroy() {
        // The finished page's onDestroy runs after its replacement's onCreate, so it must not
        // clear the newer page.
        if (m_kOpen == this) {
            m_kOpen = null;
        }
        super.onDestroy();
    }

    public static void onDestroy(Activity _ac) {
        if (m_kOpen != null) {
            m_kOpen.finish();
            m_kOpen = null;
        }
    }
}
