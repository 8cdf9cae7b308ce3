/*
 * Hosts a native game inside one Android activity and links it to platform services. Static entry
 * points show dialogs, text input, loading progress, recording, playback and store hooks, while
 * callbacks push sensor, location, text, speech and volume data into GAMELib. The static
 * thisActivity is the single live instance, and most static methods dereference it, so they need
 * onCreate to have run and onDestroy not yet. onCreate builds the views, requests permissions one
 * at a time and starts the battery and telephony helpers. OnInitialize then sets native paths,
 * location, sensors and recorders and sets m_bInitialize, which decides what onPause and onResume
 * stop and restart.
 */
package com.dalrovel.mobileClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.sunflower.FlowerCollector;
import com.dalrovel.Util.JsonParser;
import com.dalrovel.ar.tw.R;
import com.dalrovel.cameratexture.CameraSurfaceView;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class GAMEActivity extends Activity implements SensorEventListener
{	
	private final static String			TAG = GAMEActivity.class.getSimpleName();
	
	/**
	 * Set just before finish() on every exit path in this class, so the close reads as a requested
	 * exit rather than a system teardown.
	 */
	static boolean						mExitGame = false;
	/**
	 * Assigned in onCreate and cleared in onDestroy. Nearly every static method dereferences it
	 * without a check, so those methods must only run between those two points.
	 */
	public static GAMEActivity 			thisActivity;
	
	/**
	 * Non-null exactly while a loading dialog is shown. ShowLoadingProgress does nothing while it
	 * is set, and HideLoadingProgress clears it.
	 */
	public  static ProgressDialog 		m_ProgressDialog = null; 
	/**
	 * Cleared while a dialog asks the user to accept the current network. Set by that dialog's OK
	 * button, or directly when Wi-Fi is used outside a first download.
	 */
	public	static boolean 				m_bIsNetworkOk = false;
    public  static boolean 				m_isFirstDownload = false;

    /**
     * Cleared by the OK button of the checkNet dialog.
     */
    public  static boolean				m_bReCheckNetwork = false;
    public 	static boolean				m_bIsPermissionOk = false;
    public	static boolean				m_bIsNecessaryPermissionOk = false;
    /**
     * Length of the permission name array, set by RequestPermissions(true). When the index below
     * reaches it, no permission remains to request.
     */
    public	static int					m_nNecessaryPermissionTotal = 0;
    /**
     * Index into the permission, warning and value arrays of the next permission to request. It
     * advances only when that permission is granted or a non-required refusal is acknowledged.
     */
    public 	static int					m_nNecessaryPermissionCount = 0;

    public	static boolean				m_bInitialize = false;
    public	static String				m_kPackageVersion = "";
    public 	static Integer				m_nTargetSdkVersion = 0;

    /**
     * Static, so it outlives the activity object. A second onCreate in the same process finds it
     * true and kills the process instead of running on the old static state.
     */
    protected static boolean			m_bCreated = false;
    
	CameraSurfaceView					mCameraSView;
	public 	FrameLayout					fl;
	EditText 							editText;
	GAMEView 							mView;
	/**
	 * Device orientation quadrant 0 to 3, set by the orientation listener and passed to the camera
	 * preview.
	 */
	public int 							mOrientation;
	
	private BroadcastReceiver 			mMessageReceiver;

	/**
	 * Request code that marks results coming back from PlayVideoActivity.
	 */
	private final int 					m_nVideoActivityRequestCode = 1001;
	
	/**
	 * Weighted length of the edit text. Printable ASCII characters count 1 and any other character
	 * counts 2.
	 */
	int 								m_nInputTextLimitCount = 0;
	int 								iBackKeyPress = 0;

	public GameActivityHandler			m_kHandler;
	private TelephonyManager			m_kTelephonyMgr;
	private PhoneStateMonitor			m_kMonitor;
	private BatteryReceiver				m_kBatteryInfo;
	private SpeechRecognizer			m_kTextSpeechRecognizer;
	public String						m_kTargetDir;
	boolean								m_bLoginResult = false;
	public boolean						ARMode = false;
	
	/**
	 * Wi-Fi is checked first and wins whenever it is connected or connecting. Otherwise the
	 * telephony data type is bucketed into 2G, 3G or 4G, and an unknown or unlisted type gives
	 * eNT_none. Without a TelephonyManager the result is eNT_none even if mobile data is up.
	 */
	public networktype GetNetworkType(){
		networktype eNetworkType = networktype.eNT_none;
		ConnectivityManager kConnectionMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (kConnectionMgr!=null){
			NetworkInfo kWifiInfo = kConnectionMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (kWifiInfo != null 
			 && kWifiInfo.isConnectedOrConnecting()){
				return networktype.eNT_Wifi;
			}
		}
		
		if (m_kTelephonyMgr==null){
			return networktype.eNT_none;
		}
		
		// Becomes true only when the telephony query below cannot be made, which switches to the
		// coarser connectivity check.
		boolean need_check_type = false;
	    try {
            // This call can throw SecurityException without phone-state permission, or
            // NoSuchMethodError on platforms that lack it. Both are caught and handled by the
            // fallback.
            int type = m_kTelephonyMgr.getDataNetworkType();
            switch (type) {
                /* 2G */
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    eNetworkType = networktype.eNT_2G;
                    break;
                /* 3G */
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    eNetworkType = networktype.eNT_3G;
                    break;
                /* 4G */
                case TelephonyManager.NETWORK_TYPE_LTE:
                	eNetworkType = networktype.eNT_4G;
                    break;
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    break;
            }
        } catch (SecurityException | NoSuchMethodError se) {
        	need_check_type = true;
        }
		
		// The fallback cannot tell generations apart, so any connected or connecting mobile
		// network is reported as 3G.
		if (need_check_type)
		{
            ConnectivityManager conman =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);          
            NetworkInfo netinfo = conman.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netinfo != null && netinfo.isConnectedOrConnecting()) {
            	eNetworkType = networktype.eNT_3G;
            }
		}
		
		return eNetworkType;
	}
	
    /**
     * Returns the network type and, when bShowDialog is set, asks the user before going on. Wi-Fi
     * asks only during a first download, any mobile type always asks, and no network shows the
     * checkNet dialog. If a dialog is skipped, m_bIsNetworkOk keeps its old value, except that
     * Wi-Fi outside a first download sets it to true.
     */
    public networktype CheckNetworkState(boolean bShowDialog){//确认网络类型
        String showMsg;
        networktype eNetworkType = GetNetworkType();
        
        if( eNetworkType == networktype.eNT_Wifi ){
            Log.i(TAG, "Using wifi network.");
            if( m_isFirstDownload ){
            	if( bShowDialog ){
	                showMsg = getResources().getString(R.string.mobilemsg);
	                String title = getResources().getString(R.string.attention);
	                ShowDialog(eDialogMode.acceptNetwork, title, showMsg);
	                m_bIsNetworkOk = false;
            	}
            }
            else{
                m_bIsNetworkOk = true;
            }
        }
        else if( eNetworkType != networktype.eNT_none ){
            Log.i(TAG, "Using mobile network.");
            if( bShowDialog ){
	            showMsg = getResources().getString(R.string.mobilemsg);
	            String title = getResources().getString(R.string.attention);
	            ShowDialog(eDialogMode.acceptNetwork, title, showMsg);
	            m_bIsNetworkOk = false;
            }
        }
        else{
            showMsg = getResources().getString(R.string.checkNetwork);
            String title = getResources().getString(R.string.networkErr);
            if( bShowDialog )
            	ShowDialog(eDialogMode.checkNet, title, showMsg);
            
            Log.i(TAG, "No any network.");
            eNetworkType = networktype.eNT_none;
        }

        return eNetworkType;
    }

    /**
     * Fills the static version fields and the package name and version code. InitObbInfomation and
     * SendVerNameToNative read these, so this must run first. If the lookup fails, the fields keep
     * their defaults.
     */
    public void GetPackageInfo(){
    	try {  
    		PackageInfo info = thisActivity.getPackageManager().getPackageInfo(thisActivity.getPackageName(), 0);
    		m_kPackageVersion = info.versionName;
    		m_nTargetSdkVersion = info.applicationInfo.targetSdkVersion;
    		m_nVersionCode = info.versionCode;
    		m_kPackageName = info.packageName;
    	} catch (PackageManager.NameNotFoundException e) { 
    		e.printStackTrace();
    	} 	
    }
    
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for the named permission.
     */
    public int selfPermissionGranted(String permission) {
        return thisActivity.checkSelfPermission(permission);
    }
    
    /**
     * Reads the permission names from resources. With _bNecessary set, their count becomes the
     * total that the one-at-a-time request loop works through.
     */
    public void RequestPermissions(boolean _bNecessary){
        String[] permissions = thisActivity.getResources().getStringArray(R.array.permissions_name_array);
        if( _bNecessary )
        	m_nNecessaryPermissionTotal = permissions.length;

        RequestPermissions(permissions);
    }
    
    /**
     * Requests only the permission at the current index, one per call, so each result can be
     * matched to its warning text and required flag. For example, with 3 names and a count of 1,
     * only the second name is asked for. Once the count equals the total, nothing is requested and
     * both ready flags are set. Below API 23 permissions are granted at install, so everything is
     * marked ready at once.
     */
    public void RequestPermissions(String[] permissions){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            m_bIsNecessaryPermissionOk = true;
            m_nNecessaryPermissionTotal = 0;
            m_nNecessaryPermissionCount = 0;
            m_bIsPermissionOk = true;
            return;
        }

        List<String> listPermissionsNeeded = new ArrayList<String>();

        // The index is compared for equality with the total, so it must never skip past the total.
        // If it did, the array lookup here would go out of range.
        if( m_nNecessaryPermissionCount != m_nNecessaryPermissionTotal )
        	listPermissionsNeeded.add(permissions[m_nNecessaryPermissionCount]);

        if (!listPermissionsNeeded.isEmpty()) {
        	m_bIsNecessaryPermissionOk = false;
        	thisActivity.requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),REQUEST_ID_MULTIPLE_PERMISSIONS);
        } else {
        	m_bIsNecessaryPermissionOk = true;
        	m_bIsPermissionOk = true;
            return;
        }
    }
    
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
         case REQUEST_ID_MULTIPLE_PERMISSIONS: {
        	 boolean result = false;
        	 int[] kPermissionsValue = thisActivity.getResources().getIntArray(R.array.permissions_value_array);
        	 String[] kPermissionsWarning = thisActivity.getResources().getStringArray(R.array.permission_warning_array);
        	 for( int i=0; i<permissions.length; ++i ){
        		 String title = getResources().getString(R.string.attention);
        		 // The message is taken from the warning array at the current permission index.
        		 String msg = kPermissionsWarning[m_nNecessaryPermissionCount];
        		 
        		 if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
        			 // A value of 1 in the value array marks the permission as required. Refusing
        			 // it keeps the count where it is, so the same permission is asked for again
        			 // on the next request.
        			 boolean bNeedOpenSetting = kPermissionsValue[m_nNecessaryPermissionCount] == 1;
        			 if( bNeedOpenSetting ){
        				 result = true;
        				 // When the platform no longer offers a rationale for a refused
        				 // permission, asking again would fail silently. The dialog therefore
        				 // closes the game and opens this app's settings page.
        				 boolean showRationale = shouldShowRequestPermissionRationale(permissions[i]);
        				 boolean bOpenSetting = !showRationale;
        				 if( bOpenSetting ){
        					 ShowDialog(eDialogMode.delegateCallBack, title, msg, new IDialogButtonCallBack() {
								public void onButtonCallBack(String _kButtonName)
				        	 	{
				        	 		if( _kButtonName == "OK" ){
				        	 			mExitGame = true;
				        	 			thisActivity.finish();
				        	 			
				        	 			// Posted with a short delay so the settings screen starts
				        	 			// after finish() has been issued.
				        	 			new Handler().postDelayed(new Runnable(){  
				        	     		    public void run() {  			        	     		    	
					        	     		    Intent kIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					        	     		    Uri kUri = Uri.fromParts("package", getPackageName(), null);
					        	     		    kIntent.setData(kUri);
					        	     		    startActivity(kIntent);	
				        	     		    }  			        	 			
			        	     			}, 2); 
				        	 		}
				        	 	}
					        });
        				 } else
				        	 ShowDialog(eDialogMode.delegateCallBack, title, msg, new IDialogButtonCallBack() {
        	        		       @Override
        	        		       public void onButtonCallBack( String _kButtonName )
        	        		       {
        	        		            // Confirms the required-permission warning without
        	        		            // advancing the index, so the same permission comes up
        	        		            // again.
        	        		            if( _kButtonName == "OK" ){
        	        		                m_bIsNecessaryPermissionOk = true;
        	        		            }
        	        		       }
        	        	    });
        				 
        				 break;
        			 } else
			        	 ShowDialog(eDialogMode.delegateCallBack, title, msg, new IDialogButtonCallBack() {
	        		       @Override
	        		       public void onButtonCallBack( String _kButtonName )
	        		       {
	        		            // A refused optional permission is acknowledged and skipped by
	        		            // advancing the index.
	        		            if( _kButtonName == "OK" ){
	        		                m_bIsNecessaryPermissionOk = true;
	        		                ++m_nNecessaryPermissionCount;
	        		            }
	        		       }
        			 });
        		 } else {
        			 // A granted permission moves the loop on to the next index.
        			 m_bIsNecessaryPermissionOk = true;
        			 ++m_nNecessaryPermissionCount;
        		 }

        		// The signal monitor is created only once phone-state access is granted. Until
        		// then GetPlatformSignalStrength reports its simulated value.
        		if(permissions[i].equals("android.permission.READ_PHONE_STATE")){
        			if( grantResults[i] == PackageManager.PERMISSION_GRANTED){
        				m_kMonitor = new PhoneStateMonitor();
        				StartListenTelephony();
        			}
        		}
        	 }

        	 // This is false if any required permission was refused in this batch. It is true if
        	 // every refusal was optional or nothing was refused.
        	 m_bIsPermissionOk = !result;
        	 break;
         }
         default:
        	 super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        	 break;
        }
    }
    
    /**
     * Resets the simulated signal state that GetPlatformSignalStrength uses to a query count of 0
     * and a base value of 75. It gets the TelephonyManager once.
     */
    void InitTelephony(){
    	ms_nQueryCount = 0;
    	ms_nSignal = 75;
    	if( m_kTelephonyMgr==null)
    		m_kTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    /**
     * Does nothing until both the manager and the monitor exist, which for the monitor means
     * phone-state permission was granted.
     */
    void StartListenTelephony(){
    	if( m_kTelephonyMgr!=null && m_kMonitor!=null)
    		m_kTelephonyMgr.listen(m_kMonitor,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }
    
    void StopListenTelephony(){
    	if( m_kTelephonyMgr!=null && m_kMonitor!=null)
    		m_kTelephonyMgr.listen(m_kMonitor,PhoneStateListener.LISTEN_NONE);
    }
    
    public class PhoneStateMonitor extends PhoneStateListener
    {
    	public int m_nSignalStrength;
    	
        /**
         * getLevel ranges from 0 to 4 and is scaled to a percentage. For example, level 3 becomes
         * 3/4*100 = 75.
         */
        public void onSignalStrengthsChanged (SignalStrength kSignalStrength){
        	super.onSignalStrengthsChanged(kSignalStrength);
        	m_nSignalStrength = (int)(kSignalStrength.getLevel()/4.0f*100.0f);
        }
    }

    void InitBatteryInfo(){
    	if( m_kBatteryInfo == null ){
    		m_kBatteryInfo = new BatteryReceiver();
    		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
    		// level at once. The receiver is registered only once.
    		registerReceiver(m_kBatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	}
    }
    
    public class BatteryReceiver extends BroadcastReceiver
    {
    	public int m_nLevel;
        public void onReceive(Context context, Intent kIntent) {
        	// Stores the raw "level" extra without scaling it by "scale". If the extra is missing,
        	// the level is 0.
        	m_nLevel = kIntent.getIntExtra("level", 0);
        } 
    }
    
    /**
     * Filters what the hidden EditText sends to the game by keyboard type. Accepted text is
     * forwarded as UTF-8 bytes to the renderer through the view's event queue.
     */
    public class TextWatcherEx implements TextWatcher
    {
    	GAMEView m_kGameView;
    	public TextWatcherEx(GAMEView _kGameView){
    		m_kGameView = _kGameView;
    	}
        /**
         * A change is ignored by returning early when it breaks the current keyboard type's rules.
         * Otherwise the whole current text is sent with status 0, or with status 1 when a trailing
         * newline (Enter) finishes input. The newline is removed before sending, and the editor is
         * hidden afterwards.
         */
        public void onTextChanged(CharSequence kCharSequence, int start, int before, int count) {
        	Log.i("afterTextChanged", kCharSequence.length()+" : "+kCharSequence.toString());
        	boolean isDone = false;
        	if (kCharSequence.length() != 0){
        		// A single inserted newline counts as Enter. On an otherwise empty field it is
        		// ignored. For ID input it counts only once the text is at least 11 long, which
        		// means ten digits plus the newline.
        		if( count == 1 && kCharSequence.charAt(start) == '\n' ){
        			if( kCharSequence.length() == 1)
        				return;
        			
        			if( m_nKeyBoardType == GAMELib.INPUT_TYPE_ID 
        			&&  kCharSequence.length() < 11 )
        				return;
        			isDone = true;
        		}
        		else if( m_nKeyBoardType == GAMELib.INPUT_TYPE_NUM ){
        			if( kCharSequence.charAt(kCharSequence.length()-1) < '0'
        			 || kCharSequence.charAt(kCharSequence.length()-1) > '9' )
        				return;
        		}
        		else if( m_nKeyBoardType == GAMELib.INPUT_TYPE_ID ){
        			if( kCharSequence.charAt(kCharSequence.length()-1) < '0' 
        			 || kCharSequence.charAt(kCharSequence.length()-1) > '9' 
        			 || kCharSequence.length() > CHARACTERID_LENGTH )
        				return;
        		}
        		else if( m_nKeyBoardType == GAMELib.INPUT_TYPE_USERNAME ){
        			// For example, "ab" followed by three non-ASCII characters weighs 2 + 3*2 = 8.
        			// Anything heavier than USERNAME_LENGTH (16) is not sent.
        			m_nInputTextLimitCount = 0;
        			for( int i1=0; i1<kCharSequence.length(); ++i1 ){
        				if( kCharSequence.charAt(i1) >= ' '
        				 && kCharSequence.charAt(i1) <= '\u007f' )
        					++m_nInputTextLimitCount;
        				else
        					m_nInputTextLimitCount += 2;
        			}
        			if( m_nInputTextLimitCount > USERNAME_LENGTH )
        				return;
        		}
        	}

	        try {
	        	if( kCharSequence.length() > 0 ){
	        		String kString = kCharSequence.toString();
	        		// When Enter finished the input, the trailing newline is dropped so the game
	        		// gets only the typed text.
	        		if( isDone )
	        			kString = kString.substring(0, kString.length()-1);
			        byte[] kStringByte = kString.getBytes("UTF-8");
			        
			        // An empty field is still reported, as a null payload, so the game can clear
			        // its copy.
			        if( m_kGameView !=null && m_kGameView.RENDERER!=null )
			        	m_kGameView.queueEvent(new TextInputRunnable(m_kGameView.RENDERER, isDone?1:0, kStringByte));
	        	}
	        	else if( m_kGameView !=null && m_kGameView.RENDERER!=null ){
	        		m_kGameView.queueEvent(new TextInputRunnable(m_kGameView.RENDERER, isDone?1:0, null));
	        	}
	        } catch( UnsupportedEncodingException kException ) {
	        	kException.printStackTrace();
	        }   
	        
	        // Finishing input hides and resets the editor. Because HideEdit clears the text, the
	        // watcher fires once more with an empty string and status 0.
	        if( isDone ){
	        	HideEdit();
        		Log.i("GameLib", kCharSequence.length()+" : "+kCharSequence.toString());
	        }
	        
        }
    	     
		public void beforeTextChanged(CharSequence kCharSequence, int start, int count, int after) {			
		}        
		/**
		 * Trims the Editable in place to fit the current keyboard type. Each delete changes the
		 * text and fires this watcher again, so over-weight text loses one trailing character per
		 * pass until it fits.
		 */
		public void afterTextChanged(Editable kEditable) {	
        	if (kEditable.length() != 0){
        		// A newline typed into an empty field is cleared instead of being kept as the
        		// first character.
        		if( kEditable.charAt(0) == '\n' )
        			kEditable.clear();
        		else if( m_nKeyBoardType == GAMELib.INPUT_TYPE_ID 
        			  || m_nKeyBoardType == GAMELib.INPUT_TYPE_NUM ){
	        		// ID and numeric input are capped at 10 characters, which matches
	        		// CHARACTERID_LENGTH, and a trailing non-digit is removed.
	        		if( kEditable.length()>10 )
	        			kEditable.delete(10, kEditable.length());
	        		if( kEditable.charAt(kEditable.length()-1) < '0'
           		     || kEditable.charAt(kEditable.length()-1) > '9' )
           				kEditable.delete(kEditable.length()-1, kEditable.length());
        		}
        		else if( m_nKeyBoardType == GAMELib.INPUT_TYPE_USERNAME ){
        			// First cut to 16 characters. A further trim by weight is then needed because
        			// a non-ASCII character weighs 2. For example, 10 such characters weigh 20,
        			// and trimming reaches 8 characters, which weigh 16.
        			if( kEditable.length() > USERNAME_LENGTH )
        				kEditable.delete(USERNAME_LENGTH, kEditable.length());
        			
        			m_nInputTextLimitCount = 0;
        			for( int i=0; i<kEditable.length(); ++i ){
        				if( kEditable.charAt(i) >= ' '
        				 && kEditable.charAt(i) <= '\u007f' )
        					++m_nInputTextLimitCount;
        				else
        					m_nInputTextLimitCount += 2;
        			}
        			if( m_nInputTextLimitCount > USERNAME_LENGTH )
        				kEditable.delete(kEditable.length()-1, kEditable.length());
        		}
        		else if( m_nKeyBoardType == GAMELib.INPUT_TYPE_SERIAL ){
        			if( kEditable.length() > SERIAL_LENGTH )
        				kEditable.delete(SERIAL_LENGTH, kEditable.length());
        			
        			m_nInputTextLimitCount = 0;
        			for( int i=0; i<kEditable.length(); ++i ){
        				if( kEditable.charAt(i) >= ' '
        				 && kEditable.charAt(i) <= '\u007f' )
        					++m_nInputTextLimitCount;
        				else
        					m_nInputTextLimitCount += 2;
        			}
        			if( m_nInputTextLimitCount > SERIAL_LENGTH )
        				kEditable.delete(kEditable.length()-1, kEditable.length());
        		}
       		}
        	
        }        
    }
    
    public class EditTextActionListener implements TextView.OnEditorActionListener 
    {
    	GAMEView m_kGameView;
    	public EditTextActionListener(GAMEView _kGameView){
    		m_kGameView = _kGameView;
    	}
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL arrives for a plain Enter key. Appending a newline lets the text watcher
            // treat it as "done". Returning false leaves the default handling in place.
            if (actionId == EditorInfo.IME_NULL) {
                v.getEditableText().append("\n");
            }
            return false;
		}
    }
    
    /**
     * Carries one text update to the renderer on the view's queue thread. The bytes are null when
     * the field is empty.
     */
    public class TextInputRunnable implements Runnable{
        GAMEView.Renderer 		m_kRenderer;
    	byte[] 					m_ktext;
    	int 					m_nStatus;
    	public TextInputRunnable(GAMEView.Renderer _kRenderer,int _nStatus, byte[] _ktext){
    		m_kRenderer = _kRenderer;
    		m_nStatus = _nStatus;
    		m_ktext = _ktext;
    	}
    	public void run(){
    		if( m_kRenderer != null )
    			m_kRenderer.OnTextInput(0, m_nStatus, m_ktext);
    	}
    };
    
    /**
     * Builds a JPEG in the public Pictures folder, inside a subfolder named after the app. _kData
     * must hold the view's width * height * 4 bytes in ARGB_8888 layout, or the pixel copy throws.
     * Exceptions are printed and swallowed, and the bare file name is returned even then. The full
     * path goes to the native side, and a media scan makes the image visible to gallery apps.
     */
    public static String TakeScreenShot(String _kFileName,byte[] _kData,int _nSize){
		Date kDate = new Date();
    	CharSequence kDateText = DateFormat.format("yyyy-MM-dd_hh:mm:ss", kDate );
		// For example, "shot" becomes "shot-" followed by the formatted time and ".jpg".
		String kFileName = _kFileName+"-"+kDateText+".jpg";
		String kAppName = thisActivity.getResources().getString(R.string.app_name);
	    try{
	    	String kPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+"/"+kAppName;
	    	File kDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),kAppName);
	    	if( !kDir.exists() )
	    		kDir.mkdir();
	    	String kFinalPath = kPath+"/"+kFileName;
            GAMEView kView = thisActivity.mView;
	    	Bitmap kBitMap = Bitmap.createBitmap(kView.getWidth(), kView.getHeight(), Bitmap.Config.ARGB_8888);
	    	kBitMap.copyPixelsFromBuffer(ByteBuffer.wrap (_kData));
	    	File kImageFile = new File(kFinalPath);
	    	try (FileOutputStream kOutputStream = new FileOutputStream(kImageFile)) {
	    		int nQuality = 100;
	    		kBitMap.compress(Bitmap.CompressFormat.JPEG, nQuality, kOutputStream);
	    		kOutputStream.flush();
	    	}
	    	GAMELib.OnTakeScreenShotFullFileName(kFinalPath);	    		
	    	MediaScannerConnection.scanFile(thisActivity,new String[] { kImageFile.toString() },null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }       
	        });
	    }
	    catch(Exception kException ) {
	    	kException.printStackTrace();
	    }   
		return kFileName;
    }
    
    /**
     * Starts live microphone recognition. Clearing the parameters first keeps settings from an
     * earlier file-based run, such as the audio source, out of this run. Results build up in
     * m_kRecognizerResults through the listener.
     */
    public void OnStartRecordRecognizer(){
    	FlowerCollector.onEvent(this, "iat_recognize");
    	m_kRecognizerResults.clear();
        m_kTextSpeechRecognizer.setParameter("params",null);
        m_kTextSpeechRecognizer.setParameter("engine_type","cloud");
    	m_kTextSpeechRecognizer.setParameter("result_type","json");
        String kLangType = thisActivity.getResources().getString(R.string.speech_recognizer_lang);
        m_kTextSpeechRecognizer.setParameter("language",kLangType);
   		// These set the begin-of-speech and end-of-speech limits, in milliseconds, that end
   		// listening early when there is silence.
   		m_kTextSpeechRecognizer.setParameter("vad_bos", "4000");  
   		m_kTextSpeechRecognizer.setParameter("vad_eos", "1000");  
        m_kTextSpeechRecognizer.startListening(m_kRecognizerListener);
    }
    
    /**
     * Recognizes an audio buffer the app already holds instead of the microphone. Setting the
     * audio source to -1 makes the recognizer take data from writeAudio. The buffer is written,
     * and listening stopped to mark the end of input, only when startListening returns 0.
     */
    public void OnStartRecognizeRecord(byte[] _kRawData){
    	m_kRecognizerResults.clear();
        m_kTextSpeechRecognizer.setParameter("params",null);
        m_kTextSpeechRecognizer.setParameter("engine_type","cloud");
    	m_kTextSpeechRecognizer.setParameter("result_type","json");
    	String kLangType = thisActivity.getResources().getString(R.string.speech_recognizer_lang);
        m_kTextSpeechRecognizer.setParameter("language",kLangType);
        m_kTextSpeechRecognizer.setParameter("audio_source",String.valueOf(-1));
        
        int nRet = m_kTextSpeechRecognizer.startListening(m_kRecognizerListener);
        if( nRet == 0 ){
        	m_kTextSpeechRecognizer.writeAudio(_kRawData, 0, _kRawData.length);
        	m_kTextSpeechRecognizer.stopListening();
        }
    }
    
    /**
     * Looks first for the standard expansion file name built from the version code and package
     * name. For example, code 12 and package p give "main.12.p.obb". If that file is missing, it
     * tries the name from resources. If neither exists, no OBB path is set. GetPackageInfo must
     * have run first.
     */
    public void InitObbInfomation(){
        String kObbfileName = FileHandler.EXTRESOURCE_PATH + "main."+Integer.toString(m_nVersionCode)+"."+m_kPackageName+".obb";
        File kObbfile = new File(kObbfileName);
        if (kObbfile.exists()){
    		GAMELib.SetObbPath(kObbfileName);
        }
        else{
        	kObbfileName = FileHandler.EXTRESOURCE_PATH + getResources().getString(R.string.OBBFileName);
        	Log.d(TAG,"obbfile = " + kObbfileName);
        	File kObbfile1 = new File(kObbfileName);
        	if( kObbfile1.exists() )
        		GAMELib.SetObbPath(kObbfileName);
        }
    }    
    
    private RecognizerListener m_kRecognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
		}

		@Override
		public void onEndOfSpeech() {
	        
		}

		@Override
		public void onError(SpeechError error) {
			// The recognizer's numeric error codes are reduced to the game's categories. Any code
			// not listed here becomes eREC_Unknown, and two different codes share eREC_ZeroAudio.
			ERecordRecognizeError eErrorCode = ERecordRecognizeError.eREC_Unknown;
			int nErrorCode = error.getErrorCode();
			switch( nErrorCode ){
			case 10118:
				eErrorCode = ERecordRecognizeError.eREC_ZeroAudio;
				break;
			case 59:
				eErrorCode = ERecordRecognizeError.eREC_TooLow;
				break;
			case 61:
				eErrorCode = ERecordRecognizeError.eREC_TooShort;
				break;
			case 62:
				eErrorCode = ERecordRecognizeError.eREC_NoMatch;
				break;
			case 60:
				eErrorCode = ERecordRecognizeError.eREC_ZeroAudio;
				break;
			default:
				break;
			}
			GAMELib.OnRecognizeError(eErrorCode.getValue());
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}

		@Override
		public void onResult(RecognizerResult kResults, boolean isLast) {
        	Log.d( TAG, kResults.getResultString() );
    		ParseResult(kResults);

            if (isLast) {
            	String kFinalResult = GetFinalResult();
                Toast.makeText(thisActivity,kFinalResult,Toast.LENGTH_LONG).show();
            	GAMELib.OnUpdateRecordRecognizeResult(kFinalResult);
            }
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			Log.d(TAG, "return sound data :"+data.length);
		}
    	
    };
    
    /**
     * Insertion-ordered, so the pieces are joined in arrival order. A repeated key replaces its
     * text but keeps its original place.
     */
    private HashMap<String, String> m_kRecognizerResults = new LinkedHashMap<String, String>();
    private void ParseResult(RecognizerResult kResults){
    	String kText = JsonParser.parseIatResult(kResults.getResultString());
		String kSign = null;
		try {
			JSONObject kJson = new JSONObject(kResults.getResultString());
			// optString returns an empty string when "sn" is missing. If the JSON does not parse,
			// the key stays null, and HashMap accepts null as a key.
			kSign = kJson.optString("sn");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		m_kRecognizerResults.put(kSign, kText);
    }
    
    /**
     * Concatenates the stored pieces in insertion order. With no pieces, the result is an empty
     * string.
     */
    private String GetFinalResult(){
    	String kFinalResult = "";
        for( String kKey : m_kRecognizerResults.keySet() ){
        	kFinalResult += m_kRecognizerResults.get(kKey);
        }

        return kFinalResult;
    }
    
    private InitListener m_kInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			Log.d(TAG, "SpeechRecognizer init() code = " + code);
			// A nonzero init code is shown to the user as a failure.
			if (code != 0) {
				Toast.makeText(thisActivity, "Initialize Failed: " + code, Toast.LENGTH_LONG).show();
        	}
		}
    };
    
	/**
	 * Limits that the text watcher applies: a 10-digit character ID, and weighted lengths of 16
	 * for the username and the serial.
	 */
	private final static int CHARACTERID_LENGTH = 10;
	private final static int USERNAME_LENGTH = 16;
	private final static int SERIAL_LENGTH = 16;
	
	/**
	 * Uses thisActivity, so onCreate must assign it before calling this.
	 */
	public void InitCrachHandler(){
		CrashHandler.init(thisActivity);
		CrashHandler.setDeviceID(JXLSDKMgr.getDeviceID());
	}
	
	/**
	 * Must run after the resource paths are known, because the crash path is set up from them
	 * before the native handler is loaded.
	 */
	public void InitNativeCrachHandler(){
		CrashHandler.getInstance().initPath();
		GAMELib.OnLoadNativeCrashHandler();
	}
	
	public GAMEActivity()
	{
		// Created in the constructor, on the thread building the activity, so messages are handled
		// on that thread. init also publishes the handler to GAMELib.
		m_kHandler 					= new GameActivityHandler().init(this);
		mOrientationEventListener 	= null;
		m_fBrightness = 1.0f;
	}
	
    /**
     * Posted to the game view so finish() runs on the UI thread whatever thread calls this.
     */
    public static void DoExit(){
    	thisActivity.mView.post(new Runnable()
		{
			public void run()
			{
		    	mExitGame = true;
		    	thisActivity.finish();
			}
		});
    }
    
	/**
	 * From API 19, immersive sticky mode also hides the navigation bar and brings it back only
	 * briefly on a swipe. Older versions just hide the status bar and dim the system controls.
	 */
	public void SetFullScreen(){
			View decorView = getWindow().getDecorView();
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						  | View.SYSTEM_UI_FLAG_FULLSCREEN
						  | View.SYSTEM_UI_FLAG_LOW_PROFILE;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						  | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						  | View.SYSTEM_UI_FLAG_FULLSCREEN
						  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			}
			decorView.setSystemUiVisibility(uiOptions);
	}
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    { 
    	super.onWindowFocusChanged(hasFocus); 
    	// The system can drop the hiding flags while focus is elsewhere, for example behind a
    	// dialog, so they are applied again whenever focus returns.
    	if(hasFocus){ 
    		SetFullScreen();
    	} 

    }
	
	/**
	 * Runs on the UI thread and acts only when the mode really changes. Entering AR aligns the
	 * camera preview with the current orientation before showing it. Leaving AR hides the preview
	 * and resets the native camera tracking.
	 */
	public void SetARMode(final boolean _bARMode){
		thisActivity.runOnUiThread(new Runnable() {
            public void run() {
        		if (thisActivity.ARMode!=_bARMode){
        			thisActivity.ARMode = _bARMode;
        			if(_bARMode){
        				thisActivity.mCameraSView.changeOrientation(thisActivity.mOrientation);
        				thisActivity.mCameraSView.setVisibility(View.VISIBLE);
            		}else{
            			thisActivity.mCameraSView.setVisibility(View.INVISIBLE);
            			GAMELib.ResetCameraTrack();
            		}
        		}
            }
       });
    }

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        // Guards against a second instance in the same process, whose static fields would still
        // hold the old state. The process is killed rather than run on that state.
        if (m_bCreated){
        	android.os.Process.killProcess(android.os.Process.myPid());
        	System.exit(10);
        }
        m_bCreated = true;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        					 WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must be set before InitCrachHandler and the other setup calls, which reach the activity
        // through this static field.
        thisActivity = this;

        InitCrachHandler();

        mView = new GAMEView( this );

        // Applies a screen-size request sent by SetFixedScreenSize. It reads the size extras, with
        // defaults of 1280x720, stores them on GAMEView and fixes the surface buffer size.
        mMessageReceiver = new BroadcastReceiver()
        {
        	@Override 
        	public void onReceive(Context context, Intent intent){  
        	    String kMethodName = intent.getStringExtra("method");
        	    if( kMethodName == "SetFixedScreenSize" ){
        	    	int width = intent.getIntExtra("width", 1280);
            	    int height = intent.getIntExtra("height", 720);
            	    int fixed_width = intent.getIntExtra("fixed_width", 1280);
            	    int fixed_height = intent.getIntExtra("fixed_height", 720);
            	    GAMEView.WIDTH = width;
            	    GAMEView.HEIGHT = height;
            	    GAMEView.FIXEDWIDTH = fixed_width;
            	    GAMEView.FIXEDHEIGHT = fixed_height;
            	    thisActivity.mView.getHolder().setFixedSize(fixed_width, fixed_height);
        	    }
        	}
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,new IntentFilter("intentKey"));
        
        // The camera view is added to the frame before the game view, and a FrameLayout draws
        // later children on top, so the game renders over the camera preview.
        mCameraSView = CameraSurfaceView.NewInstance(this);

        setContentView( R.layout.app );

        ARMode = false; 
        fl = (FrameLayout) findViewById(R.id.viewObj); 
        fl.addView(mCameraSView); 
        fl.addView(mView); 
        
        // A hidden EditText sits under the game. ShowEdit makes it visible and raises the
        // keyboard, and its watcher and action listener feed the typed text back to the renderer.
        editText = new EditText(this);
        editText.addTextChangedListener( new TextWatcherEx( mView ) );
        editText.setOnEditorActionListener( new EditTextActionListener( mView ) );
        addContentView(editText,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editText.setVisibility(View.GONE);
        
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		SetFullScreen();
		
		GetPackageInfo();
        
        // Starts the one-at-a-time permission loop at the current index. The result comes back in
        // onRequestPermissionsResult.
        RequestPermissions(true);

        // Battery and telephony are set up here, but the signal monitor itself waits for
        // phone-state permission.
        InitTelephony();
        InitBatteryInfo();
        JXLSDKMgr.Init(this);
    }
    
    /**
     * The second stage of setup, kept apart from onCreate. The order matters: the OBB lookup needs
     * the package info, and the native crash handler needs the resource paths. Location is set up
     * only if the fine location permission is already granted. Setting m_bInitialize at the end
     * lets onPause and onResume start managing the views, sensors and recorders.
     */
    public void OnInitialize(){
		ApplicationInfo appInfo = thisActivity.getApplicationInfo();
		String kAppSourceAPK = appInfo.sourceDir;
  	    GAMELib.SetResourcePath(true, kAppSourceAPK.getBytes());
		
        FileHandler.setAssetManager(this);
        FileHandler.checkGoogleBreakDir();
			
		InitObbInfomation();
		CheckUrlScheme();
		SendResourcePathToNative();
		SendVerNameToNative();
		InitNativeCrachHandler();
		InitLocation();
		InitSensors();
		InitRecorder();
				
        // The music stream volume is read and sent with 1 added.
        int nVolume = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC)+1;
    	GAMELib.OnVolumeChange(nVolume);
    	m_bInitialize = true;
    }
    
    /**
     * _data must contain a colon. It is split on the first one only, so "A:B:C" gives the title
     * "A" and the message "B:C".
     */
    public static void ShowCheckDataDialog(String _data){
    	String[] list = _data.split(":", 2);
    	String title = list[0];
    	String msg = list[1];
    	ShowDialog(eDialogMode.datacheck, title, msg);
    }
    
    /**
     * The OK button of this dialog opens the store page and closes the game, and the Cancel button
     * only closes it.
     */
    public static void OpenAPKUpdateDialog(){
    	String title = thisActivity.getResources().getString(R.string.ver_uptodate_title);
    	String msg = thisActivity.getResources().getString(R.string.ver_uptodate_msg);
    	ShowDialog(eDialogMode.apkupdate, title, msg);
    }
    
    public static void OpenAPKUpdate(String _url){
    	String appName = thisActivity.getPackageName();
        String url = _url;
        // An empty URL falls back to this package's store page, so the dialog can open it without
        // knowing a URL.
        if( _url.isEmpty() )
        	url = "http://play.google.com/store/apps/details?id="+appName;
        
 	    try { 
 	        thisActivity.startActivity(new Intent("android.intent.action.VIEW",Uri.parse(url)));
 	    } catch (android.content.ActivityNotFoundException anfe) {
 	        Log.e("OpenAPKUpdate",anfe.toString());
 	    }
    }
    
    public static void OpenHttp(String _kUrl){
        if(_kUrl == null) {
           Log.i("OpenHttp", "can't get http address.");
        }
        else{
  		  	Log.i("OpenHttp", _kUrl);
  		  	try { 
			   	thisActivity.startActivity(new Intent("android.intent.action.VIEW",Uri.parse(_kUrl)));
			} catch (android.content.ActivityNotFoundException anfe) {
			  	Log.e("OpenHttp",anfe.toString());
			}
        }
   }
    
    public static void OnLogin(){
    }
    
	/**
	 * Only records that a result arrived. The result value is not used.
	 */
	public void OnLoginResult(int _nResult){
		m_bLoginResult = true;
	}
	public void OnFirstRegisterResult(int _nResult){
	}
	public void OnLifeCycleResult(int _nResult){
		
	}
	
	
	/**
	 * The same mobilepack folder is given to the native side as the asset path, the patch path and
	 * the user data path.
	 */
	void SendResourcePathToNative(){
		String kPath = FileHandler.RESOURCE_PATH + "mobilepack/";
		Log.i("SetAssetPath",kPath);
		GAMELib.OnSetAssetPath(kPath.getBytes());
		GAMELib.SetPatchPath(kPath.getBytes());
		GAMELib.SetUserDataPath(kPath.getBytes());
	}
	
	void SendVerNameToNative(){
		GAMELib.OnSetVersion(GetAndroidVersionName().getBytes());
	}
	
	public static String GetAndroidVersionName(){
		return m_kPackageVersion;
	}

	public static void PlayMovie( String filename, int looping )
	{
		
		if(thisActivity!=null){
			thisActivity.OpenPlayVideoActivity(filename, looping);
		}
	}
	
	/**
	 * Starts the video activity for a result, passing the file name, the internal pack folder and
	 * the patch folder. The outcome comes back in onActivityResult under
	 * m_nVideoActivityRequestCode.
	 */
	public int OpenPlayVideoActivity(String filename, int looping){ 
		Intent intent = new Intent();
		intent.setClass(this, PlayVideoActivity.class);
		Bundle bundle = new Bundle();
		
		String kPatchPath = FileHandler.RESOURCE_PATH + "mobilepack/";
		
		bundle.putString("filename", filename );
		bundle.putString("InteralPath", "m7pack/" );
		bundle.putString("PatchPath", kPatchPath );

		intent.putExtras(bundle);        
		startActivityForResult(intent,m_nVideoActivityRequestCode);   

		return 0;
	}
	
	@Override
	protected void onActivityResult(int _nRequestCode,int _nResultCode,Intent _kData) {
		
		// A movie result is reported only when it carries extras. OK maps to 1, canceled maps to
		// 0, and other result codes are not reported.
		if(m_nVideoActivityRequestCode==_nRequestCode){
			super.onActivityResult(_nRequestCode, _nResultCode, _kData);
			if(_kData != null && _kData.getExtras() != null){
				switch(_nResultCode){
					case RESULT_OK:
						GAMELib.SetPlayMovieResult( 1 );
						break;
					case RESULT_CANCELED:
						GAMELib.SetPlayMovieResult( 0 );
						break;
				}
			}
		}
		
		// Every result, including the movie result, is also forwarded to the SDK manager.
		JXLSDKMgr.onActivityResult(_nRequestCode, _nResultCode, _kData);
	}
	
	@Override
	public void onStart() {
		super.onStart();

		JXLSDKMgr.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		JXLSDKMgr.onStop();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		

	}
	   
	/**
	 * Created lazily on the first onResume and then reused. It is enabled and disabled together
	 * with the activity.
	 */
	private OrientationEventListener mOrientationEventListener=null;
	@Override 
	protected void onPause() {
		super.onPause();
    	Log.i("GAMEActivity", "onPause");
    	
        if (mOrientationEventListener!=null){
        	mOrientationEventListener.disable();
        }
    	
		// Before OnInitialize, none of the items below exist yet, so they are left alone.
		if(m_bInitialize){
			mView.onPause();
			// Location updates run only in AR mode, so they are turned off here only in that mode.
			if (ARMode){
				EnableLocate(false);
			}
			SystemSetSensorEnable(false);
			StopListenTelephony();
	    	ReleaseRecorder();
	    	
	    	JXLSDKMgr.onPause();
		}
	}
	
    
	@Override
	protected void onResume() {
		super.onResume();
    	Log.i("GAMEActivity", "onResume");

    	// Maps degrees to quadrants: 315 to 44 gives 0, 45 to 134 gives 1, 135 to 224 gives 2, and
    	// the rest gives 3. For example, 100 degrees gives 1. A device lying flat reports -1,
    	// which is below 45, so it lands in quadrant 0.
    	if (mOrientationEventListener==null){
        	mOrientationEventListener = new OrientationEventListener(this,
        	SensorManager.SENSOR_DELAY_UI) {
        		@Override
        		public void onOrientationChanged(int orientation) {
        			int lastOrientation = mOrientation;
        			if (orientation >= 315 || orientation < 45) {
        				if (mOrientation != 0) {
        					mOrientation = 0;
        				}
        			} else if (orientation >= 45 && orientation < 135) {
        				if (mOrientation != 1) {
        					mOrientation = 1;
        				}
        			} else if (orientation >= 135 && orientation < 225) {
        				if (mOrientation != 2) {
        					mOrientation = 2;
        				}
        			} else {
        			if (mOrientation != 3) {
        				mOrientation = 3;
        			}
        		  }
        		  // The camera preview is re-oriented only when the quadrant changes, not on every
        		  // reading.
        		  if (lastOrientation != mOrientation){
    		          Log.d("!!!!", "rotation!!! lastOrientation:" + lastOrientation + " mOrientation:" + mOrientation + " orientaion:" + orientation);
    		          mCameraSView.changeOrientation(mOrientation);  
          		  }
          }
        };
        }

        if (mOrientationEventListener.canDetectOrientation()){
        	mOrientationEventListener.enable();
        }
				
		// Mirrors onPause. InitRecorder recreates the recorders that onPause released, and the
		// speech recognizer too when it is enabled.
		if(m_bInitialize){
			mView.onResume();
			if (ARMode){
				EnableLocate(true);
			}
			SystemSetSensorEnable(true);
			StartListenTelephony();
		    InitRecorder();
		    
		    JXLSDKMgr.onResume();
		}
	}
	
    @Override
    protected void onDestroy() 
    {
        Log.i( "GAMEActivity", "onDestroy" );
        
        System.exit(0); 

        JXLSDKMgr.onDestroy(thisActivity);
        
        mCameraSView.ReleaseAll();
        GAMELib.OnQuit();
    	EnableLocate(false);
    	StopListenTelephony();
    	SystemSetSensorEnable(false);
    	ReleaseRecorder();
        editText = null;
        mView = null;
        mCameraSView = null;
        CameraSurfaceView.ReleaseInstance();
        thisActivity = null;
        fl.removeAllViews();
        Log.d( "GAMEActivity", "Destroying helper." );
        super.onDestroy();
        
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override        
          public void run() {
            Log.d( "GAMEActivity", "exit." );

	        System.exit(0); 
          }
        }, 1);           
    }

    @Override
    public void onSaveInstanceState( Bundle icicle ){
        super.onSaveInstanceState( icicle );
    }
    
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ){
    	boolean bResult = false;
        if( keyCode == KeyEvent.KEYCODE_BACK ){
			// The back key is handed to the native side and consumed, so it never finishes the
			// activity directly.
			iBackKeyPress++;
        	GAMELib.OnBackPress();
			iBackKeyPress = 0;
        	bResult = true;
        }
        else if( keyCode == KeyEvent.KEYCODE_SEARCH ){
        	
        }
        else if( keyCode == KeyEvent.KEYCODE_VOLUME_MUTE ){
        	// Mute is announced with a message dialog and also sent to the native side.
        	ShowDialog(eDialogMode.msg, "VOLUME_MUTE", "Really?");
        	GAMELib.OnVolumeMute();
        }
        else if( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ){
        	AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        	// The volume keys report the volume expected after the press, one below or above the
        	// current level, with no clamping. For example, a volume of 5 sends 4 or 6. The key is
        	// not consumed, so the system still changes the volume.
        	int nVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)-1;
        	GAMELib.OnVolumeChange(nVolume);
        }
        else if( keyCode == KeyEvent.KEYCODE_VOLUME_UP ){
        	AudioManager am=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        	int nVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC)+1;
        	GAMELib.OnVolumeChange(nVolume);
        } 
        
        if( !bResult )
        	bResult = super.onKeyDown( keyCode, event );
        
        return bResult;
    }
    
    /**
     * Read by the text watcher to choose its rules. It is set to INPUT_TYPE_NONE whenever the
     * editor is hidden.
     */
    int m_nKeyBoardType = 0;
    /**
     * The keyboard type is stored at once so the watcher uses the new rules right away. The view
     * changes are posted to the UI thread.
     */
    public void ShowEdit(int _nKeyBoardType, String _strText){
    	m_nKeyBoardType = _nKeyBoardType;
    	thisActivity.mView.post(new ShowEditRunnable(editText,_nKeyBoardType,_strText));
    }
    
    /**
     * Must run on the UI thread. The keyboard type is reset before the text is cleared, so the
     * clear passes the watcher's type checks and reaches the game as an empty update.
     */
    public void HideEdit(){
    	m_nKeyBoardType = GAMELib.INPUT_TYPE_NONE;
    	m_nInputTextLimitCount = 0;
        editText.setText("");
    	editText.setVisibility(View.GONE);
    	editText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    	// The shared InputMethodManager is set only by ShowEditRunnable, so the soft keyboard is
    	// hidden only if it was shown that way.
    	if( GAMELib.m_kInputMethodManager!=null ){
    		GAMELib.m_kInputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    		GAMELib.m_kInputMethodManager = null;
    	}
    	SetFullScreen();
    }
    public class ShowEditRunnable implements Runnable{
    	EditText kEditText;
    	int nKeyBoardType;
        String kEditShowText;
    	public ShowEditRunnable(EditText _kEditText, int _nKeyBoardType, String _strText){
    		kEditText = _kEditText;
    		nKeyBoardType = _nKeyBoardType;
    		kEditShowText = _strText;
    	}

    	public void run(){
    		kEditText.setVisibility(View.VISIBLE);
            kEditText.setText(kEditShowText);

    		// Account, text, serial, username and any unknown type get a plain text keyboard.
    		// Password masks the input. ID and numeric input get a number keyboard, and phone
    		// input gets a phone keyboard.
    		switch( nKeyBoardType ){
    		case GAMELib.INPUT_TYPE_ACCOUNT:
    			kEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    			break;
    		case GAMELib.INPUT_TYPE_PASSWORD:
    			kEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    			break;
    		case GAMELib.INPUT_TYPE_ID:
    			kEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER); 
    			break;
    		case GAMELib.INPUT_TYPE_NUM:
    			kEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER); 
    			break;
    		case GAMELib.INPUT_TYPE_PHONE:
    			kEditText.setRawInputType(InputType.TYPE_CLASS_PHONE); 
    			break;
    		case GAMELib.INPUT_TYPE_TEXT:
    		case GAMELib.INPUT_TYPE_SERIAL:
    		case GAMELib.INPUT_TYPE_USERNAME:
    			kEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    			break;
    		default:
    			kEditText.setInputType(InputType.TYPE_CLASS_TEXT);
    			break;
    		}
			kEditText.setImeOptions(EditorInfo.IME_ACTION_NONE);
			kEditText.requestFocus();
			// The manager is kept in GAMELib so HideEdit can later close the same keyboard.
			GAMELib.m_kInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			GAMELib.m_kInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
			GAMELib.m_kInputMethodManager.showSoftInput(kEditText, InputMethodManager.SHOW_IMPLICIT);
			// All preset text is selected, so the first keystroke replaces it.
			kEditText.selectAll();
    	}
    };
    
    /**
     * Sends the microphone amplitude only while the raw recorder is actually recording.
     */
    public void UpdateRecordAmplitude(){
    	if(m_kRawPlayerRecorder!=null && m_kRawPlayerRecorder.getState() == PlayerRecorder.EState.eS_Record){
            GAMELib.OnUpdateRecordAmplitude(m_kRawPlayerRecorder.getMicrophoneAmplitude());
    	}
    }

    /**
     * Turns text-input messages into ShowEdit and HideEdit calls on the handler's thread. Message
     * 1 carries the keyboard type in arg1 and the preset text in obj.
     */
    public static class GameActivityHandler extends Handler
    {
        static final int GAH_MSGID_START_TEXT_INPUT = 1;
        static final int GAH_MSGID_END_TEXT_INPUT = 2;

        GAMEActivity m_kGameActivity;

        GameActivityHandler()
        {
             m_kGameActivity = null;
        }

        GameActivityHandler init( GAMEActivity _kActivity )
        {
            m_kGameActivity = _kActivity;
            // Published through GAMELib so other code can post text-input messages to it.
            GAMELib.m_kGameActivityHandler = this;
            // Returns null only when no activity is given.
            return m_kGameActivity == null ? null : this;
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch ( msg.what )
            {
                case GAH_MSGID_START_TEXT_INPUT:
                    thisActivity.ShowEdit( msg.arg1, (String)msg.obj );
                    break;
                case GAH_MSGID_END_TEXT_INPUT:
                    thisActivity.HideEdit();
                    break;
                default:
                    break;
            }
        }
    }
    
    public static void ShowDialog(eDialogMode mode, String title, String message){
    	ShowDialog(mode, title, message, null);
    }
    
    /**
     * Builds and shows the dialog on the UI thread by posting to the game view. The dialog cannot
     * be canceled unless the mode is isQuit. The mode decides what OK and Cancel do: the quit,
     * update, data-check and force-quit modes finish the game, checkNet and acceptNetwork set
     * network flags, and delegateCallBack passes "OK" to the callback.
     */
    public static void ShowDialog(final eDialogMode mode, final String title, final String message, final IDialogButtonCallBack _kCallBack){
    	thisActivity.mView.post(new Runnable(){
			public void run(){
				AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity)
			    								.setCancelable(false);

				builder.setTitle(title);
				builder.setMessage(message);		
				builder.setPositiveButton(R.string.quit_msg_ok, new DialogInterface.OnClickListener() {
			  		   @Override
					   public void onClick(DialogInterface dialog, int which)
				       {
				        	if( mode == eDialogMode.isQuit || mode == eDialogMode.forceQuit ){
				        		mExitGame = true;
				        		thisActivity.finish();
				        	}
				        	else if( mode == eDialogMode.checkNet ){
				        		m_bReCheckNetwork = false;
				        	}
				        	else if( mode == eDialogMode.acceptNetwork ){
				        		m_bIsNetworkOk = true;
				        	}
				        	else if( mode == eDialogMode.apkupdate ){
				        		OpenAPKUpdate("");
				        		mExitGame = true;
				        		thisActivity.finish();
				        	}
				        	else if( mode == eDialogMode.datacheck ){
				        		mExitGame = true;
				        		thisActivity.finish();
				        	}
				        	else if( mode == eDialogMode.delegateCallBack ){
				        		if( _kCallBack != null )
				        			_kCallBack.onButtonCallBack("OK");
				        	}
			        	}
				    });

				// Only these three modes get a Cancel button. For acceptNetwork and apkupdate,
				// Cancel closes the game, and for isQuit it just dismisses the dialog.
				if( mode == eDialogMode.isQuit 
				 || mode == eDialogMode.acceptNetwork
				 || mode == eDialogMode.apkupdate ){
					 builder.setNegativeButton(R.string.quit_msg_cancel, new DialogInterface.OnClickListener() {
				  		   @Override
						   public void onClick(DialogInterface dialog, int which)
					       {
					        	if( mode == eDialogMode.acceptNetwork 
					        	 || mode == eDialogMode.apkupdate ){
					        		mExitGame = true;
					        		thisActivity.finish();
					        	}
					        	else if( mode == eDialogMode.isQuit ){
					        		
					        	}
				        	}
				    });
				}		
				
				AlertDialog dialog = builder.create();
				// On the network error dialog, Back closes the game. Every key is consumed, so no
				// key can dismiss the dialog any other way.
				if( mode == eDialogMode.checkNet ){
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface kDialog, int keyCode,KeyEvent event) {
								if( keyCode == KeyEvent.KEYCODE_BACK ){
								   mExitGame = true;
								   thisActivity.finish();
								}
								return true;
							}	   
					});
				}
				
				// The quit prompt is the only dialog that can be dismissed with Back or a touch
				// outside.
				if( mode == eDialogMode.isQuit ){
					dialog.setCancelable(true);
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}	   
					});
				}
				dialog.show();
			}
    	});
    }
    
    public static void IsQuit(){
    	String title = thisActivity.getResources().getString(R.string.quit_title);
    	String msg = thisActivity.getResources().getString(R.string.quit_msg);
    	ShowDialog(eDialogMode.isQuit, title, msg);
    }
    
    public static void ForceQuit(){
    	mExitGame = true;
    	thisActivity.finish();
    }
	/**
	 * Shows the 80%-opaque loading dialog once. A call while it is up is ignored, even with a new
	 * message; SetLoadingProgressMsg changes the text.
	 */
	public static void ShowLoadingProgress(final String _kLoadingMessage)
	{
		thisActivity.mView.post(new Runnable()
		{
			public void run()
			{
				if( m_ProgressDialog == null ){
					m_ProgressDialog = new ProgressDialog (thisActivity, R.style.RealTimeDialog);
				    m_ProgressDialog.setMessage(_kLoadingMessage);
			        Window kDialogWindow = m_ProgressDialog.getWindow();
			        WindowManager.LayoutParams kLayoutParam = kDialogWindow.getAttributes();
			        kLayoutParam.alpha = 0.8f;
			        kDialogWindow.setAttributes(kLayoutParam);
			        m_ProgressDialog.setCancelable(false);
					m_ProgressDialog.show();
				}
			}
		});
	}
	
	
	/**
	 * Dismisses the dialog and clears the field so the next ShowLoadingProgress can create a new
	 * one.
	 */
	public static void HideLoadingProgress()
	{
		thisActivity.mView.post(new Runnable()
		{
			public void run()
			{
				if( m_ProgressDialog != null ){
					m_ProgressDialog.dismiss();
					m_ProgressDialog = null;
				}
			}
		});
	}
	
	/**
	 * Has no effect when no loading dialog is showing.
	 */
	public static void SetLoadingProgressMsg( final String _kLoadingMessage ){
		thisActivity.mView.post( new Runnable(){
			public void run(){
				if( m_ProgressDialog != null )
					m_ProgressDialog.setMessage( _kLoadingMessage );
			}
		});
	}
	
	
	/**
	 * Returns true only for writable mounted storage. Read-only storage returns false without a
	 * dialog, and every other state shows an error dialog.
	 */
	public static boolean SdcardCheck()
	{
		String state = Environment.getExternalStorageState();
	
		if ( Environment.MEDIA_MOUNTED.equals(state) )
		{
			Log.i( "sdcard", "sdcard mounted" );
			return true;
		}
		
		if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) )
		{
			Log.i( "sdcard", "sdcard Read-Only" );
		}
		else
		{
			Log.i( "sdcard", "Can't access sdcard" );
			ShowDialog(eDialogMode.msg, "Can't access SDCard", "Please check SDCard for update.");
		}
		
		return false;
	}
	/**
	 * Wraps one sensor type with two switches. Game calls (_bSystem false) record whether the game
	 * wants the sensor. Lifecycle calls (_bSystem true) leave that wish alone. The listener is
	 * registered only when both the call and the stored wish say enabled.
	 */
	class CSensorContext
	{
	    private int 				m_nSensorType;
	    private SensorEventListener m_kListener;
	    private SensorManager 		m_kSensorMgr;
	    private boolean 			m_bEnable;
	    
	    public CSensorContext( SensorEventListener _kListener, SensorManager _kSensorMgr, int _nSensorType )
	    {
	    	m_kListener = _kListener;
	    	m_kSensorMgr = _kSensorMgr;
	    	m_nSensorType = _nSensorType;
	    	m_bEnable = false;
	    }
	    
	    public void SetEnable( boolean _bEnable, boolean _bSystem )
	    {
	    	
	    	// For example, if the game enabled the gyroscope, onPause unregisters it while the
	    	// wish stays true, and onResume registers it again. A sensor the game never enabled
	    	// stays off after a resume.
	    	if( !_bSystem )
	    		m_bEnable = _bEnable;
		int nDelayRate = SensorManager.SENSOR_DELAY_NORMAL;
			Sensor kSensor = m_kSensorMgr.getDefaultSensor( m_nSensorType );
		// The gyroscope is sampled at the faster UI rate, and a missing gyroscope is reported to
		// the native side each time this runs.
		if( m_nSensorType == Sensor.TYPE_GYROSCOPE ){
			nDelayRate = SensorManager.SENSOR_DELAY_UI;
			if( kSensor==null )
				GAMELib.SetNoGryoSensor(true);
		}

		if( _bEnable && m_bEnable )
	    		m_kSensorMgr.registerListener( m_kListener, kSensor, nDelayRate );
	    	else
	    		m_kSensorMgr.unregisterListener( m_kListener, kSensor );
	    }
	    
	    public Sensor GetSensor()
	    {
	    	return m_kSensorMgr.getDefaultSensor( m_nSensorType );
	    }
	    
	    public int GetSensorType()
	    {
	    	return m_nSensorType;
	    }
	    
	    public boolean IsEnabled()
	    {
	    	return m_bEnable;
	    }
	}
	
	private SensorManager m_kSensorMgr;
    Map<ESensorType, CSensorContext> m_kSensors;
	public enum ESensorType
	{
	    eSensor_Accelerometer,
	    eSensor_Gyroscope,
	    eSensor_Magnetic;
	    
	    /**
	     * Converts the native side's sensor index. Any value other than 0, 1 or 2 gives null.
	     */
	    public static ESensorType valueOf(int nValue)
	    {
	        ESensorType eSensor;
	        switch (nValue)
	        {
	            case 0 : eSensor = eSensor_Accelerometer; break;
	            case 1 : eSensor = eSensor_Gyroscope; break;
	            case 2 : eSensor = eSensor_Magnetic; break;
	            default: eSensor = null;
	        }
	        
	        return eSensor;
	    }
	}
	
	/**
	 * Only the accelerometer and the gyroscope get a context. A magnetic request therefore finds
	 * no entry and is ignored by EnableSensor.
	 */
	private void InitSensors(){
		if(m_kSensorMgr==null){
			m_kSensorMgr = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			m_kSensors = new EnumMap<ESensorType, CSensorContext>(ESensorType.class);
			m_kSensors.put(ESensorType.eSensor_Accelerometer, new CSensorContext(this,m_kSensorMgr, Sensor.TYPE_ACCELEROMETER));
			m_kSensors.put(ESensorType.eSensor_Gyroscope, new CSensorContext(this,m_kSensorMgr, Sensor.TYPE_GYROSCOPE));
		
			if (m_kSensorMgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE)==null){
				noGRYOSensor = true;
			}
		}
	}
	
    /**
     * Lifecycle switch for every sensor context. It does not change what the game asked for.
     */
    private void SystemSetSensorEnable( boolean _bEnable ){		
	    	if( m_kSensors != null )
	    	{
	    		Set<Map.Entry<ESensorType,CSensorContext>> kItSet = m_kSensors.entrySet();
	    		for( Iterator<Map.Entry<ESensorType,CSensorContext>> kIt = kItSet.iterator(); kIt.hasNext(); )
	    		{
	    			 Map.Entry<ESensorType,CSensorContext> kEntry = kIt.next();
	    			 kEntry.getValue().SetEnable( _bEnable, true );
	    		}
	    	}
    }
    
	/**
	 * m_kSensors exists only after OnInitialize, so this must not be called before then. An
	 * unknown index gives a null key, and EnumMap returns null for it, so nothing happens.
	 */
	public static void EnableSensor(int _eSensorType,boolean _bEnable){
		if( thisActivity !=null )
		{
			CSensorContext kContext = thisActivity.m_kSensors.get(ESensorType.valueOf(_eSensorType));
			if( kContext!=null )
				kContext.SetEnable(_bEnable, false);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor _kSensor, int _nAccuracy) {
         switch (_kSensor.getType()) {
         	
         	case Sensor.TYPE_GYROSCOPE:
                   break;
         }
	}
		
	/**
	 * Accelerometer and gyroscope readings go straight to the native side. Accelerometer and
	 * magnetic values are also kept as the latest gravity and geomagnetic vectors.
	 */
	public void onSensorChanged(SensorEvent _kEvent) {
		Sensor kSensor = _kEvent.sensor;
	     switch (kSensor.getType()) {
		     case Sensor.TYPE_ACCELEROMETER:
		    	 	OnUpdateAccelerometerData(_kEvent);
		    	 	mGravity = _kEvent.values;
		    	 	break;
		     case Sensor.TYPE_MAGNETIC_FIELD:
		    	 mGeomagnetic = _kEvent.values;
		    	 break;
		     case Sensor.TYPE_GYROSCOPE:	 
		    	 OnUpdateGyroscopeData(_kEvent);
		    	 break;
	     }
	     
	}
	
	float mfLastX=0.0f, mfLastY=0.0f, mfLastZ=0.0f;
	long lastUpdate = 0; 
	float mGravity[] = new float[3];
	float mGeomagnetic[] = new float[3];
	
	private void OnUpdateAccelerometerData( SensorEvent _kEvent ) {
	 		 GAMELib.OnUpdateAccelerometerData(_kEvent.values[0], _kEvent.values[1], _kEvent.values[2]);		      
	}
	
	private void OnUpdateGyroscopeData( SensorEvent _kEvent ) {
		
	   float axisX = _kEvent.values[0];
	   float axisY = _kEvent.values[1];
	   float axisZ = _kEvent.values[2];
	   // The event timestamp is in nanoseconds. In AR mode each gyroscope sample also advances the
	   // native camera tracking.
	   GAMELib.OnUpdateGryoscopeData(axisX, axisY, axisZ, _kEvent.timestamp);
	   if (ARMode){
		    GAMELib.OnUpdateCameraTrack();
	   }
	}
	
	public boolean noGRYOSensor=false;
	
	/**
	 * Creates only the objects that are missing, so it is safe to call again on every onResume
	 * after ReleaseRecorder. The media state resets to Stop only when a new MediaRecorder is made.
	 */
	private void InitRecorder(){
    	
		try {
			if( m_kMediaRecorder == null ){
				m_eMediaState = EMediaState.eMS_Stop;
				thisActivity.m_kMediaRecorder = new MediaRecorder();
			}
			
			if(	m_kMediaPlayer == null )
				m_kMediaPlayer = new MediaPlayer();

			if( m_kRawPlayerRecorder == null )
				m_kRawPlayerRecorder = new PlayerRecorder();
		}catch(final RuntimeException e){
			Log.i("ChatRecorder","InitRecorder Failed.");
		}
		
		// The speech recognizer is built only when the use_recognizer resource is "true", and the
		// same flag guards TransferToText.
		if(getResources().getString(R.string.use_recognizer).equals("true")){
	        SpeechUtility.createUtility(this, "appid="+getResources().getString(R.string.iflytek_appid));
	   		m_kTextSpeechRecognizer = SpeechRecognizer.createRecognizer(thisActivity, m_kInitListener);
		}
	}
	
	/**
	 * Frees the native media resources while paused. Each field is set to null so InitRecorder
	 * rebuilds it.
	 */
	private void ReleaseRecorder(){

		if( m_kMediaRecorder != null ){
			m_kMediaRecorder.release();
			m_kMediaRecorder = null;
		}
		
		if( m_kMediaPlayer != null ){
			m_kMediaPlayer.release();
			m_kMediaPlayer = null;
		}

		if( m_kRawPlayerRecorder != null ){
			m_kRawPlayerRecorder.release();
			m_kRawPlayerRecorder = null;
		}
	}
	
	/**
	 * Keeps recording and playback from running at once. StartRecord needs Stop, PlayRecord needs
	 * anything but Record, and each Stop method returns to Stop.
	 */
	public enum EMediaState{
		eMS_Stop,
		eMS_Play,
		eMS_Record,
	}
	
	private MediaRecorder	m_kMediaRecorder;
	private MediaPlayer		m_kMediaPlayer ;
	private PlayerRecorder 	m_kRawPlayerRecorder ;
	private EMediaState		m_eMediaState;
	private int				m_nVersionCode;
	private String			m_kPackageName;
	private final static float NS2S = 1.0f / 1000000000.0f;  
	
	/**
	 * Records mono AAC at 44.1 kHz and 32 kbps into an MPEG-4 file in the record folder. It does
	 * nothing unless the state is Stop.
	 */
	public static void StartRecord(String _kFileName){
		if( thisActivity !=null && thisActivity.m_eMediaState == EMediaState.eMS_Stop ){
			if( thisActivity.m_kMediaRecorder!=null ){
				String kPath = FileHandler.GetRecordFilePath();
				String kFinalFileName = kPath+_kFileName;

				MediaRecorder kRecorder = thisActivity.m_kMediaRecorder;
	 			kRecorder.setAudioSamplingRate(44100);
	 			kRecorder.setAudioEncodingBitRate(32000);
				kRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				kRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				kRecorder.setAudioChannels(1);	
				kRecorder.setOutputFile(kFinalFileName);
				kRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				
				 // If prepare or start fails, the recorder is reset to idle and the state stays
				 // Stop, so another attempt can configure it from scratch.
				 try {
					kRecorder.prepare();
					kRecorder.start();  // Recording is now started
					thisActivity.m_eMediaState = EMediaState.eMS_Record;
				} catch (IllegalStateException e) {
					e.printStackTrace();
					kRecorder.reset();
				} catch (IOException e) {
					e.printStackTrace();
					kRecorder.reset();
				}
			}
		}
	}
	
	public static void StopRecord(){
		if( thisActivity !=null && thisActivity.m_eMediaState == EMediaState.eMS_Record ){
			if( thisActivity.m_kMediaRecorder!=null ){
				MediaRecorder kRecorder = thisActivity.m_kMediaRecorder;
				kRecorder.stop();
				// reset returns the recorder to its initial state, which StartRecord needs before
				// configuring it again.
				kRecorder.reset();
				
				thisActivity.m_eMediaState = EMediaState.eMS_Stop;
			}
		}
	}
	
	/**
	 * The player is reset first because it accepts a data source only from the idle state. If the
	 * source or prepare fails, the method returns with the state unchanged.
	 */
	public static void PlayRecord(String _kFileName){
		if( thisActivity !=null && thisActivity.m_eMediaState != EMediaState.eMS_Record ){
			if( thisActivity.m_kMediaPlayer!=null ){
				String kPath = FileHandler.GetRecordFilePath();
				String kFinalFileName = kPath+_kFileName;
				
				MediaPlayer kPlayer = thisActivity.m_kMediaPlayer;
				kPlayer.reset();

				try {
					kPlayer.setDataSource(kFinalFileName);
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				
				try {
					kPlayer.prepare();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				
				kPlayer.start();
				
				thisActivity.m_eMediaState = EMediaState.eMS_Play;
			}
		}
	}
	
	/**
	 * Acts only in the Play state and resets the player so PlayRecord can load a new file.
	 */
	public static void StopPlayRecord(){
		if( thisActivity !=null && thisActivity.m_eMediaState == EMediaState.eMS_Play ){
			if( thisActivity.m_kMediaPlayer!=null ){
				MediaPlayer kPlayer = thisActivity.m_kMediaPlayer;
				kPlayer.stop();
				kPlayer.reset();
				thisActivity.m_eMediaState = EMediaState.eMS_Stop;
			}
		}
	}
	
	public static void StartRawRecord(){
		if( thisActivity.m_kRawPlayerRecorder != null ){
			thisActivity.m_kRawPlayerRecorder.StartRecord();
		}
	}
	
	/**
	 * The captured bytes are handed to the native side before the recorder's buffer is cleared.
	 * Nothing happens unless the recorder is recording.
	 */
	public static void StopRawRecord(){
		if( thisActivity.m_kRawPlayerRecorder != null ){
			if ( thisActivity.m_kRawPlayerRecorder.IsRecording() ){
				byte[] kRawData = thisActivity.m_kRawPlayerRecorder.StopRecord();
				GAMELib.OnUpdateRecordData(kRawData,kRawData.length);
				thisActivity.m_kRawPlayerRecorder.ClearRecordBuffer();
			}
		}
	}
	
	/**
	 * Sends a buffer the app already holds to the speech recognizer, only when recognition is
	 * enabled in resources.
	 */
	public static void TransferToText(byte[] _kData){
		if(thisActivity.getResources().getString(R.string.use_recognizer).equals("true"))
			thisActivity.OnStartRecognizeRecord(_kData);
	}
	
	public static void PlayRawRecord(byte[] _kData, int _nSize){
		if( thisActivity.m_kRawPlayerRecorder != null ){
			thisActivity.m_kRawPlayerRecorder.PlayRecord(_kData, _nSize);
		}
	}
	
	public static void StopPlayRawRecord(){
		if( thisActivity.m_kRawPlayerRecorder != null ){
			thisActivity.m_kRawPlayerRecorder.StopPlayRecord();
		}
	}
	
	public static void ShowToast(final String text){ 	
		thisActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(thisActivity, text, Toast.LENGTH_SHORT).show();
				
			}
		});
	}
	
    /**
     * Returns the raw level from the last battery broadcast, or 0 before the receiver exists.
     */
    public static int GetBatteryLevel(){
		return thisActivity.m_kBatteryInfo==null?0:thisActivity.m_kBatteryInfo.m_nLevel; 
    }
	/**
	 * On Wi-Fi the RSSI is mapped onto 100 levels, giving 0 to 99. Otherwise the monitor's
	 * percentage is returned. Without a monitor the simulated value is used.
	 */
	public static int GetPlatformSignalStrength(){
		networktype eType = thisActivity.GetNetworkType(); 
		if( eType == networktype.eNT_Wifi ){
			WifiInfo kWifiInfo = ((WifiManager)thisActivity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			return WifiManager.calculateSignalLevel(kWifiInfo.getRssi(),100);
		}
		if( thisActivity.m_kMonitor == null ){
			// no phone state monitor: report a simulated signal value around 75
			if( ms_nQueryCount >= 1000000 ){
				ms_nQueryCount = 0;
				int nRand = (int)((Math.random()-0.5)*50);
				ms_nSignal = nRand + 75;
			}
			return ms_nSignal;
		}
		return thisActivity.m_kMonitor.m_nSignalStrength; 
	}
	/**
	 * Codes for the native side: 0 means no network, 1 is 2G, 2 is 3G, 3 is 4G and 4 is Wi-Fi.
	 */
	public static int GetPlatformNetworkState(){
		networktype eType = thisActivity.GetNetworkType(); 
		return eType == networktype.eNT_2G? 1:
			   eType == networktype.eNT_3G? 2:
			   eType == networktype.eNT_4G? 3:
			   eType == networktype.eNT_Wifi? 4:
			   0;
	}
	
	static int ms_nQueryCount,ms_nSignal; 
	public String GetPlatformInfo(){
		DisplayMetrics kMetrics = getResources().getDisplayMetrics();
		StringBuffer kString = new StringBuffer();
		// The format is brand_device_model, then "Android", the release, the pixel size and the
		// density, joined by colons. For example: b_d_m:Android:9:1080x1920:420.
		kString.append(Build.BRAND).append("_").append(Build.DEVICE).append("_").append(Build.MODEL)
			   .append(":").append("Android").append(":").append(Build.VERSION.RELEASE)
			   .append(":").append(kMetrics.widthPixels).append("x").append(kMetrics.heightPixels)
			   .append(":").append(kMetrics.densityDpi);
		return kString.toString();
	}
	
	/**
	 * Returns 480 when no activity is alive.
	 */
	public static int GetPlatformDpi(){
		int densityDpi = 480;
		if( thisActivity != null ){
			DisplayMetrics kMetrics = thisActivity.getResources().getDisplayMetrics();
			densityDpi = kMetrics.densityDpi;
		}
		
		return densityDpi;
	}
	
	public static void PlatformStoreOrderRetry(){
		
	}
	
	/**
	 * Lets every purchase start.
	 */
	public static boolean PlatformStoreOrderStart(String _ItemName){
		boolean bStartBuy = true;

		return bStartBuy;
	}
	
	public static void PlatformStoreOrderEnd(String _ItemName){
	}
	
	
	private LocationManager	m_kLocateMgr;
	public  CLocationContext	m_kLocateCX;
	
	public abstract static class LocationResult{
		public abstract void UpdateLocation(Location locate);
	}
	
	/**
	 * Polls for position instead of using the listener callbacks, which are empty. Registering
	 * them keeps the providers active, so their last known fixes stay fresh. A timer reads those
	 * fixes and reports them through m_kLocateResult.
	 */
	class CLocationContext
	{
		private boolean		m_bEnable = false;
		private LocationManager m_kLocateMgr;
		public LocationResult m_kLocateResult;
		
		public CLocationContext(LocationManager _kLocateMgr,LocationResult _klocationResult)
		{
			m_kLocateMgr = _kLocateMgr;
			m_kLocateResult = _klocationResult;
			m_bEnable = false;
			
		}
		
		boolean m_bGpsEnabled = false;
		boolean m_bNetworkEnabled = false;
		Timer   timerSchedule = null;
		/**
		 * Runs on the Timer's own thread, not the UI thread. If both providers have a fix, the one
		 * with the later time wins; otherwise whichever exists is used. With neither, null is
		 * reported, and m_kLocationResult ignores that.
		 */
		class CGetLastLocation extends TimerTask{
			Location cachelocate;
			@Override
			public void run() {
				boolean need_check = true;
				Location net_loc = null;
				Location gps_loc = null;
				if (m_bGpsEnabled){
					gps_loc = m_kLocateMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (m_bNetworkEnabled){
					net_loc = m_kLocateMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

				if (gps_loc!=null && net_loc!=null){
					if (gps_loc.getTime() > net_loc.getTime()){
						cachelocate = gps_loc;
					}else{
						cachelocate = net_loc;
					}
					need_check = false;
				}
				
				if (gps_loc != null && need_check){
					cachelocate = gps_loc;
					need_check = false;
				}
				
				if (net_loc != null && need_check){
					cachelocate = net_loc;
				}
				
				m_kLocateResult.UpdateLocation(cachelocate);
				// Cleared after each report, so an old fix is not sent again when a later poll
				// finds none.
				cachelocate = null;
			}
		}
		
	    LocationListener locationListenerGps = new LocationListener() {
	        public void onLocationChanged(Location location) {
	        	
	        }

	        public void onProviderDisabled(String provider){
	        }

	        public void onProviderEnabled(String provider) { 	
	        
	        }

	        public void onStatusChanged(String provider, int status, Bundle extras) {
	        }
	    };
		
	    LocationListener locationListenerNetwork = new LocationListener() {
	        public void onLocationChanged(Location location) {
	        }

	        public void onProviderDisabled(String provider){
	        }

	        public void onProviderEnabled(String provider) { 	
	        
	        }

	        public void onStatusChanged(String provider, int status, Bundle extras) {
	        }
	    };

		/**
		 * Acts only when the state changes, and does the work on the UI thread. That thread gives
		 * requestLocationUpdates a Looper for the listeners.
		 */
		public void SetEnable( boolean _bEnable ){
			if (_bEnable!=m_bEnable){
				m_bEnable = _bEnable;
				if( m_kLocateMgr!=null ){
					if( _bEnable ){
						GAMEActivity.thisActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								// If the provider check throws, the flag keeps its previous value.
								try{
									m_bGpsEnabled=m_kLocateMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
								} catch(Exception ex) {}

								try{
									m_bNetworkEnabled=m_kLocateMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
								} catch(Exception ex) {}
								if (m_bNetworkEnabled){
									m_kLocateMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, locationListenerNetwork);
								}
								if (m_bGpsEnabled){
				                    m_kLocateMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, locationListenerGps);
								}
								// Any earlier timer is cancelled before a new one starts. The new
								// timer first polls after 1 s and then every 5 s.
								if (timerSchedule!=null){
									timerSchedule.cancel();
								}
								timerSchedule = new Timer();
								timerSchedule.schedule(new CGetLastLocation(), 1000,5000);
							}
						});
					}
					else{
						GAMEActivity.thisActivity.runOnUiThread(new Runnable()
						{
							public void run()
							{
								// Stops polling and unregisters both listeners so the providers
								// can go idle.
								if (timerSchedule!=null){
									timerSchedule.cancel();
								}
								m_kLocateMgr.removeUpdates(locationListenerNetwork);
								m_kLocateMgr.removeUpdates(locationListenerGps);
							}
						});
					}
				}
			}
		}
		
		public boolean IsEnabled(){
			return m_bEnable;
		}
	}
	
	/**
	 * Location is set up only if fine location permission is already granted. Otherwise no context
	 * is made, and EnableLocate does nothing.
	 */
	private void InitLocation(){
		
		if (m_kLocateMgr == null){
			try{
				int result=checkPermission("android.permission.ACCESS_FINE_LOCATION",android.os.Process.myPid(),android.os.Process.myUid());
				if (result!=PackageManager.PERMISSION_GRANTED){
					m_kLocateMgr = null;
					return;
				}
				m_kLocateMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			}
			catch(Exception e){
				m_kLocateMgr = null;
			}
			 
			if( m_kLocateMgr != null ){
				m_kLocateCX = new CLocationContext(m_kLocateMgr,m_kLocationResult);
			}
		}
	}
	
	public static void EnableLocate(boolean _bEnable){
		if( thisActivity != null ){
			CLocationContext kContext = thisActivity.m_kLocateCX;
			if( kContext!=null ){
				kContext.SetEnable(_bEnable);
			}
		}
	}
	
	public void  OnUpdateLocateData(Location _klocation){
		if( _klocation != null ){
			GAMELib.OnUpdateLocateData(_klocation.getLatitude(), _klocation.getLongitude());
		}
	}
	
	/**
	 * Forwards non-null fixes to the native side as latitude and longitude.
	 */
	public  LocationResult m_kLocationResult = new LocationResult(){
	    @Override
	    public void UpdateLocation(Location locate) {
	        if (locate != null)
	        {
	            GAMEActivity.thisActivity.OnUpdateLocateData(locate);
	        }
	    }
	};
	
	/**
	 * Runs when the activity was started with a data URI. The ini file is recreated on every such
	 * start. It is filled from the query only for the ChangeIP host in a debuggable build, and
	 * left empty otherwise.
	 */
	public void CheckUrlScheme(){
		Intent tIntent = getIntent();
		Uri myURI=tIntent.getData();
		if( myURI != null )
		{
			String SchemeHost = myURI.getHost();
	    	String patchStr = "";
	    	String loginStr = "";
	    	String tokenStr = "";
			// the servers are changed from a link only in a debuggable build, so no other app or
			// web page can point a player's game at its own servers
			if( SchemeHost.equals("ChangeIP") && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ){
				String LoginIP = myURI.getQueryParameter("LoginIP");
				if( LoginIP !=null && LoginIP.length()>0 )
					loginStr = "login="+LoginIP.replaceAll("[\\r\\n]", "")+"\r\n";
				
				String appToken = myURI.getQueryParameter("appgrdToken");
				if( appToken !=null && appToken.length()>0 )
					tokenStr = "apptoken="+appToken.replaceAll("[\\r\\n]", "")+"\r\n";
				
				String PatchIP = myURI.getQueryParameter("PatchIP");
				String PatchDir = myURI.getQueryParameter("PatchDir");
				String PatchFile = myURI.getQueryParameter("PatchFile");
		    	if( PatchIP !=null && PatchIP.length()>0 && PatchDir !=null && PatchDir.length()>0 && PatchFile !=null && PatchFile.length()>0 )
		    		patchStr = ("patch=http://"+PatchIP+"/"+PatchDir+"/"+PatchFile).replaceAll("[\\r\\n]", "")+"\r\n";
			}
			
			try {
				   // The old ini file is deleted and replaced, so entries from an earlier launch
				   // do not survive.
				   String iniName = FileHandler.RESOURCE_PATH + "mobilepack/data/dalrovel.ini";
				   File iniFile = new File(iniName);
				   if( iniFile.exists() )
					   iniFile.delete();
				   
				   iniFile.createNewFile();
		    	   try (FileOutputStream outputStream = new FileOutputStream(iniFile)) {
		    		   if( patchStr.length()>0 )
		    			   outputStream.write(patchStr.getBytes());
		    		   if( loginStr.length()>0 )
		    			   outputStream.write(loginStr.getBytes());
		    		   if( tokenStr.length()>0 )
		    			   outputStream.write(tokenStr.getBytes());
		    	   }
		    }catch (Exception e) {  
		    	e.printStackTrace(); 
		    }			
		}	
	}
	
	/**
	 * Same as OpenAPKUpdate, except that the store fallback URL uses https.
	 */
	public static void UpdateApp(String _url){
		String appName = thisActivity.getPackageName();
        String url = _url;
        if( _url.isEmpty() )
        	url = "https://play.google.com/store/apps/details?id="+appName;
        
 	    try { 
 	        thisActivity.startActivity(new Intent("android.intent.action.VIEW",Uri.parse(url)));
 	    } catch (android.content.ActivityNotFoundException anfe) {
 	        Log.e("UpdateApp",anfe.toString());
 	    }
	}
	
	public static String GetXLAppID(){
		return thisActivity.getResources().getString(R.string.xlogin_appid);
	}
	
	public float m_fBrightness = 1.0f;

	/**
	 * Applies the brightness to this window only, on the UI thread. The usual range is 0 to 1, and
	 * a negative value hands control back to the system setting.
	 */
	public static void SetScreenBrightness(final float brightness) {
	    thisActivity.runOnUiThread(new Runnable() {
	        public void run() {
	            Window window = thisActivity.getWindow();
	            WindowManager.LayoutParams lp = window.getAttributes();

	            lp.screenBrightness = brightness;
	            window.setAttributes(lp);
	        }
	    });
	}

	public static float GetScreenBrightness() {
	    thisActivity.runOnUiThread(new Runnable() {
	        public void run() {
	            Window window = thisActivity.getWindow();
	            WindowManager.LayoutParams lp = window.getAttributes();

	            thisActivity.m_fBrightness = lp.screenBrightness;
	        }
	    });
	    return thisActivity.m_fBrightness;
	}
	
	/**
	 * Sends the request through a local broadcast rather than calling the view directly. The
	 * receiver registered in onCreate then applies it on the main thread.
	 */
	public static void SetFixedScreenSize(int width, int height, int fixed_width, int fixed_height){
	    Intent intent = new Intent("intentKey");
	    intent.putExtra("method", "SetFixedScreenSize");
	    intent.putExtra("width", width);
	    intent.putExtra("height", height);
	    intent.putExtra("fixed_width", fixed_width);
	    intent.putExtra("fixed_height", fixed_height); 
	    Context context = thisActivity.getApplicationContext();
	    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * The order of these constants is unused; GetPlatformNetworkState maps each one to its code
	 * explicitly.
	 */
	public enum networktype {
		eNT_none,
		eNT_2G,
		eNT_3G,
		eNT_4G,
		eNT_Wifi
	}

	/**
	 * Decides which buttons ShowDialog adds and what they do.
	 */
	public enum eDialogMode {
		isQuit,
		msg,
		checkNet,
		acceptNetwork,
		apkupdate,
		datacheck,
		forceQuit,
		delegateCallBack
	}

	/**
	 * Gets "OK" when the positive button of a delegateCallBack dialog is pressed.
	 */
	interface IDialogButtonCallBack {
		void onButtonCallBack(String _kButtonName);
	}

	/**
	 * The integer values are what GAMELib.OnRecognizeError receives, so they must stay fixed.
	 */
	public enum ERecordRecognizeError {
		eREC_None(0),
		eREC_NoMatch(1),
		eREC_TooLow(2),
		eREC_TooShort(3),
		eREC_ZeroAudio(4),
		eREC_Unknown(5);

		private final int m_nValue;

		ERecordRecognizeError(int _nValue) {
			m_nValue = _nValue;
		}

		public int getValue() {
			return m_nValue;
		}
	}
}
