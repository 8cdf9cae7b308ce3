/*
 * Wraps each event in a JSON envelope and queues a POST of it on a single worker thread. The
 * envelope holds the event id, the app id and channel from XlAccountAPI, the app version, the
 * source, the device id, the user id, a timestamp and the event's own data. Init and Shutdown make
 * and drop that worker, and OnEventLog drops an event when there is no worker or no URL. A failed
 * post, or any answer other than 200, is only logged and never retried.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends the SDK's event logs to the log server (the xllog_url resource), one HTTPS POST of JSON
 * per event, in order, on a background thread. Nothing is sent before Init or after Shutdown.
 */
public class XlHttpLog {
    static final String TAG = "XlHttpLog";

    /**
     * Event ids go out as text in "eventid", so 5 is sent as "5".
     */
    public static final int EVENT_ACCOUNT_MAKE_TRY = 5;
    public static final int EVENT_ACCOUNT_MAKE_OK = 6;
    public static final int EVENT_LOGIN_SUCCESS_TO_GAME = 7;

    static String m_kUrl = "";
    static String m_kSource = "";
    static String m_kAppVersion = "";
    /**
     * There is one worker thread, so a slow or timed-out post holds back every later one.
     */
    static ExecutorService m_kSender = null;

    /**
     * _kSource names who sends the logs; empty means the app itself.
     */
    public static synchronized void Init(Activity _ac, String _kUrl, String _kSource) {
        m_kUrl = _kUrl;
        m_kSource = _kSource;
        try {
            m_kAppVersion = _ac.getPackageManager().getPackageInfo(_ac.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, "appver" is sent as an empty string.
            m_kAppVersion = "";
        }
        // A second Init keeps the running worker and its queue, and only changes the URL, source
        // and version.
        if (m_kSender == null) {
            m_kSender = Executors.newSingleThreadExecutor();
        }
    }

    public static synchronized void Shutdown() {
        if (m_kSender != null) {
            // shutdownNow discards queued posts and interrupts the one running. The null makes
            // later OnEventLog calls return at once until Init makes a new worker.
            m_kSender.shutdownNow();
            m_kSender = null;
        }
    }

    public static void OnEventLog(int _nEventID, JSONObject _kData) {
        OnEventLog(String.valueOf(_nEventID), _kData);
    }

    /**
     * Synchronized with Init and Shutdown, so the worker cannot be dropped between the null check
     * and execute.
     */
    public static synchronized void OnEventLog(String _kEventID, JSONObject _kData) {
        if (m_kSender == null || m_kUrl.isEmpty()) {
            return;
        }
        final String kBody;
        try {
            JSONObject json = new JSONObject();
            json.put("eventid", _kEventID);
            json.put("appid", XlAccountAPI.m_kAppid);
            json.put("channel", XlAccountAPI.m_kChannel);
            json.put("appver", m_kAppVersion);
            json.put("source", m_kSource);
            json.put("deviceid", XlUtil.getDeviceID());
            json.put("aid", XlAccountAPI.GetUserID());
            json.put("time", XlUtil.getTimeStampLong());
            // Null data is sent as an empty object, so "data" is always present; for example,
            // XlEvent_LoginSuccessToGame sends "data":{}.
            json.put("data", _kData == null ? new JSONObject() : _kData);
            // The body is serialized on the caller's thread, so later changes to _kData or to the
            // user id do not reach an event already queued.
            kBody = json.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            return;
        }
        // The URL is read now, so a later Init with another URL only affects later events.
        final String kUrl = m_kUrl;
        m_kSender.execute(new Runnable() {
            @Override
            public void run() {
                Send(kUrl, kBody);
            }
        });
    }

    static void Send(String _kUrl, String _kBody) {
        try {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(_kUrl).openConnection();
            // Connecting and reading each give up after 5 seconds, and either case ends in the
            // warning below.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(_kBody.getBytes("UTF-8"));
            out.close();
            int nCode = conn.getResponseCode();
            // For codes of 400 and above, getInputStream throws, so the error stream is used
            // instead. Either stream is closed unread, and the error stream may be null.
            InputStream in = nCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                in.close();
            }
            conn.disconnect();
            // Other 2xx codes, such as 204, are also logged as warnings.
            if (nCode != 200) {
                Log.w(TAG, "log server answered " + nCode);
            }
        } catch (Exception e) {
            Log.w(TAG, "log not sent: " + e);
        }
    }

    /**
     * Sends the data {"regtype": _kRegType}; if the put fails, the event still goes out with the
     * data object it has.
     */
    static void OnRegTypeEvent(int _nEventID, String _kRegType) {
        JSONObject json = new JSONObject();
        try {
            json.put("regtype", _kRegType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OnEventLog(_nEventID, json);
    }

    public static void XlEvent_AccountMakeTry(String _kRegType) {
        OnRegTypeEvent(EVENT_ACCOUNT_MAKE_TRY, _kRegType);
    }

    public static void XlEvent_AccountMakeOk(String _kRegType) {
        OnRegTypeEvent(EVENT_ACCOUNT_MAKE_OK, _kRegType);
    }

    public static void XlEvent_LoginSuccessToGame() {
        OnEventLog(EVENT_LOGIN_SUCCESS_TO_GAME, null);
    }
}
