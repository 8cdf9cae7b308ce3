/*
 * Bridges a game's native code and a set of Java account, payment, social and analytics services
 * through static methods and a shared static state. Init stores the host activity once; Inits then
 * creates the service objects and registers listeners. Those listeners turn each service result
 * into one of the native C* callbacks. Nearly every public entry point returns early until an
 * activity has been stored. The purchase-logging methods share a transaction counter kept in
 * SharedPreferences and the product id remembered by the last checkout, so their call order
 * decides what each log record holds.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlAgeView;
import com.dalrovel.sdk.XlAgreeView;
import com.dalrovel.sdk.XlFirstViewAPI;
import com.dalrovel.sdk.XlFloatWebViewActivity;
import com.dalrovel.sdk.XlFloatingBall;
import com.dalrovel.sdk.XlHttpLog;
import com.dalrovel.sdk.XlUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so a single instance of every service exists per process, tied to the
 * first activity passed to Init.
 */
public class JXLSDKMgr {
    private static final String TAG = "JXLSDKMgr";
    /**
     * Set once by the first Init call and never cleared, not even by onDestroy. Most methods test
     * it for null as their "initialized" check.
     */
    static Activity m_kActivity = null;
    private static XlAccountAPI m_xlAPI = null;
    private static IAPHandler m_kIAPHandler;
    private static FridaySdk m_kFridaySdk;
    private static FacebookHandler m_FacebookHandler;
    /**
     * Set by every login result and read by the next LC_PAUSE event. That pause skips CNotifyPause
     * and clears the flag, so only the first pause after a login result is hidden from native
     * code.
     */
    private static boolean m_bLoginResult = false;
    /**
     * Product id taken from the last EventLog_purchase_checkout call. The call-payment, cancel and
     * success logs reuse it, and it stays "" until a checkout has been logged.
     */
    private static String m_kIapIdTemp = "";
    /**
     * Start time for EventLog_patch_end's duration. Inits sets it and EventLog_patch_start resets
     * it, so an end with no start measures from initialization.
     */
    private static long m_nPatchTimestamp;

    /**
     * The C* methods are implemented in native code and carry results back to the game. CInit is
     * called first, through JniInit at the start of Inits, with the device id.
     */
    public static native void CInit(String kDeviceId);

    public static native void CNotifyPause();

    public static native void CNotifyResume();

	public static native void CIAPPurchaseSuccess(String kProductId, String kPayload);

    public static native void CIAPPurchaseFail(String kProductId);

    public static native void CIAPConsumeSuccess(String kProductId);

    public static native void CIAPConsumeFail(String kProductId);

    public static native void CFirstViewFinish(String kGroup,int nCloseCmd);

	public static native void CGetLoginData(String kUserId,String kToken);

	public static native void CAgreeViewOKCB();
    
    public static native void CAgeViewQuotaCB(String kFirst,String kSecond);

    public static native void CGetFBLogined();

    public static native void CGetFBLogout();

    public static native void CGetFBInviteData(String kFbIds);

    public static native void CFloatBallHideCallBack();

    /**
     * Guards only the log setup inside xlDebugLog; Inits sets up XlHttpLog on its own without
     * touching this flag.
     */
    static boolean isLogInit = false;
    /**
     * Sends one log line with a memory snapshot under event id -1. It needs only the passed
     * activity, not Init, and starts XlHttpLog itself when the xllog_url string resource exists.
     */
    public static void xlDebugLog(Activity _ac,String _kLog) {
        if (_ac == null) {
            return;
        }
        // Until XlHttpLog has been set up here, every call looks up the resource again. If the
        // resource is absent the flag stays false and the event is still sent.
        if (!isLogInit) {
            // 开启xllog.
            int xllog_url_rid = XlUtil.GetResourseIdByName(_ac.getPackageName(), "string", "xllog_url");
            if (xllog_url_rid != 0) {
                String xllogUrl = _ac.getResources().getString(xllog_url_rid);
                XlHttpLog.Init(_ac, xllogUrl, "");
                isLogInit = true;
            }
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) _ac
                .getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes, so dividing by 1024*1024 gives whole megabytes, rounded down;
        // 3221225472 bytes gives 3072.
        long availableMegs = mi.availMem / (1024*1024);
        String totalMemMegs = "Only support SDK >= 16";
        // MemoryInfo.totalMem exists only from API 16, so older devices report the placeholder
        // text instead of a number.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            totalMemMegs = String.valueOf(mi.totalMem / (1024*1024));
        }
        Debug.MemoryInfo dmi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(dmi);

        JSONObject json = new JSONObject();
        try {
            json.put("log",_kLog);
            json.put("totalMem",totalMemMegs);
            json.put("remainMem", "" + availableMegs);
            // getTotalPss is reported in kilobytes, so one division by 1024 gives megabytes for
            // this process.
            json.put("usedMem", "" + dmi.getTotalPss() / 1024);
            json.put("threshold", "" + mi.threshold / (1024*1024));
            json.put("islowMem", "" + mi.lowMemory);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Every value except the log text is sent as a string, because each is built by
        // concatenation or String.valueOf.
        XlHttpLog.OnEventLog(-1,json);
    }

