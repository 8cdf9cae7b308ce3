/*
 * A single instance, tied to the first activity given to getInstance, inflates the age list into
 * XlAccountAPI.m_ParentView on the UI thread. A tap on a row removes the list again and reports
 * the choice.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Asks the player's age before a purchase. The choice removes the view and sends event
 * AGEVIEW_EVENT_QUOTA with the chosen age group (1 is the youngest) and its monthly spending
 * quota (0 is no limit).
 */
public class XlAgeView {
	final String TAG = "XlAgeView";
	public static final int AGEVIEW_EVENT_QUOTA = 1;

	public interface OnEventListener {
		void onEventCall(int nEvent, String... params);
	}

	static XlAgeView m_Inst;
	Activity m_MainAC;
	View m_kView;
	OnEventListener m_OnEventListener = null;

	public static XlAgeView getInstance(Activity _ac) {
		if(m_Inst == null) { m_Inst = new XlAgeView(_ac); }
		return m_Inst;
	}

	XlAgeView(Activity _ac) {
		m_MainAC = _ac;
	}

	public void setOnEventListener(OnEventListener _onEventListener) {
		m_OnEventListener = _onEventListener;
	}

	public void showAgeView(final String _payChannel, final String _productId, final String _level) {
		Log.i(TAG, "showAgeView channel:" + _payChannel + " product:" + _productId + " level:" + _level);
		m_MainAC.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only one list is shown at a time; a second showAgeView while it is on screen
				// does nothing.
				if (m_kView != null) return;
				final ViewGroup root = XlAccountAPI.m_ParentView;
				String pkg = m_MainAC.getPackageName();
				// Inflated with root for its layout parameters but not attached; the addView at
				// the end attaches it.
				m_kView = m_MainAC.getLayoutInflater().inflate(XlUtil.GetResourseIdByName(pkg, "layout", "x_ageview"), root, false);
				// The quota array is read by list position, so it needs at least as many entries
				// as x_ageview_items: the third row sends "3" and quota[2].
				final String[] quota = m_MainAC.getResources().getStringArray(XlUtil.GetResourseIdByName(pkg, "array", "x_ageview_quota"));
				ListView list = (ListView) m_kView.findViewById(XlUtil.GetResourseIdByName(pkg, "id", "x_ageview_list"));
				list.setAdapter(new ArrayAdapter<String>(m_MainAC, android.R.layout.simple_list_item_1,
						m_MainAC.getResources().getStringArray(XlUtil.GetResourseIdByName(pkg, "array", "x_ageview_items"))));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						root.removeView(m_kView);
						// Clearing the view lets a later showAgeView build a new list.
						m_kView = null;
						if (m_OnEventListener != null) {
							m_OnEventListener.onEventCall(AGEVIEW_EVENT_QUOTA, String.valueOf(position + 1), quota[position]);
						}
					}
				});
				root.addView(m_kView);
			}
		});
	}
}
