/*
 * One instance, bound to the first activity given to getInstance, adds the notice to
 * XlAccountAPI.m_ParentView on the UI thread and takes it away when the OK button is pressed.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The agreement notice shown over the game. Agreeing removes it and sends event
 * AGREEVIEW_EVENT_OK to the listener.
 */
public class XlAgreeView {
	final String TAG = "XlAgreeView";
	public static final int AGREEVIEW_EVENT_OK = 1;

	public interface OnEventListener {
		void onEventCall(int nEvent, String... params);
	}

	static XlAgreeView m_Inst;
	Activity m_MainAC;
	View m_kView;
	OnEventListener m_OnEventListener = null;

	public static XlAgreeView getInstance(Activity _ac) {
		// Later calls return this instance and ignore their activity argument.
		if(m_Inst == null) { m_Inst = new XlAgreeView(_ac); }
		return m_Inst;
	}

	XlAgreeView(Activity _ac) {
		m_MainAC = _ac;
	}

	public void setOnEventListener(OnEventListener _onEventListener) {
		m_OnEventListener = _onEventListener;
	}

	public void showAgreeView() {
		m_MainAC.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A notice already on screen is kept, so repeated calls add no second copy.
				if (m_kView != null) return;
				final ViewGroup root = XlAccountAPI.m_ParentView;
				m_kView = m_MainAC.getLayoutInflater().inflate(
						XlUtil.GetResourseIdByName(m_MainAC.getPackageName(), "layout", "x_agreeview"), root, false);
				root.addView(m_kView);
				m_kView.findViewById(XlUtil.GetResourseIdByName(m_MainAC.getPackageName(), "id", "x_agreeview_ok"))
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								root.removeView(m_kView);
								// Reset so the notice can be shown again later.
								m_kView = null;
								if (m_OnEventListener != null) {
									// The event carries no strings.
									m_OnEventListener.onEventCall(AGREEVIEW_EVENT_OK);
								}
							}
						});
			}
		});
	}
}