    /**
     * Only the first call with a non-null activity has any effect. Later calls, even with another
     * activity, are ignored, so the content view of the first activity stays the SDK's parent
     * view.
     */
    public static void Init(Activity _activity) {
        if (m_kActivity == null) {
            m_kActivity = _activity;
            XlAccountAPI.m_ParentView = (ViewGroup)m_kActivity.findViewById(android.R.id.content);
            Inits();
        }
    }
    /**
     * Same as Init(Activity), but the caller chooses the ViewGroup that XlAccountAPI attaches its
     * views to.
     */
    public static void Init(Activity _activity,ViewGroup _vg) {
        if (m_kActivity == null) {
            m_kActivity = _activity;
            XlAccountAPI.m_ParentView = _vg;
            Inits();
        }
    }

    /**
     * Applies the locale before delegating to Init. The locale is applied on every call with a
     * non-null activity, even when the SDK is already initialized.
     */
    public static void Init(Activity _activity,String _localCode) {
        if (_activity == null) {
            return;
        }
        // Runs before Init so that anything built during Inits already sees the chosen language.
        XlUtil.setLanguage(_activity,_localCode);

        Init(_activity);

    }

    /**
     * Must run only once, with m_kActivity set; the Init overloads guarantee both. Listeners are
     * registered here before any login or purchase can start, so no result is missed.
     */
    static void Inits() {
        Log.i(TAG,"XLSDK Init Start");
        // Native code is initialized first, so the game has the device id before any callback
        // below can fire.
        JniInit();

        m_xlAPI = new XlAccountAPI(m_kActivity);
        // These lookups are not checked against 0, unlike the optional xllog_url and
        // appflyer_devkey below. The app therefore must define xlogin_appid, xlogin_url and
        // xlogin_channel as string resources.
        String xlogin_appid = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName(m_kActivity.getPackageName(), "string", "xlogin_appid"));
        String xlogin_apiurl = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName(m_kActivity.getPackageName(), "string", "xlogin_url"));
        m_xlAPI.SetAppid(xlogin_appid, xlogin_apiurl);

        // The channel is set after the app id and before the listeners, so it is in place before
        // any login is started through OnLogin.
        String xlChannel = m_kActivity.getResources().getString(XlUtil.GetResourseIdByName(m_kActivity.getPackageName(), "string", "xlogin_channel"));
        m_xlAPI.SetChannel(xlChannel);
        m_xlAPI.setOnLoginProcessListener(new XlAccountAPI.OnLoginProcessListener() {
            @Override
            public void onCompleted(int _nResult) {
                OnLoginResult(_nResult);
            }
        });
        m_xlAPI.setOnRegiserProcessListener(new XlAccountAPI.OnRegiserProcessListener() {
            @Override
            public void onCompleted(int _nResult) {
                OnFirstRegisterResult(_nResult);
            }
        });
        m_xlAPI.setOnLifeCycleListener(new XlAccountAPI.OnLifeCycleListener() {
            @Override
            public void onCompleted(int _nResult) {
                OnLifeCycleResult(_nResult);
            }
        });
        m_xlAPI.setOnEventListener(new XlAccountAPI.OnEventListener() {
            @Override
            public void onEventCall(String event,Object... params) {
                // For the pay analytics event, each String param is joined with "_" after the
                // fixed prefix and non-strings are skipped. Params ("buy", 5, "gem") give
                // "xplus_buy_gem". The result is only written to the local log.
                if (event.contentEquals(XlAccountAPI.EVENTCALL_XPAY_GAEVENT)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("xplus");
                    for (Object param: params) {
                        if (param instanceof String) {
                            stringBuilder.append("_").append(param);
                        }
                    }
                    Log.i(TAG,"xpay_ga_event: "+stringBuilder.toString());
                } else if (event.contentEquals(XlAccountAPI.EVENTCALL_FIRSTVIEW_FINISH)) {
                    // params[0] must be a String and params[1] a boxed Integer, or these casts
                    // throw inside the listener.
                    String kGroup = (String) params[0];
                    // 关闭按钮动作
                    int nCloseCmd = (int) params[1];
                    CFirstViewFinish(kGroup,nCloseCmd);
                }
            }
        });
        // 开启xllog.
        int xllog_url_rid = XlUtil.GetResourseIdByName(m_kActivity.getPackageName(), "string", "xllog_url");
        // Optional. With no xllog_url resource, XlHttpLog is never set up here and the event-log
        // calls below rely on whatever state XlHttpLog has.
        if (xllog_url_rid != 0) {
            String xllogUrl = m_kActivity.getResources().getString(xllog_url_rid);
            XlHttpLog.Init(m_kActivity, xllogUrl, "");
        }

        //facebook App event.
        m_FacebookHandler = new FacebookHandler(m_kActivity);

        //Appflyer apsflyer.
        int appflyer_devkey_rid = XlUtil.GetResourseIdByName(m_kActivity.getPackageName(), "string", "appflyer_devkey");
        // AppsFlyer starts only when the appflyer_devkey resource exists; the other trackers are
        // set up whatever the resources.
        if (appflyer_devkey_rid != 0) {
            String devkey = m_kActivity.getResources().getString(appflyer_devkey_rid);
            AppsFlyer.Init(m_kActivity,devkey);
        }

        //initialize firebase
        Firebase.Init(m_kActivity);

        //initialize google play billing.
        if (hasGooglePlayServices()) {
            // Created only when Play services report SUCCESS. Otherwise m_kIAPHandler stays null
            // and the IAP_* entry points return early or false.
            m_kIAPHandler = new IAPHandler(m_kActivity);
            m_kIAPHandler.setOnEventListener(new IAPHandler.OnEventListener() {
                @Override
                public void onEventCall(int _nEvent, String... params) {
                    Log.i(TAG,"setOnEventListener: "+_nEvent);
                    switch (_nEvent) {
                        // The event ids are IAPHandler's IAP_* constants. On success params[0] is
                        // the purchase and params[1] the payload; otherwise params[0] is the
                        // failure's message, or the consumed purchase's payload.
                        case IAPHandler.IAP_PURCHASE_SUCCESS:
                        {
                            EventLog_purchase_successpayment();
                            CIAPPurchaseSuccess(params[0],params[1]);
                        }break;
                        case IAPHandler.IAP_PURCHASE_FAIL:
                        {
                            CIAPPurchaseFail(params[0]);
                            EventLog_purchase_cancelpayment();
                        }break;
                        case IAPHandler.IAP_CONSUME_SUCCESS:
                        {
                            CIAPConsumeSuccess(params[0]);
                        }break;
                        case IAPHandler.IAP_CONSUME_FAIL:
                        {
                            CIAPConsumeFail(params[0]);
                        }break;
                        default:
                            break;
                    }
                }
            });
        }
        //ghostFloat
        XlFloatingBall.getInstance(m_kActivity).setOnEventListener(new XlFloatingBall.OnEventListener() {
            @Override
            public void onEventCall(int _nEvent, String... params) {
                switch (_nEvent) {
                    case XlFloatingBall.FLOATBALL_EVENT_CLOSE:
                        CFloatBallHideCallBack();
                        break;
                    default:
                        break;
                }
            }
        });
        // Gives EventLog_patch_end a starting point even when EventLog_patch_start is never
        // called.
        m_nPatchTimestamp = XlUtil.getTimeStampLong();
        m_kFridaySdk = new FridaySdk(m_kActivity);
        // Listener for this store uses bare event ids. Only 1 reaches native code as a success
        // with product and payload. Only 2 notifies native code of failure, with no log. Only 3
        // logs a cancel, with no native call. This differs from the Google Play listener, whose
        // failure does both.
        m_kFridaySdk.setOnEventListener(new FridaySdk.OnEventListener() {
            @Override
            public void onEventCall(int _nEvent, String... params) {
                switch (_nEvent) {
                    case 1:
                    {
                        EventLog_purchase_successpayment();
                        CIAPPurchaseSuccess(params[0],params[1]);
                    }break;
                    case 2:
                    {
                        CIAPPurchaseFail(params[0]);
                    }break;
                    case 3:
                    {
                        EventLog_purchase_cancelpayment();
                    }break;
                    default:
                        break;
                }
            }
        });

        Log.i(TAG,"XLSDK Init End");
    }

	/**
	 * Returns false before Init, because the availability check needs a Context; Inits calls it
	 * after m_kActivity is set.
	 */
	public static boolean hasGooglePlayServices()  {
		boolean result = false;
		if(m_kActivity != null) {
			GoogleApiAvailability g = GoogleApiAvailability.getInstance();  
			int resultCode = g.isGooglePlayServicesAvailable(m_kActivity);  
			if (resultCode != ConnectionResult.SUCCESS) {  
				Log.d(TAG, "No Google Play Service!");
			} else {
				result = true;
			}  
		}
		return result;
	} 

    /**
    * 获取当前设备唯一id(安卓id)
     */
    public static String getDeviceID(){
        return XlUtil.getDeviceID();
    };
    /**
    * 一般应该在Activity中重写该方法.
     */
    public static void onActivityResult(int requestCode, int resultCode,Intent data){
        // Every non-null handler is handed every result, whatever its request code. m_kIAPHandler
        // can be null without Play services, which is why each handler is checked.
        if (m_kActivity == null) {
            return;
        }

        Log.i(TAG, "onActivityResult! requestCode:" + requestCode+" resultCode:"+ resultCode);

        if (m_xlAPI != null) {
            m_xlAPI.onActivityResult(requestCode, resultCode, data);
        }
        if (m_kIAPHandler != null) {
            m_kIAPHandler.onActivityResult(requestCode, resultCode, data);
        }
        if (m_FacebookHandler != null) {
            m_FacebookHandler.onActivityResult(requestCode, resultCode, data);
        }
        if (m_kFridaySdk != null) {
            m_kFridaySdk.onActivityResult(requestCode,resultCode,data);
        }
    }
    /**
    * 一般应该在Activity中重写该方法.
     */
    public static void onStart(){
        // Only logs. Pause and resume reach native code through OnLifeCycleResult, driven by
        // XlAccountAPI, not through these methods.
        if (m_kActivity == null) {
            return;
        }
        Log.i(TAG, "onStart");
    }
    /**
    * 一般应该在Activity中重写该方法.
     */
    public static void onStop(){
        if (m_kActivity == null) {
            return;
        }
        Log.i(TAG, "onStop");
    }
    /**
    * 一般应该在Activity中重写该方法.
     */
    public static void onPause(){
        if (m_kActivity == null) {
            return;
        }
        Log.i(TAG, "onPause");
    }
    /**
    * 一般应该在Activity中重写该方法.
     */
    public static void onResume(){
        if (m_kActivity == null) {
            return;
        }

        Log.i(TAG, "onResume");
    }
    /**
    * 一般应该在Activity中重写该方法.
     */
    public static void onDestroy(Activity _ac){
        // Works from the passed activity, not m_kActivity, so it runs even before Init.
        // m_kActivity is not cleared here, so a later Init call will not run Inits again.
        if (_ac == null) {
            return;
        }

        XlFloatWebViewActivity.onDestroy(_ac);
        XlFirstViewAPI.onDestroy(_ac);
        Log.i(TAG, "onDestroy");
        // After this shutdown, later OnEventLog calls depend on how XlHttpLog handles a stopped
        // state; nothing here sets it up again.
        XlHttpLog.Shutdown();
        if (m_kIAPHandler != null) {
            m_kIAPHandler.onDestroy();
        }
    }

    /**
     * Passes the id from XlUtil.getDeviceID, the same value getDeviceID returns to callers.
     */
    public static void JniInit() {
        CInit(XlUtil.getDeviceID());
    }
    /**
     * Called by XlAccountAPI's lifecycle listener. Results other than LC_PAUSE and LC_RESUME are
     * ignored.
     */
    public static void OnLifeCycleResult(int _nResult) {
        switch(_nResult) 
        {
            case XlAccountAPI.LC_PAUSE:
            {
                // A pause right after a login result is not reported, but it still clears the
                // flag. A login, then a pause, then a second pause sends CNotifyPause only on the
                // second one.
                if (!m_bLoginResult) {
                    CNotifyPause();
                }
                m_bLoginResult = false;
            }break;
            case XlAccountAPI.LC_RESUME:
            {
                CNotifyResume();
            }break;
        }
    }
    //登陆结果
    public static void OnLoginResult(int _nResult) {
        // Set before the switch, so failed results also cause the next pause to be skipped.
        m_bLoginResult = true;
        switch(_nResult) 
        {
            case XlAccountAPI.LOGIN_SUCCEEDED:
            {
                // Only a successful result forwards the user id and token to native code; any other
                // result reaches the game only through the pause suppression above.
                CGetLoginData(XlAccountAPI.GetUserID(),XlAccountAPI.GetToken());
                XlHttpLog.XlEvent_LoginSuccessToGame(); 
            }break;
        }
    }

    /**
     * Maps each account-creation status to a label, "create", "facebook", "fast", "google" or
     * "twitter". The same label goes to all four trackers; an unknown status sends nothing.
     */
    public static void OnFirstRegisterResult(int _nResult) {
        switch(_nResult)
        {
            case XlAccountAPI.CREATE_STATUS_ACCOUNT:
            {
                JFBAppEvent.FBEventAccountMakeOk("create");

                AppsFlyer.AppsFlyerEventAccountMakeOk("create");

                XlHttpLog.XlEvent_AccountMakeOk("create");

                Firebase.EventAccountMakeOk("create");
            }break;
            case XlAccountAPI.CREATE_STATUS_FACEBOOK:
            {
                JFBAppEvent.FBEventAccountMakeOk("facebook");

                AppsFlyer.AppsFlyerEventAccountMakeOk("facebook");

                XlHttpLog.XlEvent_AccountMakeOk("facebook");

                Firebase.EventAccountMakeOk("facebook");
            }break;
            case XlAccountAPI.CREATE_STATUS_ID:
            {
                JFBAppEvent.FBEventAccountMakeOk("fast");

                AppsFlyer.AppsFlyerEventAccountMakeOk("fast");

                XlHttpLog.XlEvent_AccountMakeOk("fast");
                
                Firebase.EventAccountMakeOk("fast");
            }break;
            case XlAccountAPI.CREATE_STATUS_GOOGLEPLUS:
            {
                JFBAppEvent.FBEventAccountMakeOk("google");

                AppsFlyer.AppsFlyerEventAccountMakeOk("google");

                XlHttpLog.XlEvent_AccountMakeOk("google");

                Firebase.EventAccountMakeOk("google");
            }break;
            case XlAccountAPI.CREATE_STATUS_TWITTER:
            {
                JFBAppEvent.FBEventAccountMakeOk("twitter");

                AppsFlyer.AppsFlyerEventAccountMakeOk("twitter");

                XlHttpLog.XlEvent_AccountMakeOk("twitter");

                Firebase.EventAccountMakeOk("twitter");
            }break;
        }

    }

	/**
	 * Opens the page that XlAccountAPI builds for the pay-rule redirect target.
	 */
	public static void OnShowPayRuleView() {
        if (m_kActivity == null) {
            return;
        }
        XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_PAYRULE));
    }

    public static void OnShowAgreeView() {
        if (m_kActivity == null) {
            return;
        }
        // The view is a per-activity singleton, so each call replaces its listener before showing
        // it. Only the OK event reaches native code; other events are dropped.
        XlAgreeView.getInstance(m_kActivity).setOnEventListener(new XlAgreeView.OnEventListener() {
            @Override
            public void onEventCall(int _nEvent, String... params) {
                switch (_nEvent) {
                    case XlAgreeView.AGREEVIEW_EVENT_OK:
                        CAgreeViewOKCB();
                        break;
                    default:
                        break;
                }
            }
        });
        XlAgreeView.getInstance(m_kActivity).showAgreeView();
    }

    /**
     * The push toggles and the state query all go through Firebase; IsPushEnable returns false
     * before Init rather than asking Firebase.
     */
    public static void OnEnablePush() {
        if (m_kActivity == null) {
            return;
        }
        Firebase.EnablePushAndSentToServer();
    }
    public static void OnDisablePush() {
        if (m_kActivity == null) {
            return;
        }
        Firebase.DisablePushAndSentToServer();
    }
    public static boolean IsPushEnable() {
        if (m_kActivity == null) {
            return false;
        }
        return Firebase.IsPushEnable();
    }

	/**
	 * Same pattern as OnShowAgreeView: the listener is replaced on every call, and only the quota
	 * event is forwarded, with its first two params as strings.
	 */
	public static void OnShowAgeView(String _payChannel,String _productId,String _Level)
	{
		if (m_kActivity == null) {
            return;
        }

		XlAgeView.getInstance(m_kActivity).setOnEventListener(new XlAgeView.OnEventListener() {
            @Override
            public void onEventCall(int _nEvent, String... params) {
                switch (_nEvent) {
                    case XlAgeView.AGEVIEW_EVENT_QUOTA:
                        CAgeViewQuotaCB(params[0],params[1]);
                        break;
                    default:
                        break;
                }
            }
        });

		XlAgeView.getInstance(m_kActivity).showAgeView(_payChannel,_productId,_Level);
	}

    //登陆游戏
    public static void OnLogin() {
        if (m_kActivity == null) {
            return;
        }

        // m_xlAPI is non-null here because Inits creates it whenever m_kActivity is set. The
        // result arrives later through OnLoginResult.
        m_xlAPI.Login();
    }

    public static void OnAutoLogin() {
        if (m_kActivity == null) {
            return;
        }

        m_xlAPI.AutoLogin();
    }
    //注销游戏
    public static void OnLogout() {
        if (m_kActivity == null) {
            return;
        }
        m_xlAPI.Logout();
    }
    //进入游戏
    public static void OnCallGameStart(String _kAccountID,String _kCharacterID,String _kServerID,String _kServerName) {
        if (m_kActivity == null) {
            return;
        }
        Log.d(TAG,"OnCallGameStart! aid:"+_kAccountID+" cid:"+_kCharacterID+" sid:"+_kServerID+" sname:"+_kServerName);

        // Stores the character, world id and world name on the account API for later requests. The
        // account id is only logged.
        m_xlAPI.SetCharid(_kCharacterID);
        m_xlAPI.SetWorldid(_kServerID);
        m_xlAPI.SetWorldName(_kServerName);
    }
    //玩家充值
    public static void OpenDeposit(int cid,int worldid)
    {
        if (m_kActivity == null) {
            return;
        }
        // The ints become decimal strings, so cid 1024 is sent as "1024". They overwrite the ids
        // stored by OnCallGameStart before the deposit page opens.
        String scid = "" + cid;
        String swid = "" + worldid;
        m_xlAPI.SetCharid(scid);
        m_xlAPI.SetWorldid(swid);
        
        m_xlAPI.OpenDeposite();
    }

    public static void OpenWebView(String url){
        if (m_kActivity == null) {
            return;
        }
        XlAccountAPI.OpenWebView(url);
    }
    //悬浮按钮是否显示
    public static boolean IsFloatingBallShow() {
        // Reads the singleton tied to m_kActivity, with no initialization check of its own.
        return XlFloatingBall.getInstance(m_kActivity).isFloatBallShow();
    }
    //显示悬浮按钮
    public static void ShowFloatingBall(int _nVisible,int _nPos) {
        if (m_kActivity == null) {
            return;
        }
        Log.i(TAG,"ShowFloatingBall called!");
        // _nVisible and _nPos go through to the floating ball unchanged. A close from the ball
        // comes back through the listener set in Inits as CFloatBallHideCallBack.
        XlFloatingBall.getInstance(m_kActivity).setFloatBallVisible(_nVisible,_nPos);
    }

    public static void SetSubmittal(int _nSubmittal) {
        if (m_kActivity == null) {
            return;
        }
        m_xlAPI.SetSubmittal(_nSubmittal);
    }
    //开启FristView
    public static void FirstView()
    {
        if (m_kActivity == null) {
            return;
        }
        Log.i(TAG,"FirstView called!");
        // The three FirstView methods differ only in the group string passed. The same group comes
        // back to native code in CFirstViewFinish through the EVENTCALL_FIRSTVIEW_FINISH event.
        m_xlAPI.OpenFirstViewActivity("default");
    }

    public static void FirstViewPatched()
    {
        if (m_kActivity == null) {
            return;
        }
        Log.i(TAG,"FirstViewPatched called!");
        m_xlAPI.OpenFirstViewActivity("patched");
    }

    public static void FirstViewLogined()
    {
        if (m_kActivity == null) {
            return;
        }
        Log.i(TAG,"FirstViewLogined called!");
        m_xlAPI.OpenFirstViewActivity("logined");
    }

    //FB
    public static void FBLogin() {
        if (m_kActivity == null) {
            return;
        }
        // FacebookHandler holds one listener, which FBLogin and SendFBInvite overwrite in turn.
        // Whichever ran last decides whether "FBLogin" or "FBInviteData" events reach native code.
        m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener() {
            @Override
            public void onEventCall(String event, Object... params) {
                if (event.contentEquals("FBLogin")) {
                    //facebook登陆成功回调
                    CGetFBLogined();
                }
            }
        });
        m_FacebookHandler.Login();
    }

    public static void FBLogout() {
        if (m_kActivity == null) {
            return;
        }
        // CGetFBLogout fires right after LogOut returns; it does not wait for any confirmation.
        m_FacebookHandler.LogOut();
        //facebook 退出登陆回调
        CGetFBLogout();

    }

    public static void SendFBInvite(String _kData) {
        if (m_kActivity == null) {
            return;
        }
        // When not logged in, this only starts a login and sends no invite, so the caller must
        // call again after CGetFBLogined.
        if (!IsFBLogined()) {
            FBLogin();
        } else {
            // _kData is expected as "title:message", split at the first colon only. Input with no
            // colon sends nothing.
            String[] list = _kData.split(":", 2);
            if (list.length < 2) {
                return;
            }
            // Example: "Gift:Join me: now" gives the title "Gift" and the message "Join me: now",
            // because the limit of 2 keeps later colons in the message.
            String title = list[0];
            String message = list[1];
            m_FacebookHandler.setOnEventListener(new FacebookHandler.OnEventListener() {
                @Override
                public void onEventCall(String event, Object... params) {
                    if (event.contentEquals("FBInviteData")) {
                        //返回选中的好友id
                        StringBuilder stringBuilder = new StringBuilder();
                        // String params are joined with no separator, so the ids "12" and "34"
                        // reach native code as "1234".
                        for (Object param: params) {
                            if (param instanceof String) {
                                stringBuilder.append(param);
                            }
                        }
                        String fbIDs =  stringBuilder.toString();
                        Log.i(TAG,"SendFBInvite="+fbIDs);

                        CGetFBInviteData(fbIDs);
                    }
                }
            });
            m_FacebookHandler.AppInvitesRequest(title, message);
        }
    }
    //FB登陆状态，注意token过期问题
    public static boolean IsFBLogined() {
        // Returns false before Init instead of asking FacebookHandler.
        return (m_kActivity == null) ? false : m_FacebookHandler.isLogin();
    }

	/**
	 * remark must be the text of a JSON object. Anything else prints a stack trace and sends
	 * nothing. The overload below takes a string event id instead.
	 */
	public static void printGameEventLog(int eventID, String remark)
	{
		if (m_kActivity == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(remark);
            XlHttpLog.OnEventLog(eventID,json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

    public static void printGameEventLog(String eventID, String remark)
    {
        if (m_kActivity == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(remark);
            XlHttpLog.OnEventLog(eventID,json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //玩家点击tap to start
    public static void EventLog_TapToStart()
    {
        if (m_kActivity == null) {
            return;
        }
       XlHttpLog.OnEventLog(3,null);
    }
    //玩家查看公告信息
    public static void EventLog_ShowAnnounce()
    {
        if (m_kActivity == null) {
            return;
        }
        XlHttpLog.OnEventLog(15,null);
    }
    //玩家查看服务器列表
    public static void EventLog_ShowServerList()
    {
        if (m_kActivity == null) {
            return;
        }
        XlHttpLog.OnEventLog(16,null);
    }
    //玩家选择服务器
    public static void EventLog_SelectServer()
    {
        if (m_kActivity == null) {
            return;
        }
        XlHttpLog.OnEventLog(17,null);
    }
    //玩家点击进入世界
    public static void EventLog_ClickEnterWorld(String serverID)
    {
        if (m_kActivity == null) {
            return;
        }
        // The server id is the only field in the payload; a null serverID leaves the key unset,
        // because JSONObject.put removes it.
        JSONObject json = new JSONObject();
        try {
            json.put("serverid",serverID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(18,json);
    }
    //玩家点击获取角色信息，开始进行角色登录
    public static void EventLog_GetCharacterList()
    {
        if (m_kActivity == null) {
            return;
        }
        // Besides the event id, this counts as a character-creation attempt for all three
        // trackers.
        XlHttpLog.OnEventLog(19,null);

        JFBAppEvent.FBEventCharacterMakeTry();

        AppsFlyer.AppsFlyerEventCharacterMakeTry();

        Firebase.EventCharacterMakeTry();
    }

    public static void EventLog_ClickCreateCharacter()//玩家点击创建角色
    {
        if (m_kActivity == null) {
            return;
        }
        XlHttpLog.OnEventLog(20,null);
    }
    //角色创建成功
    public static void EventLog_CreateCharacterSucceed(String _kRacetype,String _kHeadPortrait)
    {
        if (m_kActivity == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("racetype",_kRacetype);
            json.put("headPortrait",_kHeadPortrait);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(21,json);

        // The race type also serves as the trackers' label for the new character.
        JFBAppEvent.FBEventCharacterMakeOk(_kRacetype);

        AppsFlyer.AppsFlyerEventCharacterMakeOk(_kRacetype);

        Firebase.EventCharacterMakeOk(_kRacetype);
    }
    //玩家进入主场景中
    public static void EventLog_EnterMainScene()
    {
        if (m_kActivity == null) {
            return;
        }
        XlHttpLog.OnEventLog(24,null);
    }

    public static void EventLog_tutorial_begin(String _pcTutoID)
    {
        if (m_kActivity == null) {
            return;
        }
    }
    //新增关联Appflyer FB等后台监测统计
    public static void EventLog_xlTutorial_begin(String _pcTutoID)
    {
        if (m_kActivity == null) {
            return;
        }
        // Only this xl variant forwards the tutorial id, to the three trackers; nothing goes to
        // XlHttpLog.
        AppsFlyer.xlAppsFlyerEventBeginTutorial(_pcTutoID);

        JFBAppEvent.FBEventBeginTutorial(_pcTutoID);

        Firebase.EventBeginTutorial(_pcTutoID);
    }
    //新增关联Appflyer FB等后台监测统计
    public static void EventLog_xlTutorial_complete(String _pcTutoID)
    {
        if (m_kActivity == null) {
            return;
        }
        AppsFlyer.xlAppsFlyerEventCompletedTutorial(_pcTutoID);

        JFBAppEvent.FBEventCompletedTutorial(_pcTutoID);

        Firebase.EventCompletedTutorial(_pcTutoID);
    }

    public static void EventLog_tutorial_complete(String _pcTutoID)
    {
        if (m_kActivity == null) {
            return;
        }
    }
    //成就等级
    public static void EventLog_levelup(int _nLv)
    {
        if (m_kActivity == null) {
            return;
        }
        // The level is sent to each tracker as a decimal string.
        AppsFlyer.AppsFlyerEventAchievedLevel(Integer.toString(_nLv));

        JFBAppEvent.FBEventAchievedLevel(Integer.toString(_nLv));

        Firebase.EventAchievedLevel(Integer.toString(_nLv));
    }

    public static void EventLog_SpentCredits(int _nGem,String _kData)
    {
        if (m_kActivity == null) {
            return;
        }
        // Splits at every colon and uses the first two parts; "g1:item9:x" gives "g1" and "item9".
        // Trailing empty parts are dropped by split, so "g1:" gives one part and nothing is sent.
        String[] list = _kData.split(":");
        if (list.length < 2) {
            return;
        }
        String kGemEventID = list[0];
        String kItemID = list[1];


        JFBAppEvent.FBEventSpentCredits(_nGem,kGemEventID,kItemID);


        Firebase.EventSpendCredits(_nGem,kGemEventID,kItemID);

        AppsFlyer.AppsFlyerEventSpentCredits(_nGem,kGemEventID,kItemID);
    }

    //----------------------------------------------------------
    public static long GetAndIncreaseTid() {
        // Reads, increments and stores the counter in one call, so the first call after install
        // returns 1. It returns 0 without writing before Init.
        long nTid = 0;
        if (m_kActivity != null) {
            SharedPreferences prefs = m_kActivity.getSharedPreferences(
                    "xl_JXLSDKMgr_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            nTid = prefs.getLong("tid", 0);
            nTid++;
            editor.putLong("tid", nTid);
            // commit writes synchronously, so the new value is stored before any GetTid call that
            // follows.
            editor.commit();
        }
        return nTid;
    }
    /**
     * Reads without incrementing, so every purchase log after a showlist carries the tid that
     * showlist created, until the next showlist.
     */
    public static long GetTid() {
        long nTid = 0;
        if (m_kActivity != null) {
            SharedPreferences prefs = m_kActivity.getSharedPreferences(
                    "xl_JXLSDKMgr_prefs", Context.MODE_PRIVATE);
            nTid = prefs.getLong("tid", 0);
        }
        return nTid;
    }
    /*
        1. 打开商品列表
     */
    public static void EventLog_purchase_showlist(String _kFrom) {
        // Starts a purchase flow: the only purchase log that increments the tid. A showlist, then
        // a checkout and a cancel logs tids 1, 1 and 1.
        if (m_kActivity == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("tid",GetAndIncreaseTid());
            json.put("from", _kFrom);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(900,json);
    }
    /*
        2. 用户点击SKU中任一道具按钮
     */
    public static void EventLog_purchase_checkout(float _fPrice,String _kData)
    {
        if (m_kActivity == null) {
            return;
        }
        // Expects "productId:currency", split as in EventLog_SpentCredits; "gem_100:USD" gives the
        // product "gem_100" and the currency "USD".
        String[] list = _kData.split(":");
        if (list.length < 2) {
            return;
        }
        String kIAPID = list[0];
        String kCurrency = list[1];

        AppsFlyer.AppsFlyerEventInitiatedCheckOut(_fPrice,kIAPID,kCurrency);

        JFBAppEvent.FBEventInitiatedCheckOut(_fPrice, kIAPID, kCurrency);

        Firebase.EventInitiatedCheckOut(_fPrice,kIAPID,kCurrency);

        JSONObject json = new JSONObject();
        try {
            json.put("tid",GetTid());
            json.put("productid", kIAPID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(901,json);

        // Stored after all logging, so the later call-payment, cancel and success logs report this
        // product.
        m_kIapIdTemp = kIAPID;
    }
    /*
        3. 调起计费接口
     */
    public static void EventLog_purchase_callpayment()
    {
        if (m_kActivity == null) {
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("tid",GetTid());
            // Uses the product from the last checkout, or "" if no checkout has been logged.
            json.put("productid",m_kIapIdTemp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(902,json);

        AppsFlyer.AppsFlyerEventPaymentInfo();

        JFBAppEvent.FBEventPaymentInfo();

        Firebase.EventPaymentInfo();
    }
    /*
        4. 付款取消
     */
    public static void EventLog_purchase_cancelpayment()
    {
        if (m_kActivity == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("tid",GetTid());
            // Called by the Google Play failure event, the other store's event 3, or directly. It
            // reports the product remembered by the last checkout, not the failed product.
            json.put("productid",m_kIapIdTemp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(903,json);
    }
    //付款成功
    public static void EventLog_purchase_successpayment()
    {
        if (m_kActivity == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Logged from both purchase listeners before CIAPPurchaseSuccess; the product is the
            // remembered one, not params[0].
            json.put("tid",GetTid());
            json.put("productid",m_kIapIdTemp);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(904,json);
    }
    //5.付费请求log
    public static void EventLog_purchase_complete(float _fPrice,String _kData)
    {
        if (m_kActivity == null) {
            return;
        }
        // Takes "productId:currency" like checkout, but does not update m_kIapIdTemp.
        String[] list = _kData.split(":");
        if (list.length < 2) {
            return;
        }
        String kIAPID = list[0];
        String kCurrency = list[1];

        AppsFlyer.AppsFlyerEventPayment(_fPrice, kIAPID, kCurrency);

        JFBAppEvent.FBEventPurchased(_fPrice, kIAPID, kCurrency);

        Firebase.EventPayment(_fPrice,kIAPID,kCurrency);

        JSONObject json = new JSONObject();
        try {
            json.put("tid",GetTid());
            json.put("productid", kIAPID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(905,json);
    }

    //补丁开始统计
    public static void EventLog_patch_start(String _kPatchType) {
        if (m_kActivity == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("flow", _kPatchType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(101,json);
        // The timestamp is reset after the start event is logged; each new start restarts the
        // duration measured by EventLog_patch_end.
        m_nPatchTimestamp = XlUtil.getTimeStampLong();
    }
    //补丁过程发生异常
    public static void EventLog_patch_error(String _kPatchType,String _kFileName,String _kErrorType) {
        if (m_kActivity == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("flow", _kPatchType);
            json.put("filename", _kFileName);
            json.put("type",_kErrorType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(102,json);
    }
    //补丁过程结束统计
    public static void EventLog_patch_end(String _kPatchType,String _kCount,String _kSize) {
        if (m_kActivity == null) {
            return;
        }
        // Elapsed time in getTimeStampLong's units since the last patch start, or since Inits when
        // none was logged.
        long nDuring = XlUtil.getTimeStampLong() - m_nPatchTimestamp;
        JSONObject json = new JSONObject();
        try {
            json.put("flow", _kPatchType);
            json.put("count", _kCount);
            json.put("size",_kSize);
            json.put("during", nDuring);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        XlHttpLog.OnEventLog(109,json);
    }

    //IAP--------------------------------------------------------------------
    public static boolean IAP_OrderStart(String _kItem,String _kPayload) {
        // Returns false without logging when Google Play billing is absent or bHasGoogleAccount is
        // false, so the caller can choose another store.
        if (m_kActivity == null || m_kIAPHandler == null || !m_kIAPHandler.bHasGoogleAccount) {
            return false;
        }

        // The call-payment log is written before the purchase starts, so it comes before any
        // success or cancel log for this order.
        EventLog_purchase_callpayment();

        // Returns true once the purchase is started. The outcome arrives later through the
        // listener as CIAPPurchaseSuccess or CIAPPurchaseFail.
        m_kIAPHandler.PurchaseItem(_kItem, _kPayload);
		return true;
    }

    public static void IAP_OrderFinish(String _kItem,String _kPayload) {
        if (m_kActivity == null || m_kIAPHandler == null) {
            return;
        }
        // The consume result returns through the listener as CIAPConsumeSuccess or CIAPConsumeFail
        // with the product.
        m_kIAPHandler.ConsumeItem(_kItem, _kPayload);
    }

    public static void IAP_OrderRetry() {
        if (m_kActivity == null || m_kIAPHandler == null) {
            return;
        }
        // Retries consumption through IAPHandler.InventoryConsume; results use the same consume
        // callbacks as IAP_OrderFinish.
        m_kIAPHandler.InventoryConsume();
    }

    //Friday Store--------------------------------------------------------------------
    public static boolean FridayStore_OrderStart(String _kProductName,float _fPrice,String _kProductID,String _kPayload) {
        // Needs only an initialized FridaySdk, with no Google account check. The outcome comes
        // back through the event ids handled in Inits.
        if (m_kActivity == null || m_kFridaySdk == null) {
            return false;
        }
        Log.i(TAG, "FridayStore_OrderStart");

        EventLog_purchase_callpayment();

        m_kFridaySdk.Buy(_kProductName,_fPrice,_kProductID,_kPayload);
        return true;
    }

    public static void FridayStore_OrderFinish(String _kProductID,String _kPayload) {
        if (m_kActivity == null || m_kFridaySdk == null) {
            return;
        }

    }

    public static void FridayStore_OrderRetry() {
        if (m_kActivity == null || m_kFridaySdk == null) {
            return;
        }
    }

    /**
     * Non-null only while a dialog is shown. It is read and written only inside runOnUiThread
     * tasks, so the three methods below are applied in the order they were posted.
     */
    public static ProgressDialog m_ProgressDialog = null;

    /**
     * Posts to the UI thread, where the dialog must be built. When a dialog is already showing,
     * _msg is ignored; SetLoadingProgressMsg changes the text instead.
     */
    public static void ShowLoadingProgress(final String _msg) {
        if (m_kActivity == null) {
            return;
        }
        m_kActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The 0.8 window alpha makes the dialog partly transparent. With
                // setCancelable(false) it is removed only by HideLoadingProgress.
                if (m_ProgressDialog == null) {
                    m_ProgressDialog = new ProgressDialog(m_kActivity,
                            XlUtil.GetResourseIdByName(m_kActivity.getPackageName(), "style", "xlRealTimeDialog"));
                    m_ProgressDialog.setMessage(_msg);
                    Window wd = m_ProgressDialog.getWindow();
                    WindowManager.LayoutParams lp = wd.getAttributes();
                    lp.alpha = 0.8f;
                    wd.setAttributes(lp);
                    m_ProgressDialog.setCancelable(false);
                    m_ProgressDialog.show();
                }
            }
        });
    }

    public static void HideLoadingProgress() {
        if (m_kActivity == null) {
            return;
        }
        m_kActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_ProgressDialog != null) {
                    m_ProgressDialog.dismiss();
                    // Cleared so that the next ShowLoadingProgress builds a new dialog instead of
                    // returning early.
                    m_ProgressDialog = null;
                }
            }
        });
    }

    public static void SetLoadingProgressMsg(final String _msg) {
        if (m_kActivity == null) {
            return;
        }
        m_kActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when no dialog is showing; the message is not kept for the next
                // ShowLoadingProgress.
                if (m_ProgressDialog != null) {
                    m_ProgressDialog.setMessage(_msg);
                }
            }
        });
    }

}
