/*
 * Static bridge between the Java side and the native engine in the "Build" library. A static
 * initializer loads the shared libraries before any native method can run. The class then declares
 * the native entry points for lifecycle, touch, text, sensor, purchase, login and camera events.
 * It also holds the activity handler and input method manager that GAMEView reads. Text-input
 * requests go out as Messages to that handler, so the keyboard work runs on the handler's thread
 * rather than on the caller's.
 */
package com.dalrovel.mobileClient;

import android.os.Message;
import android.view.inputmethod.InputMethodManager;

public class GAMELib
{
	/**
	 * Runs once, on first use of the class, so the libraries are resident before any native method
	 * below is bound. The four helper libraries load ahead of "Build". Only "Build" is loaded
	 * outside a try block, so an error there escapes class initialization.
	 */
	static 
	{
		try 
		{
		    System.loadLibrary("c++_shared");
		}
		catch (Exception e){}
		try 
		{
		    System.loadLibrary("freetype");
		}
		catch (Exception e){}
		try 
		{
		    System.loadLibrary("openal");
		}
		catch (Exception e){}
		try 
		{
		    System.loadLibrary("glsl_optimizer");
		}
		catch (Exception e){}
		
		System.loadLibrary("Build");
	}

	/**
	 * Null until assigned from outside this class. StartTextInput dereferences it without a check,
	 * while EndTextInput checks it first.
	 */
	static GAMEActivity.GameActivityHandler	m_kGameActivityHandler			= null;
	/**
	 * GAMEView's touch listener calls EndTextInput only while this is non-null.
	 */
	static InputMethodManager			m_kInputMethodManager 			= null;
	
	public static final int REQUEST_CAMERA_ON		= 1;
	public static final int REQUEST_CAMERA_OFF 	= 2;
	
	static int ENCODE_UTF8	    			= 0;
	static int ENCODE_UTF16    	 			= 1;
	static int ENCODE_BIG5	    			= 2;
	
	/**
	 * MSG_RESIZE is sent through SendMessage by GAMEView's renderer, with the new width and height
	 * as wParam and lParam.
	 */
	static int MSG_INITIALIZE 	    		= 0;
	static int MSG_RENDER    	    		= 1;
	static int MSG_QUIT    	    			= 2;
	static int MSG_PAUSE 	    			= 3;
	static int MSG_RESUME 	    			= 4;
	static int MSG_BACKPRESS 	    		= 5;
	static int MSG_RESIZE 	   		 		= 6;
	
	/**
	 * These 10–13 ids are separate from the TOUCH_ACTION_* values (0–2) that GAMEView passes as
	 * the action argument of OnTouch.
	 */
	static int MSG_TOUCH_DOWN 	    		= 10;
	static int MSG_TOUCH_MOVE 	    		= 11;
	static int MSG_TOUCH_UP 	    		= 12;
	static int MSG_TOUCH 			    	= 13;
	
	static int MSG_TEXT 	   	 			= 1001;
	static int MSG_ISQUIT					= 1002;
	
	static final int TEXTINPUT_UPDATE		= 0;
	static final int TEXTINPUT_DONE			= 1;
	
	/**
	 * Same numbers as MotionEvent.ACTION_DOWN, ACTION_UP and ACTION_MOVE. GAMEView still maps
	 * pointer-down and pointer-up events onto DOWN and UP explicitly.
	 */
	static final int TOUCH_ACTION_DOWN		= 0;
	static final int TOUCH_ACTION_UP		= 1;
	static final int TOUCH_ACTION_MOVE		= 2;


	static final int INPUT_TYPE_NONE		= -1; //正常輸入
	static final int INPUT_TYPE_ACCOUNT		= 0;
	static final int INPUT_TYPE_PASSWORD	= 1;  //英文數字玩家輸入密碼，點叉刪除字串全部，點閉眼切換顯示與隱藏
	static final int INPUT_TYPE_TEXT		= 2;  //點叉輸入
	static final int INPUT_TYPE_ID			= 3;  //英文數字玩家ID
	static final int INPUT_TYPE_SERIAL		= 4;  //字和數字輸入，裡面有字串分割功能
	static final int INPUT_TYPE_NUM			= 5;  //數字輸入
	static final int INPUT_TYPE_USERNAME	= 6;  //中文玩家名字輸入與ID差異有背景
	static final int INPUT_TYPE_PHONE		= 7;  //電話號碼輸入

