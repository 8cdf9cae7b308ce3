/*
 * One TwitterAuthClient per instance runs the sign-in, and its callback stores the session
 * credentials before telling the listener. The owning activity forwards onActivityResult here,
 * which hands it to that same client.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

/**
 * Twitter sign-in for the startup screen. A sign-in keeps the session's token and secret in
 * m_Token and m_Secret and sends "TwitterLoginSuccess"; a failure sends "TwitterLoginFail".
 */
public class TwitterSDK {
    static final String TAG = "TwitterSDK";

    public interface OnEventListener {
        void onEventCall(String event, Object... params);
    }

    Activity mActivity;
    TwitterAuthClient mAuthClient = new TwitterAuthClient();
    OnEventListener m_OnEventListener = null;
    public Button m_TwitterButton;
    /**
     * Both stay empty until a sign-in succeeds, and each later sign-in overwrites them.
     */
    public String m_Token = "";
    public String m_Secret = "";

    public TwitterSDK(Activity _ac) {
        mActivity = _ac;
    }

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    void notifyOnEventListener(String _event, Object... _params) {
        if (m_OnEventListener != null) {
            m_OnEventListener.onEventCall(_event, _params);
        }
    }

    public void Login() {
        mAuthClient.authorize(mActivity, new Callback<TwitterSession>() {
            @Override
            public void success(TwitterSession session) {
                m_Token = session.token;
                m_Secret = session.secret;
                // The event has no parameters, so the listener reads m_Token and m_Secret itself.
                notifyOnEventListener("TwitterLoginSuccess");
            }

            @Override
            public void failure(Exception exception) {
                Log.e(TAG, "Twitter login failed: " + exception);
                // The exception is only logged; the listener learns no reason.
                notifyOnEventListener("TwitterLoginFail");
            }
        });
    }

    public void Logout() {
        // Ends the active session but leaves m_Token and m_Secret as they were.
        TwitterAuthClient.clearActiveSession();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mAuthClient.onActivityResult(requestCode, resultCode, data);
    }
}
