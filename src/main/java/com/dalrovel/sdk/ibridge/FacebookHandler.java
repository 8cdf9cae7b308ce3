package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.GameRequestDialog;

import java.util.List;

/**
 * Facebook sign-in and game requests for the SDK and the engine. A sign-in keeps the user id and
 * token in m_FBID and m_FBToken and sends "FBLogin"; a request sends "FBInviteData" with the
 * chosen friends' ids joined by commas. Creating the handler also starts Facebook app events.
 */
public class FacebookHandler {
    static final String TAG = "FacebookHandler";

    public interface OnEventListener {
        void onEventCall(String event, Object... params);
    }

    Activity mActivity;
    OnEventListener m_OnEventListener = null;
    public Button m_FBLoginBtn;
    public String m_FBID = "";
    public String m_FBToken = "";

    /**
     * JFBAppEvent logs nothing until some handler has been created.
     */
    public FacebookHandler(Activity _ac) {
        mActivity = _ac;
        JFBAppEvent.Init(_ac);
    }

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }

    /**
     * Without a listener, events are dropped, not queued.
     */
    void notifyOnEventListener(String _event, Object... _params) {
        if (m_OnEventListener != null) {
            m_OnEventListener.onEventCall(_event, _params);
        }
    }

    public void Login() {
        LoginManager.getInstance().logIn(mActivity, new FacebookCallback<AccessToken>() {
            @Override
            public void onSuccess(AccessToken token) {
                // The id and token are stored before the event, so the listener can read them when
                // "FBLogin" arrives.
                m_FBID = token.getUserId();
                m_FBToken = token.getToken();
                Log.i(TAG, "FBLogin " + m_FBID);
                notifyOnEventListener("FBLogin");
            }

            // Cancel and error are only logged. The listener hears nothing, so it must not wait
            // for an answer.
            @Override
            public void onCancel() {
                Log.i(TAG, "FBLogin cancelled");
            }

            @Override
            public void onError(Exception error) {
                Log.e(TAG, "FBLogin failed: " + error);
            }
        });
    }

    public void LogOut() {
        LoginManager.getInstance().logOut();
    }

    /**
     * True whenever Facebook holds a current token, even one from an earlier run. m_FBID stays
     * empty until Login succeeds in this object.
     */
    public boolean isLogin() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void AppInvitesRequest(String _title, String _message) {
        GameRequestDialog.show(mActivity, _title, _message, new FacebookCallback<List<String>>() {
            @Override
            public void onSuccess(List<String> ids) {
                // Example: ids a, b and c give "a,b,c". No chosen ids give an empty string.
                StringBuilder joined = new StringBuilder();
                for (String id : ids) {
                    if (joined.length() > 0) joined.append(',');
                    joined.append(id);
                }
                notifyOnEventListener("FBInviteData", joined.toString());
            }

            @Override
            public void onCancel() {
                Log.i(TAG, "invite cancelled");
            }

            @Override
            public void onError(Exception error) {
                Log.e(TAG, "invite failed: " + error);
            }
        });
    }

    /** The sign-in and request dialogs answer through their callbacks; nothing waits on a result here. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
