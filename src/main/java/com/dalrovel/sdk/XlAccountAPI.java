/*
 * Builds signed request URLs for a remote account API, keeps the logged-in user's id, account name
 * and password in SharedPreferences, and launches the SDK's login, deposit, web and first-view
 * activities. Constructing an instance stores the host Activity and the instance itself in static
 * fields, which the URL and preference helpers read, so they return empty results until the
 * constructor has run. SetAppid must be called before Login, which does nothing while the appid is
 * empty. Network calls run through XlWebDataAsynTask, whose callbacks parse the JSON reply, save
 * user data and report through the listener interfaces. Results of activities started here come
 * back only if the host forwards them to onActivityResult.
 */
package com.dalrovel.sdk;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.ViewGroup;

import com.dalrovel.sdk.ibridge.Firebase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XlAccountAPI {

    final static String TAG = "XlAccountAPI";

    /**
     * Filled in the constructor from the string resource xlogin_secretkey when that resource
     * exists. It is appended only to the text that getHashKey hashes and never to the URL itself.
     */
    static String m_kSecretkey = "";
    /**
     * Prefix of the method parameter, so METHOD_LOGIN yields "method=mobile.account_login".
     */
    static final String m_kMethodid = "mobile";
    /**
     * Sent as the submittal parameter in every URL that MakeURL builds. It changes only through
     * SetSubmittal.
     */
    static int m_nSubmittal = 0;
    static String m_kPlatform = "Android";

    /**
     * Session token from a successful AutoLogin. It is held in memory only, is not written to
     * preferences, and is sent by getMobileRedirUrl.
     */
    static String m_Token = "";

    /**
     * Indexed by the METHOD_* constants below, so the order of entries must match them; for
     * example METHOD_PAY_PREPARE (9) picks "pay_prepare".
     */
    static final String[] kMethod = {
        "create_account",
        "create_account_quickly",
        "create_account_mapping",
        "account_login",
        "social_login",
        "fold",
        "redir",
        "push_token",
        "social_mapping",
        "pay_prepare"
    };

    /**
     * Each value is a position in kMethod. Adding a method needs an entry there and a constant
     * with the same index here.
     */
    public static final int METHOD_CREATE_ACCOUNT = 0;
    public static final int METHOD_CREATE_ACCOUNT_QUICKLY = 1;
    public static final int METHOD_MAPPING = 2;
    public static final int METHOD_LOGIN = 3;
    public static final int METHOD_SOCIAL_LOGIN = 4;
    public static final int METHOD_FOLD = 5;
    public static final int METHOD_REDIR = 6;
    public static final int METHOD_PUSHTOKEN = 7;
    public static final int METHOD_SOCIAL_MAPPING = 8;
    public static final int METHOD_PAY_PREPARE = 9;

    /**
     * Values intended for the target argument of getMobileRedirUrl.
     */
    public static final String METHOD_REDIR_TARGET_PRIZE  = "prize";
    public static final String METHOD_REDIR_TARGET_REPORT = "report";
    public static final String METHOD_REDIR_TARGET_NEWS   = "news";
    public static final String METHOD_REDIR_TARGET_CS     = "cs";
    public static final String METHOD_REDIR_TARGET_PAYRULE = "payrule";
    public static final String METHOD_REDIR_TARGET_FB     = "fb";
    public static final String METHOD_REDIR_TARGET_LICENSE = "license";
    public static final String METHOD_REDIR_TARGET_AGREEMENT = "agreement";
    public static final String METHOD_REDIR_TARGET_TWITTER = "twitter";
    public static final String METHOD_REDIR_TARGET_LOBI   = "lobi";
    public static final String METHOD_REDIR_TARGET_WEB   = "web";
    public static final String METHOD_REDIR_TARGET_XPAY  = "xpay";

    /**
     * Indexed by the METHOD_ARGMENT_* constants, for example METHOD_ARGMENT_KEY_ACCOUNT (1) maps
     * to the query key "mid" and METHOD_ARGMENT_KEY_PASSWORD (2) to "pwd".
     */
    static final String[] kArgKeys = {
        "id",
        "mid",
        "pwd",
        "new_pwd",
        "provider",

        "fbid",
        "accesstoken",
        "target",
        "token",
        "aid",

        "sid",
        "cid",
        "socialid",
        "payment",
        "level",

        "authtime",
        "productId",
        "packageName",
        "ppv1"
    };

    /**
     * Each value is a position in kArgKeys, so both lists must stay in step when entries are
     * added.
     */
    public static final int METHOD_ARGMENT_KEY_ID              = 0;
    public static final int METHOD_ARGMENT_KEY_ACCOUNT         = 1;
    public static final int METHOD_ARGMENT_KEY_PASSWORD        = 2;
    public static final int METHOD_ARGMENT_KEY_NEW_PASSWORD    = 3;
    public static final int METHOD_ARGMENT_KEY_SOCIAL_PLATFORM = 4;

    public static final int METHOD_ARGMENT_KEY_FB_ID           = 5;
    public static final int METHOD_ARGMENT_KEY_SOCIAL_TOKEN    = 6;
    public static final int METHOD_ARGMENT_TARGET              = 7;
    public static final int METHOD_ARGMENT_TOKEN               = 8;
    public static final int METHOD_ARGMENT_ACCOUNTID           = 9;

    public static final int METHOD_ARGMENT_SERVERID            = 10;
    public static final int METHOD_ARGMENT_CHARACTERID         = 11;
    public static final int METHOD_ARGMENT_KEY_SOCIAL_ID       = 12;
    public static final int METHOD_ARGMENT_KEY_PAYMENT         = 13;
    public static final int METHOD_ARGMENT_KEY_LEVEL           = 14;

    public static final int METHOD_ARGMENT_KEY_AUTHTIME        = 15;
    public static final int METHOD_ARGMENT_KEY_PRODUCTID       = 16;
    public static final int METHOD_ARGMENT_KEY_PACKNAME        = 17;
    public static final int METHOD_ARGMENT_KEY_PPV1            = 18;


    /**
     * Because the target is a Map, a second call with the same key replaces the earlier value. An
     * index outside 0..18 throws ArrayIndexOutOfBoundsException.
     */
    static public void MakeArg(Map<String, String> _kArgs, int _nArgKey, String _kArgValue) {
        _kArgs.put(kArgKeys[_nArgKey], _kArgValue);
    }

    /**
     * Returns an empty string when no Activity or PackageManager is available, so callers may pass
     * "" on to the async task. Otherwise it appends the fixed parameters in a set order and then
     * the caller's arguments.
     */
    static public String MakeURL(int _nMethod, Map<String, String> _kArgs) {

        String kURL = "";

        if (m_Activity == null) return kURL;
        if (m_Activity.getPackageManager() == null) return kURL;

        kURL = kBaseURL;
        kURL += "?";
        kURL += "appid=" + m_kAppid;
        kURL += "&method=" + m_kMethodid + "." + kMethod[_nMethod];
        kURL += "&rp_data_type=json";
        // The hash covers only the URL built so far (base, appid, method and rp_data_type) with
        // "&secret=" and the key appended. Every parameter added after this line, including
        // deviceid and the caller's arguments, is outside it.
        kURL += "&hashkey=" + getHashKey(kURL);

        try {
            // The concatenation is evaluated before +=, so if encoding throws, the whole deviceid
            // parameter is left out rather than appended with no value.
            kURL += "&deviceid=" + URLEncoder.encode(XlUtil.getDeviceID(),"utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // These values are appended without encoding here; kDeviceModel and kPlatform_ver were
        // already URL-encoded when they were assigned.
        kURL += "&appchannel=" + m_kChannel;
        kURL += "&submittal="  + m_nSubmittal;
        kURL += "&platform="   + m_kPlatform;
        kURL += "&hardware="  + kDeviceModel;
        kURL += "&platform_ver="  + kPlatform_ver;

        try {
            // If the package info cannot be found, the appver parameter is left out and the URL is
            // still returned.
            kURL += "&appver=" + m_Activity.getPackageManager().getPackageInfo(m_Activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Logged before the caller's arguments are added, so values such as pwd passed in _kArgs
        // do not appear in this log line.
        Log.i("XlAccountAPI", "MakeURL: " + kURL);

        // A null map adds no arguments. Keys follow HashMap iteration order rather than insertion
        // order, and String.valueOf turns a null value into the text "null".
        if (_kArgs != null) {
            for (String kKey : _kArgs.keySet()) {
                kURL += "&" + kKey + "=";
                try {
                    kURL += URLEncoder.encode(String.valueOf(_kArgs.get(kKey)), "utf-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return kURL;
    }

    /**
     * Every argument except the target comes from stored state, so before login and
     * SetCharid/SetWorldid the id, sid, cid and token parameters are sent empty.
     */
    static public String getMobileRedirUrl(String _pkTarget) {
        Map<String, String> kArgments = new HashMap<String, String>();
        MakeArg(kArgments, METHOD_ARGMENT_TARGET, _pkTarget);
        MakeArg(kArgments, METHOD_ARGMENT_ACCOUNTID, GetUserID());
        MakeArg(kArgments, METHOD_ARGMENT_SERVERID, GetWorldid());
        MakeArg(kArgments, METHOD_ARGMENT_CHARACTERID, GetCharid());
        MakeArg(kArgments, METHOD_ARGMENT_TOKEN, GetToken());
        return MakeURL(METHOD_REDIR, kArgments);

    }

    /**
     * MD5 of the partial query with the secret appended; the server is expected to repeat the same
     * steps to check the hashkey parameter.
     */
    static String getHashKey(String _qs) {
        String value = _qs + "&secret=" + m_kSecretkey;
        return XlUtil.getMD5(value);
    }

    public interface OnLoginProcessListener {
        void onCompleted(int _nResult);
    }

    /**
     * Only the listener set on the current instance is called; static callbacks reach it through
     * m_Inst.
     */
    OnLoginProcessListener m_OnLoginProcessListener;

    public void setOnLoginProcessListener(OnLoginProcessListener _onLoginProcessListener)  {
        m_OnLoginProcessListener = _onLoginProcessListener;
    }

    /**
     * The login account id is recorded and sent to the Firebase bridge only when a listener is
     * registered, so without a listener neither step happens.
     */
    void notifyOnLoginProcessListener(int _nResult) {
        if (m_OnLoginProcessListener != null) {
            XlFileHandler.setLoginAccountID(GetUserID());
            Firebase.sendRegistrationToServer(GetUserID());
            m_OnLoginProcessListener.onCompleted(_nResult);
        }
    }

    public interface OnLifeCycleListener {
        void onCompleted(int _nType);
    }

    public interface OnRegiserProcessListener {
        void onCompleted(int _nStatus);
    }

    OnLifeCycleListener m_OnLifeCycleListener;
    public void setOnLifeCycleListener(OnLifeCycleListener _onLifeCycleListener)  {
        m_OnLifeCycleListener = _onLifeCycleListener;
    }

    void notifyOnLifeCycleListener(int _nResult) {
        if (m_OnLifeCycleListener != null) {
            m_OnLifeCycleListener.onCompleted(_nResult);
        }
    }

    OnRegiserProcessListener m_OnRegiserProcessListener;

    public void setOnRegiserProcessListener(OnRegiserProcessListener _onRegiserProcessListener)  {
        m_OnRegiserProcessListener = _onRegiserProcessListener;
    }

    /**
     * Nothing in this file calls this method; it exists for code elsewhere that finishes a
     * registration.
     */
    void notifyOnRegiserProcessListener(int _nStatus) {
        if (m_OnRegiserProcessListener != null) {
            m_OnRegiserProcessListener.onCompleted(_nStatus);
        }
    }

    public static final int LC_CREATE   = 1;
    public static final int LC_START    = 2;
    public static final int LC_RESTART  = 3;
    public static final int LC_RESUME   = 4;
    public static final int LC_PAUSE    = 5;
    public static final int LC_STOP     = 6;
    public static final int LC_DESTROY  = 7;


    /**
     * Result codes passed to OnLoginProcessListener.onCompleted; AutoLogin reports LOGIN_SUCCEEDED
     * on success.
     */
    public static final int LOGIN_FAIL           = -1;
    public static final int LOGIN_SUCCEEDED      = 0;

    /**
     * The values are not in declaration order: FACEBOOK is 1 and ID is 2.
     */
    public static final int CREATE_STATUS_ACCOUNT    = 0;
    public static final int CREATE_STATUS_ID         = 2;
    public static final int CREATE_STATUS_FACEBOOK   = 1;
    public static final int CREATE_STATUS_GOOGLEPLUS = 3;
    public static final int CREATE_STATUS_TWITTER    = 4;


    /**
     * Set from stored preferences by InitLoginStatus and reset to UNLOGIN by ClearAccountData;
     * Login and AutoLogin branch on it.
     */
    static public final int LOGIN_STATUS_UNLOGIN       = 0;
    static public final int LOGIN_STATUS_FASTLOGIN     = 1;
    static public final int LOGIN_STATUS_ACCOUNTLOGIN  = 2;

    /**
     * The most recently constructed instance. Async callbacks and onActivityResult use it to reach
     * instance listeners, and they skip notification while it is null.
     */
    static XlAccountAPI m_Inst = null;
    static String m_kAppid = "";
    static String m_kChannel = "";
    static String m_kCharid = "";
    static String m_kWorldid = "";
    static String m_kWorldName = "";

    /**
     * Raw age_list text from the login reply; IsShowAgeList turns it into an int.
     */
    static String m_ShowAgeList = "";
    static String kBaseURL = "https://mapi.gamevendor.example/api/xl_api.php";
    /**
     * Host Activity, used for preferences, starting activities and package info. Most helpers
     * check it for null before use.
     */
    static Activity m_Activity;
    public static ViewGroup m_ParentView;
    static int m_nLoginState = LOGIN_STATUS_UNLOGIN;

    /**
     * Request codes for startActivityForResult. onActivityResult here acts only on the three
     * FIRSTVIEW codes; the others are left for the host.
     */
    public static final int LOGIN_REQUEST_CODE  = 6001;
    public static final int CREATE_REQUEST_CODE = 6002;
    public static final int RESULT_REQUEST_CODE = 6003;
    public static final int FASTIN_REQUEST_CODE = 6004;
    public static final int LINK_REQUEST_CODE   = 6005;
    public static final int LOGINED_REQUEST_CODE = 6006;  // for logined page
    public static final int DEPOSITE_REQUEST_CODE = 6007;
    public static final int WEBVIEW_REQUEST_CODE = 6008;
    public static final int FIRSTVIEW_REQUEST_CODE = 6009;
    public static final int FIRSTVIEW_PATCHED_REQUEST_CODE = 6010;
    public static final int FIRSTVIEW_LOGINED_REQUEST_CODE = 6011;

    /**
     * All four keys below live in this one preferences file, so ClearAccountData removes the
     * open-app flag as well as the credentials.
     */
    static final String STORE_NAME = "xl_LoginSDK_Prefs";

    static final String USER_ID_KEY       = "xlUserID";
    static final String USER_ACCOUNT_KEY  = "xlUserAccount";
    static final String USER_PASSWORD_KEY = "xlUserPassword";
    static final String USER_OPEN_APP     = "xlUserOpenApp";


    /**
     * Fired with EVENTCALL_FIRSTVIEW_FINISH and the arguments (group, close command) when a
     * first-view sequence ends or has nothing to show.
     */
    public interface OnEventListener {
        void onEventCall(String _event, Object... _passed);
    }
    OnEventListener m_OnEventListener = null;
    public static final String EVENTCALL_FIRSTVIEW_FINISH = "firstview_finish";
    public static final String EVENTCALL_XPAY_GAEVENT = "xpay_ga_event";

    /**
     * m_Activity must be set before InitLoginStatus, because the preference getters return ""
     * without it and the state would always come out as UNLOGIN.
     */
    public XlAccountAPI(Activity _ac) {
        m_Activity = _ac;
        m_Inst = this;
        XlFileHandler.setAssetManager(_ac,"");

        XlUtil.configRequestedOrientation(_ac);

        InitLoginStatus();

        int keyId = XlUtil.GetResourseIdByName(_ac.getPackageName(), "string", "xlogin_secretkey");
        // A resource id of 0 means the string was not found, and the secret keeps its previous
        // value.
        if(keyId != 0){
            m_kSecretkey = _ac.getResources().getString(keyId);
        }
    }

    public void setOnEventListener(OnEventListener _onEventListener) {
        m_OnEventListener = _onEventListener;
    }
    void notifyOnEventListener(String _event, Object... _passed) {
        if (m_OnEventListener != null) {
            m_OnEventListener.onEventCall(_event, _passed);
        }
    }

    /**
     * A password is required in every case. For example, a stored account name plus password gives
     * ACCOUNTLOGIN, an id plus password gives FASTLOGIN, and an id or name with no password gives
     * UNLOGIN.
     */
    private void InitLoginStatus() {
        boolean bAccountLogin = false;
        if (GetUserName().length() > 0 && GetUserPassword().length() > 0) {
            bAccountLogin = true;
        }

        if (bAccountLogin) {
            SetLoginStatus(LOGIN_STATUS_ACCOUNTLOGIN);
        }
        else if (GetUserID().length() > 0 && GetUserPassword().length() > 0) {
            SetLoginStatus(LOGIN_STATUS_FASTLOGIN);
        }
        else {
            SetLoginStatus(LOGIN_STATUS_UNLOGIN);
        }
    }

    /**
     * An empty URL keeps the current base URL. _kAPIUrl must not be null, since isEmpty is called
     * on it.
     */
    public void SetAppid(String _kAppid, String _kAPIUrl) {
        m_kAppid = _kAppid;
        if (!_kAPIUrl.isEmpty()) kBaseURL = _kAPIUrl;
    }

    public void SetSubmittal(int _nSubmittal) {
        m_nSubmittal = _nSubmittal;
        Log.d("XlAccountAPI", "SetSubmittal " + m_nSubmittal);
    }

    public void SetChannel(String _kChannel) {
        m_kChannel = _kChannel;
    }

    /**
     * Used as cid in redirect URLs and required, together with the world id, by OpenDeposite.
     */
    public void SetCharid(String _kCharid) {
        m_kCharid = _kCharid;
    }
    public static String GetCharid() { return m_kCharid; }

    public void SetWorldid(String _kWorldid) {
        m_kWorldid = _kWorldid;
    }
    public static String GetWorldid() { return m_kWorldid; }

    public void SetWorldName(String _kWorldName) {
        m_kWorldName = _kWorldName;
    }
    public static String GetWorldName() { return m_kWorldName; }



    static public String GetToken() { return m_Token; }

    static public void SetToken(String _kToken) {
        m_Token = _kToken;
    }

    static public void SetLoginStatus(int _status) {
        m_nLoginState = _status;
    }
    static public int GetLoginStatus() {
        return m_nLoginState;
    }


    static public void SetShowAgeList(String _kShow) {
        m_ShowAgeList = _kShow;
        Log.d("XlAccountAPI", "SetShowAgeList " + m_ShowAgeList);
    }

    /**
     * Parses the stored text, so "1" gives 1. An empty or non-numeric value is logged and gives 0.
     */
    static public int IsShowAgeList() {
        int nShow = 0;
        try {
            nShow = Integer.parseInt(m_ShowAgeList);
        }
        catch (NumberFormatException e) {
            Log.e("XlAccountAPI", e.getMessage());
        }
        return nShow;
    }


    /**
     * True once an account name is stored, which AutoLogin does from the server's account_name
     * field.
     */
    public boolean IsBindingAccount() {
        return GetUserName().length() > 0;
    }

    // set here too, for an AutoLogin that runs before any Login (the default charset is UTF-8)
    public static String kDeviceModel = URLEncoder.encode(Build.MODEL);
    public static String kPlatform_ver = URLEncoder.encode(Build.VERSION.RELEASE);
    /**
     * Re-encodes the model and OS version with an explicit UTF-8 charset, replacing the static
     * defaults. It then returns before starting any screen while no appid is set.
     */
    public void Login() {
        try {
            kDeviceModel = URLEncoder.encode(Build.MODEL,"UTF-8");
            kPlatform_ver = URLEncoder.encode(Build.VERSION.RELEASE,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.i("XlAccountAPI", "deviceModel:"+kDeviceModel);
        if (m_kAppid.isEmpty()) return;

        // Both logged-in states open the same logged-in page under LOGINED_REQUEST_CODE; only the
        // unlogged state opens the startup page under LOGIN_REQUEST_CODE.
        if (GetLoginStatus() == LOGIN_STATUS_ACCOUNTLOGIN) {
            Intent intent = new Intent(m_Activity.getApplicationContext(), XlLoginedActivity.class);
            m_Activity.startActivityForResult(intent, LOGINED_REQUEST_CODE);
        }
        else if (GetLoginStatus() == LOGIN_STATUS_FASTLOGIN) {
            Intent intent = new Intent(m_Activity.getApplicationContext(), XlLoginedActivity.class);
            m_Activity.startActivityForResult(intent, LOGINED_REQUEST_CODE);
        }
        else {
            Intent intent = new Intent(m_Activity.getApplicationContext(), XlStartupActivity.class);
            m_Activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
        }

        // Reached only when an activity was started, because the empty-appid check returns
        // earlier.
        XlHttpLog.OnEventLog(4, null );
    }

    /**
     * Logs in without UI from stored credentials: account login sends mid (account name) and fast
     * login sends id (user id), and both send pwd. In the unlogged state it falls back to the
     * interactive Login.
     */
    public void AutoLogin() {
        Map<String, String> kArgments ;

        if (GetLoginStatus() == LOGIN_STATUS_ACCOUNTLOGIN) {
            kArgments = new HashMap<String, String>();
            MakeArg(kArgments, METHOD_ARGMENT_KEY_ACCOUNT, GetUserName());
        }
        else if (GetLoginStatus() == LOGIN_STATUS_FASTLOGIN) {
            kArgments = new HashMap<String, String>();
            MakeArg(kArgments, METHOD_ARGMENT_KEY_ID, GetUserID());

        }
        else {
            Login();
            return;
        }

        MakeArg(kArgments, METHOD_ARGMENT_KEY_PASSWORD, GetUserPassword());
        String Url = MakeURL(METHOD_LOGIN, kArgments);

        XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity);
        task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {

            public void onCompleted(String _Result) {
                boolean bResult = false;
                // Stays "-1" when the reply is empty or the status field cannot be read, which
                // selects the generic error message.
                String kStatus = "-1";
                // the response carries the session token, so its body is not logged
                Log.i("XlAccountAPI", "Result received");

                if (_Result != null && _Result.length() != 0) {
                    try {
                        JSONObject jsonObj = new JSONObject(_Result);
                        kStatus = jsonObj.getString("status");
                        if ( kStatus.equals("1"))
                        {
                            // The data field is read as a string and then parsed a second time as
                            // its own JSON object.
                            String kData = jsonObj.getString("data");
                            JSONObject subObj = new JSONObject( kData );

                            // Values are saved one by one. If a later field such as token is
                            // missing, the id and name stay saved, bResult stays false and the
                            // dialog is shown with status "1", which maps to the default message.
                            SaveUserID(subObj.getString("id"));
                            SaveUserName(subObj.getString("account_name"));
                            SetToken(subObj.getString("token"));

                            SetShowAgeList(subObj.getString("age_list"));

                            bResult = true;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Success is reported only through m_Inst. The failure dialog needs m_Activity, so
                // the two paths depend on different static state.
                if (bResult) {
                    if (m_Inst != null)
                        m_Inst.notifyOnLoginProcessListener( LOGIN_SUCCEEDED );
                }
                else {
                    showAPIConnectionErrDialog(m_Activity, kStatus);
                }

            }
        });

        task.execute(Url);
    }

    /**
     * Only the preferences and the login state are reset; the in-memory token, character and world
     * ids keep their values.
     */
    public void Logout() {
        ClearAccountData();
    }

    //OpenDeposite - Open deposite view
    public void OpenDeposite(){

        // Both a character id and a world id must have been set; otherwise the call does nothing
        // and gives no feedback.
        if (m_kCharid.isEmpty() || m_kWorldid.isEmpty() ) return;

        Intent intent = new Intent(m_Activity.getApplicationContext(), XlDepositActivity.class);
        m_Activity.startActivityForResult(intent, DEPOSITE_REQUEST_CODE);
    }

    /**
     * The URL travels to the web view activity as the "weburl" extra.
     */
    static public void OpenWebView(String url){

        if (m_Activity == null) return;

        Intent intent = new Intent(m_Activity.getApplicationContext(), XlWebViewActivity.class);
        intent.putExtra("weburl", url);
        m_Activity.startActivityForResult(intent, WEBVIEW_REQUEST_CODE);
    }

    /**
     * These names are the JSON keys looked up in the fold reply and select the request code in
     * OpenFirstViewActivity.
     */
    static final String kDefaultGroup = "default";
    static final String kPatchedGroup = "patched";
    static final String kLoginedGroup = "logined";

    /**
     * Fetches the fold list for one group, drops leading entries already marked skipped, and
     * either opens the first-view activity with the rest or fires EVENTCALL_FIRSTVIEW_FINISH with
     * close command 0 when nothing is left.
     */
    public void OpenFirstViewActivity(final String _kGroup){
        if (m_Activity == null) return;
        Log.i("XlAccountAPI", "OpenFirstViewActivity called! " + _kGroup);

        String Url = MakeURL(METHOD_FOLD, null);

        XlWebDataAsynTask task = new XlWebDataAsynTask(m_Activity, false);
        task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {

            public void onCompleted(String _Result) {

                Log.i("XlAccountAPI", "method fold result: "+_Result);

                ArrayList< Object >  jsonArgsList = new ArrayList< Object >();

                // A length above 2 excludes tiny replies such as "{}" or "[]", and the literal
                // "null" is rejected as well.
                if (_Result != null && _Result.length() > 2 && !_Result.contentEquals("null") ) {
                    try {
                        JSONObject jsonObj = new JSONObject(_Result);

                        // If the group key is absent, a JSONException is thrown and caught below,
                        // and the list stays empty, so the finish event fires.
                        JSONArray jArray = jsonObj.getJSONArray(_kGroup);

                        for(int i=0;i<jArray.length();i++){
                            JSONObject item = jArray.getJSONObject(i);

                            // Empty objects in the array are ignored instead of becoming entries.
                            if (item.length() > 0) {

                                XlFirstViewAPI.SJsonArgs arg = new XlFirstViewAPI.SJsonArgs();

                                arg.kGroup = _kGroup;
                                // Numeric fields arrive as strings and are parsed with parseInt,
                                // so "idx":"3" gives nId 3.
                                arg.nId = Integer.parseInt(item.getString("idx"));
                                arg.kUrl = item.getString("url");
                                // The server URL is extended with platform, channel, account id
                                // and the encoded device id before it is handed to the first-view
                                // screen.
                                arg.kUrl += "&platform=" + m_kPlatform;
                                arg.kUrl += "&channel=" + m_kChannel;
                                arg.kUrl += "&account_id=" + GetUserID();

                                try {
                                    arg.kUrl += "&deviceid=" + URLEncoder.encode(XlUtil.getDeviceID(), "utf-8");
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }

                                arg.nClose = Integer.parseInt(item.getString("close"));
                                arg.nSkip = Integer.parseInt(item.getString("skip"));
                                arg.nNav_pos = Integer.parseInt(item.getString("nav_pos"));
                                arg.nNav_style = Integer.parseInt(item.getString("nav_style"));
                                arg.nReOpen = Integer.parseInt(item.getString("reopen"));

                                jsonArgsList.add(arg);
                            }

                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "No Fold data: " + _kGroup);
                    }


                    // Only leading skipped entries are removed; the scan stops at the first one to
                    // show. For example, [A skipped, B shown, C skipped] becomes [B, C].
                    while (jsonArgsList.size() > 0) {
                        XlFirstViewAPI.SJsonArgs arg = (XlFirstViewAPI.SJsonArgs)jsonArgsList.get(0);
                        if (XlFirstViewAPI.OnCheckSkiped(m_Activity, arg.kGroup, arg.nId)) {
                            Log.d(TAG, "skiped: " + arg.kGroup + " " + arg.nId);
                            jsonArgsList.remove(arg);
                        }
                        else {
                            break;
                        }

                    }

                    Log.d(TAG, "JsonArgsList size: " + jsonArgsList.size() );

                    if (jsonArgsList.size() > 0) {
                        // A group other than the three known names keeps request code 0, which
                        // onActivityResult does not handle.
                        int requestCode = 0;
                        if (_kGroup.contentEquals(kDefaultGroup)) {
                            requestCode = FIRSTVIEW_REQUEST_CODE;
                        }
                        else if (_kGroup.contentEquals(kPatchedGroup)) {
                            requestCode = FIRSTVIEW_PATCHED_REQUEST_CODE;
                        }
                        else if (_kGroup.contentEquals(kLoginedGroup)) {
                            requestCode = FIRSTVIEW_LOGINED_REQUEST_CODE;
                        }
                        Intent intent = new Intent(m_Activity.getApplicationContext(), XlFirstViewActivity.class);
                        // The whole remaining list is passed as one extra for the first-view
                        // activity to read.
                        intent.putExtra("JsonArgsList", jsonArgsList);
                        // 调用startActivityForResult()方法
                        m_Activity.startActivityForResult(intent, requestCode);

                        Log.d(TAG, "Start XlFirstViewActivity! JsonArgsList size: " + jsonArgsList.size() );
                        return;
                    }

                    // Nothing is left to show, so the finish event is sent at once with close
                    // command 0.
                    if (m_Inst != null) {
                        m_Inst.notifyOnEventListener(EVENTCALL_FIRSTVIEW_FINISH, _kGroup, 0);
                    }
                    return;
                }

                // Reached for a null, "null" or very short reply: the group finishes with close
                // command 0 and no screen.
                if (m_Inst != null) {
                    Log.d(TAG, "JsonArgsList size: " + jsonArgsList.size() );
                    m_Inst.notifyOnEventListener(EVENTCALL_FIRSTVIEW_FINISH, _kGroup, 0);
                }


            }
        });



        task.execute(Url);

    }

    /**
     * The host Activity must forward its own onActivityResult here. Only the first-view codes are
     * handled; a missing group extra becomes "" and a missing closecmd becomes 0.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case FIRSTVIEW_REQUEST_CODE:
            case FIRSTVIEW_PATCHED_REQUEST_CODE:
            case FIRSTVIEW_LOGINED_REQUEST_CODE:
                // When the activity returns no Intent, no finish event is sent for that group.
                if (data != null) {
                    String kGroup = data.getStringExtra("group");
                    if (kGroup == null) kGroup = "";
                    int nCloseCmd = data.getIntExtra("closecmd", 0);

                    if (m_Inst != null) {
                        m_Inst.notifyOnEventListener(EVENTCALL_FIRSTVIEW_FINISH, kGroup, nCloseCmd);
                    }
                }

                break;

        }
    }

    /**
     * Clears the whole preferences file. Without an Activity nothing is cleared and the login
     * state is left unchanged.
     */
    static void ClearAccountData() {
        if (m_Activity != null) {
            SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();

            SetLoginStatus(LOGIN_STATUS_UNLOGIN);
        }
    }

    /**
     * commit writes synchronously, so a GetUserID call made right after this one sees the new
     * value.
     */
    static public void SaveUserID(String _Value){
        if (m_Activity != null) {
            SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(USER_ID_KEY, _Value);
            editor.commit();
        }
    }

    static public void SaveUserName(String _Value){
        if (m_Activity != null) {
            SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(USER_ACCOUNT_KEY, _Value);
            editor.commit();
        }
    }

    static public void SaveUserPassword(String _Value){
        if (m_Activity != null) {
            SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(USER_PASSWORD_KEY, _Value);
            editor.commit();
        }
    }

    /**
     * Stores 1 as the open-app flag; GetUserOpenApp returns 0 until this runs or after
     * ClearAccountData.
     */
    static public void SaveUserOpenApp() {
        if (m_Activity != null) {
            SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(USER_OPEN_APP, 1);
            editor.commit();
        }
    }
    static public int GetUserOpenApp() {
        if (m_Activity == null) return 0;

        SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
        return prefs.getInt(USER_OPEN_APP, 0);
    }


    /**
     * Returns "" both when no Activity is set and when nothing is stored; InitLoginStatus and
     * IsBindingAccount treat both cases as "not set".
     */
    static public String GetUserID(){
        if (m_Activity == null) return "";

        SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
        return prefs.getString(USER_ID_KEY, "");
    }

    static public String GetUserName(){
        if (m_Activity == null) return "";

        SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
        return prefs.getString(USER_ACCOUNT_KEY, "");
    }

    /**
     * Returns the stored password as written by SaveUserPassword; AutoLogin sends it as the pwd
     * argument.
     */
    static public String GetUserPassword(){
        if (m_Activity == null) return "";

        SharedPreferences prefs = m_Activity.getSharedPreferences(STORE_NAME, m_Activity.MODE_PRIVATE);
        return prefs.getString(USER_PASSWORD_KEY, "");
    }


    /**
     * Maps a server status code to a string resource named after it without the minus sign, such
     * as "-11001" to x_rescode_err_11001. Any code not listed, including "1", uses
     * x_rescode_err_1.
     */
    static public void showAPIConnectionErrDialog(Activity _kParentAc, String _kErrMsgID) {
        if (_kParentAc == null) return;

        String kErrMessage;

        String kErrID = "x_rescode_err_1";

        switch (_kErrMsgID) {

            case "-1":
                kErrID = "x_rescode_err_1";
                break ;

            case "-10001":
                kErrID = "x_rescode_err_10001";
                break ;
            case "-10999":
                kErrID = "x_rescode_err_10999";
                break ;
            case "-10902":
                kErrID = "x_rescode_err_10902";
                break ;
            case "-10901":
                kErrID = "x_rescode_err_10901";
                break ;

            case "-11001":
                kErrID = "x_rescode_err_11001";
                break ;
            case "-11002":
                kErrID = "x_rescode_err_11002";
                break ;

            case "-11011":
                kErrID = "x_rescode_err_11011";
                break ;
            case "-11012":
                kErrID = "x_rescode_err_11012";
                break ;
            case "-11013":
                kErrID = "x_rescode_err_11013";
                break ;


            case "-11021":
                kErrID = "x_rescode_err_11021";
                break ;
            case "-11022":
                kErrID = "x_rescode_err_11022";
                break ;
            case "-11023":
                kErrID = "x_rescode_err_11023";
                break ;
            case "-11024":
                kErrID = "x_rescode_err_11024";
                break ;

            case "-11031":
                kErrID = "x_rescode_err_11031";
                break ;
            case "-11032":
                kErrID = "x_rescode_err_11032";
                break ;
            case "-11033":
                kErrID = "x_rescode_err_11033";
                break ;
            case "-11034":
                kErrID = "x_rescode_err_11034";
                break ;

            case "-11061":
                kErrID = "x_rescode_err_11061";
                break ;
            case "-11062":
                kErrID = "x_rescode_err_11062";
                break ;

            case "-11071":
                kErrID = "x_rescode_err_11071";
                break ;
            case "-11072":
                kErrID = "x_rescode_err_11072";
                break ;
            case "-11073":
                kErrID = "x_rescode_err_11073";
                break ;
            case "-11074":
                kErrID = "x_rescode_err_11074";
                break ;
            case "-11075":
                kErrID = "x_rescode_err_11075";
                break ;
            case "-11076":
                kErrID = "x_rescode_err_11076";
                break ;
            case "-11077":
                kErrID = "x_rescode_err_11077";
                break ;
            case "-11078":
                kErrID = "x_rescode_err_11078";
                break ;
            case "-11079":
                kErrID = "x_rescode_err_11079";
                break ;

        }

        // The resource is looked up by name at run time, so each name chosen above must exist
        // among the app's string resources.
        kErrMessage = _kParentAc.getResources().getString(XlUtil.GetResourseIdByName(_kParentAc.getPackageName(), "string", kErrID));

        // The dialog has an empty title and an OK button whose handler is empty, so pressing it
        // triggers no further action.
        XlUtil.GetDialog(_kParentAc, "", kErrMessage)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();

    }


}