	/**
	 * The handler receives GAH_MSGID_START_TEXT_INPUT, the keyboard type in arg1 and the initial
	 * text in obj. The handler's own thread shows the keyboard, not the caller's thread.
	 */
	public static void StartTextInput(int _nKeyBoardType, String _strText)
	{
		// Message.obtain takes a message from the global pool. Once sendMessage hands it to the
		// queue, the message belongs to the queue and must not be reused here.
		Message msg = Message.obtain();
		msg.arg1 = _nKeyBoardType;
		msg.obj = _strText;
		msg.what = GAMEActivity.GameActivityHandler.GAH_MSGID_START_TEXT_INPUT;
		m_kGameActivityHandler.sendMessage(msg);
	}
	
	/**
	 * The handler receives GAH_MSGID_END_TEXT_INPUT. This is a no-op while no handler is attached,
	 * so touch code may call it at any time.
	 */
	public static void EndTextInput()
	{
		if(m_kGameActivityHandler != null)
			m_kGameActivityHandler.sendEmptyMessage(GAMEActivity.GameActivityHandler.GAH_MSGID_END_TEXT_INPUT);
	}


	/**
	 * Each native method binds to a symbol in the libraries loaded above. The path setters other
	 * than SetObbPath take raw bytes, so the caller decides the string encoding.
	 */
	public static native void OnLoadNativeCrashHandler();
	public static native void SetResourcePath(boolean isInWriteable, byte[] path);
	public static native void SetPatchPath(byte[] path);
	public static native void SetUserDataPath(byte[] path);
	public static native void SetObbPath(String path);

	/**
	 * GAMEView's renderer calls this from the GL thread with its integer surface size, widened to
	 * float.
	 */
	public static native void OnInitialize(float Width, float Height);	
	public static native void OnRender();
	public static native void OnQuit();
	public static native void OnPause();
	public static native void OnResume();
	public static native void OnBackPress();
	public static native void XLoginNotifyPause();
	public static native void XLoginNotifyResume();
	public static native void OnTakeScreenShotFullFileName(String path);
	public static native void OnGetPurchase(byte[] cExtraData, byte[] orderID);
	public static native void OnConsumeDone(byte[] orderID);
	public static native void OnGooglePurchaseFail(String orderID);
	public static native void OnGetIAPList(String google_IAPEx);
	public static native void OnSetAssetPath(byte[] AssetPath);
	public static native void OnVolumeChange(int streamtype);
	public static native void OnVolumeMute();
	public static native void OnSetVersion(byte[] byte_gVersion);

	/**
	 * GAMEView queues this onto the GL thread, so it runs on the same thread as OnRender, between
	 * frames.
	 */
	public static native void OnTouch(int action, int id, float x, float y);
	public static native void OnTextInput(int encode, int status, byte[] text);

	/**
	 * GAMEView ignores the returned int when it sends MSG_RESIZE.
	 */
	public static native int  SendMessage(int msgID, int wParam, int lParam);
	public static native int  SendMessageT(int msgID, int wParam, byte[] text);
	public static native int  SendMessageF(int msgID, float x, float y);
	
	public static native void CGetLoginData(String token, String userId);
	public static native void CGetFBLogined();
	public static native void CGetFBLogout();
	public static native void CGetFBInviteData(String jdata);
	public static native void OnLogOut();
	
	public static native void OnCameraData(byte[] src, int width, int height);
	
	public static native int  GetRequest();
	
	public static native void OnUpdateGravityData(float x, float y, float z);
	public static native void OnUpdateGryoscopeData(float x, float y, float z, double timestamp);
	public static native void OnUpdateAccelerometerData(float x, float y, float z);
	
	public static native void OnUpdateRecordData(byte[] src, int length);
	public static native void OnUpdateRecordAmplitude(int amplitude);
	public static native void OnUpdateRecordRecognizeResult(String sRecogString);
	public static native void OnRecognizeError(int iErrorCode);
	
	public static native void OnUpdateLocateData(double dLatitude, double dLongitude);
	
	public static native void OnUpdateCameraTrack();
	public static native void ResetCameraTrack();
	public static native void SetCameraTrackDir(int nDir);
	
	public static native void SetZdLoginData(String strUserID, String strTime,String ChecKCode,String Account,String Version,String Version_patch_zip);	
	public static native void SetPlayMovieResult(int iResult);
	
	public static native void SetNoGryoSensor(boolean Gryo);
}
