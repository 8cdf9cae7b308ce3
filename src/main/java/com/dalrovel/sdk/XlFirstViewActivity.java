/*
 * onCreate registers the activity in XlFirstViewAPI.m_kActivity, so the static close and skip
 * calls from a page reach it. It then starts from page -1 and calls ShowNextPage. Every close,
 * whether from the page or the back key, moves on to the next page that was not skipped today.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the first-view notices of one group one after another, each in an XlFirstViewFragment.
 * Pages skipped for today are left out. When the last page closes the activity finishes with
 * the extras "group" and "closecmd" (the close command of that page).
 */
public class XlFirstViewActivity extends Activity {
    final String TAG = "XlFirstViewActivity";
    List<XlFirstViewAPI.SJsonArgs> m_kPages = new ArrayList<>();
    /**
     * Stays -1 before the first page; ShowNextPage increments it before use.
     */
    int m_nPage = -1;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        XlUtil.configRequestedOrientation(this);
        XlFirstViewAPI.m_kActivity = this;

        Object list = getIntent().getSerializableExtra("JsonArgsList");
        if (list instanceof List) {
            // Entries that are not SJsonArgs are dropped, and an empty or missing list finishes at
            // once with group "" and closecmd 0.
            for (Object arg : (List<?>) list) {
                if (arg instanceof XlFirstViewAPI.SJsonArgs) {
                    m_kPages.add((XlFirstViewAPI.SJsonArgs) arg);
                }
            }
        }
        ShowNextPage("", 0);
    }

    XlFirstViewAPI.SJsonArgs getCurrentArgs() {
        return m_nPage >= 0 && m_nPage < m_kPages.size() ? m_kPages.get(m_nPage) : null;
    }

    void ClosePage(String _kGroup, int _nCloseCmd) {
        ShowNextPage(_kGroup, _nCloseCmd);
    }

    void ShowNextPage(String _kGroup, int _nCloseCmd) {
        m_nPage++;
        // Pages marked as skipped for today are passed over: with three pages and the second
        // skipped, closing the first shows the third, and closing the third finishes.
        while (m_nPage < m_kPages.size()) {
            XlFirstViewAPI.SJsonArgs arg = m_kPages.get(m_nPage);
            if (!XlFirstViewAPI.OnCheckSkiped(this, arg.kGroup, arg.nId)) {
                break;
            }
            m_nPage++;
        }
        if (m_nPage >= m_kPages.size()) {
            String kGroup = _kGroup;
            if (kGroup == null || kGroup.isEmpty()) {
                // An empty group falls back to the first page's group.
                kGroup = m_kPages.isEmpty() ? "" : m_kPages.get(0).kGroup;
            }
            Log.i(TAG, "last page closed: " + kGroup + " " + _nCloseCmd);
            Intent data = new Intent();
            data.putExtra("group", kGroup);
            data.putExtra("closecmd", _nCloseCmd);
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        XlFirstViewAPI.SJsonArgs arg = m_kPages.get(m_nPage);
        Bundle bundle = new Bundle();
        bundle.putString("url", arg.kUrl);
        bundle.putString("group", arg.kGroup);
        bundle.putInt("close", arg.nClose);
        bundle.putInt("skip", arg.nSkip);
        bundle.putInt("nav_pos", arg.nNav_pos);
        bundle.putInt("nav_style", arg.nNav_style);
        bundle.putInt("reopen", arg.nReOpen);
        XlFirstViewFragment fragment = new XlFirstViewFragment(this);
        fragment.setArguments(bundle);
        // commitAllowingStateLoss lets the page change even after the activity state was saved.
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        XlFirstViewAPI.SJsonArgs arg = getCurrentArgs();
        if (arg != null) {
            // Back closes the page, using its reopen value as the close command.
            ClosePage(arg.kGroup, arg.nReOpen);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points to this activity, so a newer one that registered itself
        // is not lost.
        if (XlFirstViewAPI.m_kActivity == this) {
            XlFirstViewAPI.m_kActivity = null;
        }
        super.onDestroy();
    }
}
