/*
 * Wraps Firebase Analytics and Cloud Messaging for the game: Init stores the activity and sets up
 * analytics sessions, and most other methods return early until it has run. The messaging token
 * travels through shared preferences: FirebaseTokenReceiver saves each refreshed token,
 * IsPushEnable reads it, and sendRegistrationToServer posts it with the user ID to the account
 * server. Turning push off deletes the instance ID and empties the stored token, and the
 * AndSentToServer variant reports the empty token at once; turning push on sets IsReOpenFCM so the
 * next token refresh is reported instead. sendNotification rebuilds incoming messages as local
 * notifications, and the Event methods map game events onto analytics events.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlUtil;
import com.dalrovel.sdk.XlWebDataAsynTask;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Firebase
{
    private static final String TAG = "Firebase";
    private static FirebaseAnalytics m_FirebaseAnalytics = null;
    private static Activity m_AC = null;
    /**
     * Raised by EnablePushAndSentToServer and cleared by FirebaseTokenReceiver after it sends the
     * refreshed token; being public and static, both sides share one value.
     */
    public static Boolean IsReOpenFCM = false;
    /**
     * Preference key under which the current messaging token is kept; an empty value means push is
     * off.
     */
    private static final String STORE_TOKEN_KEY = "fcm_token";
    
    
    
    public static void Init(Activity _ac)
    {
        m_AC = _ac;
        m_FirebaseAnalytics = FirebaseAnalytics.getInstance(_ac);
        // Session settings in milliseconds: a session counts after 5000 ms (5 s) of activity and
        // ends after 300000 ms (5 min) of inactivity.
        m_FirebaseAnalytics.setMinimumSessionDuration(5000);
        m_FirebaseAnalytics.setSessionTimeoutDuration(300000);
        // Called after m_AC is set, so its guard passes and collection is on after every Init.
        EventEnable();
        
        // The instance ID and token are only logged here, from a new thread so Init returns
        // without waiting; this lookup does not store the token.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Firebase", "FCM Instance ID: " + FirebaseInstanceId.getInstance().getId() );
                Log.d("Firebase", "FCM Instance Token: " + FirebaseInstanceId.getInstance().getToken() );
            }
        }).start();
    }

    
    public static void saveTokenToPrefs(final String _token)
    {
        if(m_AC == null) return;

        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(m_AC);
        SharedPreferences.Editor editor = _prefs.edit();
        editor.putString(STORE_TOKEN_KEY, _token);
        // commit writes synchronously, so the new value is on disk before the log line and before
        // any later read.
        editor.commit();
        Log.d("Firebase", "save fcm token: " + _token );
    }
    
    
    public static String getTokenFromPrefs()
    {
        // Before Init this returns an empty string, which IsPushEnable reads as push off.
        if(m_AC == null) return "";
        
        SharedPreferences _prefs = PreferenceManager.getDefaultSharedPreferences(m_AC);
        return _prefs.getString(STORE_TOKEN_KEY, "");
    }    
    
    
    private static String getDate() 
    {
        final Date date = Calendar.getInstance().getTime();
        // Produces the current date wrapped in parentheses as year.month.day in the default
        // locale; it is appended to the push toast texts.
        final SimpleDateFormat sdf = new SimpleDateFormat("(yyyy.MM.dd)");
        return sdf.format(date);
    }

    
    public static void  EnablePush()
    {
        if(m_AC == null) return;
        
        // Only logs the ID and token; the stored token is not set here but arrives through
        // FirebaseTokenReceiver when the token is refreshed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("Firebase", "FCM Instance ID: " + FirebaseInstanceId.getInstance().getId() );
                Log.d("Firebase", "FCM Instance Token: " + FirebaseInstanceId.getInstance().getToken() );
            }
        }).start();
        
        // Resources and Toast are used through runOnUiThread, so callers on other threads still
        // get the message; the text is the x_agreeview_push_ok string plus the date.
        m_AC.runOnUiThread(new Runnable() {
            public void run() {
                final Resources kResources = m_AC.getResources();
                final int string_resid = XlUtil.GetResourseIdByName(m_AC.getPackageName(), "string", "x_agreeview_push_ok");
                final String kInfo = kResources.getString( string_resid ) + getDate();
                Toast toast = Toast.makeText(m_AC, kInfo, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
    
    
    public static void  DisablePush()
    {
        if(m_AC == null) return;
        
        // deleteInstanceId does blocking work and may throw IOException, so it runs on its own
        // thread; a failure is only printed, and the stored token is cleared either way.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        
        // The stored token is cleared at once, on the caller's thread, so that a send right after
        // this carries the empty token.
        saveTokenToPrefs("");
        
        m_AC.runOnUiThread(new Runnable() {
            public void run() {
                
                final Resources kResources = m_AC.getResources();
                final int string_resid = XlUtil.GetResourseIdByName(m_AC.getPackageName(), "string", "x_agreeview_push_no");
                final String kInfo = kResources.getString( string_resid ) + getDate();
                Toast toast = Toast.makeText(m_AC, kInfo, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }
    
    
    public static void EnablePushAndSentToServer()
    {
        if(m_AC == null) return;
        EnablePush();
        // Set after EnablePush starts; the server hears about the token only once
        // FirebaseTokenReceiver gets a refreshed one and sees this flag.
        IsReOpenFCM = true;
    }
    
    
    public static void DisablePushAndSentToServer()
    {
        if(m_AC == null) return;
        // DisablePush has already emptied the stored token on this thread, so the request sent
        // here carries an empty token for the current user.
        DisablePush();
        sendRegistrationToServer( XlAccountAPI.GetUserID() );
    }
    
    
    public static boolean IsPushEnable()
    {
        // Push counts as enabled exactly when a non-empty token is stored; before Init the read
        // gives an empty string and so false.
        String token = getTokenFromPrefs();
        if( !token.isEmpty() )
            return true;
        return false;
    }
    
    
    public static void sendRegistrationToServer(String _aid)
    {
        if(m_AC == null) return;
        
        final String token = getTokenFromPrefs();
        // getTokenFromPrefs defaults to an empty string, so an empty token still goes out; this is
        // how a disable reaches the server.
        if( token != null )
        {
            // argument ids: 9 = account id, 8 = token; function 7 = token registration
            Map<String, String> kArgments = new HashMap<String, String>();
            XlAccountAPI.MakeArg( kArgments, XlAccountAPI.METHOD_ARGMENT_ACCOUNTID, _aid );
            XlAccountAPI.MakeArg( kArgments, XlAccountAPI.METHOD_ARGMENT_TOKEN, token );
            final String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_PUSHTOKEN, kArgments);
            Log.d(TAG, Url);
            
            // The request runs asynchronously and its result is only logged, with status "1" read
            // as success; a reply that is not JSON or lacks a status is caught and printed.
            XlWebDataAsynTask task = new XlWebDataAsynTask(m_AC,false);
            task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
                @Override
                public void onCompleted(String _Result) {
                    Log.i(TAG, _Result );
                    try {
                        JSONObject kResultObj = new JSONObject( _Result );
                        final String kStatus = kResultObj.getString("status");
                        if( kStatus.equals("1") )
                            Log.d(TAG, "Send fcm to system success!");
                        else
                            Log.d(TAG, "Send fcm to system fail!");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            String[] UrlArgs = { Url };
            task.execute(UrlArgs);
        }
    }    
    
    
    public static void sendNotification(int _nNotifyID, RemoteMessage _kRemoteMessage)
    {
        if(m_AC == null) return;
        
        // Tapping the notification starts the activity with its current intent; the notify ID
        // doubles as the PendingIntent request code, and FLAG_UPDATE_CURRENT updates an existing
        // one with that code.
        final Intent intent = m_AC.getIntent();
        final PendingIntent pendingIntent = PendingIntent.getActivity(m_AC.getApplicationContext(),
                _nNotifyID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The launcher icon serves as both large bitmap and small icon; if the bitmap can't be
        // decoded, the method logs and shows nothing.
        int resourceId = m_AC.getResources().getIdentifier("ic_launcher", "drawable", m_AC.getPackageName());
        Bitmap icon = BitmapFactory.decodeResource(m_AC.getResources(), resourceId);
        if (icon == null) {
            Log.d(TAG, "sendNotification icon == null" + ", icon_name:ic_launcher" + ", dir:drawable");
            return;
        }
        
        final Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Title and body fall back to empty strings when the message has no notification part or
        // those fields are null.
        String kTitle = "", kBody = "";
        if( _kRemoteMessage.getNotification() != null && _kRemoteMessage.getNotification().getTitle() != null )
            kTitle = _kRemoteMessage.getNotification().getTitle();
        if( _kRemoteMessage.getNotification() != null && _kRemoteMessage.getNotification().getBody() != null )
            kBody = _kRemoteMessage.getNotification().getBody();
        
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(m_AC)
                .setLargeIcon(icon)
                .setSmallIcon(resourceId)
                .setTicker(kTitle)
                .setContentTitle(kTitle)
                .setContentText(kBody)
                .setContentInfo(_nNotifyID+"")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        final NotificationManager notificationManager = (NotificationManager) m_AC.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting with an ID already on screen replaces that notification, so repeated messages
        // with ID 1 leave only the latest.
        notificationManager.notify(_nNotifyID /* ID of notification */, notificationBuilder.build());

        Log.d(TAG, "sendNotification!");
    }
    
    
    /**
     * Unlike most methods it has no activity check, so it depends on Init having run.
     */
    public static void CancelNotification(int _nNotifyID)
    {
        final NotificationManager nm = (NotificationManager) m_AC.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel( _nNotifyID );
    }    
    
    
    public static void EventEnable()
    {
        if(m_AC == null) return;

        // Toggles collection on the analytics instance created in Init; EventDisable is the
        // counterpart.
        m_FirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }
    
    
    public static void EventDisable()
    {
        if(m_AC == null) return;
        
        m_FirebaseAnalytics.setAnalyticsCollectionEnabled(false);
    }
    
    
    /**
     * An instance method, unlike the rest: it needs a Firebase object but logs through the shared
     * static analytics instance, with no parameters.
     */
    public void logEvent(String _kEventName) 
    {
        m_FirebaseAnalytics.logEvent(_kEventName, null);
    }
    
    
    public static void logEvent(String _kEventName, Bundle _data) 
    {
        m_FirebaseAnalytics.logEvent(_kEventName, _data);
    }
    
    
    public static void EventAccountMakeTry(String _kRegType)
    {
        if(m_AC == null) return;

        final String event_name = "account_make_try";
        Bundle kData = new Bundle();
        kData.putString("RegType", _kRegType);
        m_FirebaseAnalytics.logEvent(event_name, kData);
    }
    

    public static void EventAccountMakeOk(String _kRegType)
    {
        if(m_AC == null) return;

        final String event_name = "account_make_ok";
        Bundle kData = new Bundle();
        kData.putString("RegType", _kRegType);
        m_FirebaseAnalytics.logEvent(event_name, kData);
    }
    

    public static void EventCharacterMakeTry()
    {
        if(m_AC == null) return;
        
        final String event_name = "character_make_try";
        m_FirebaseAnalytics.logEvent(event_name, null);
    }
    

    public static void EventCharacterMakeOk(String _kRaceID) {
        
        if(m_AC == null) return;
        
        final String event_name = "character_make_ok";
        Bundle kData = new Bundle();
        kData.putString("RaceID", _kRaceID);
        m_FirebaseAnalytics.logEvent(event_name, kData);
    }
    

    public static void EventAchievedLevel(String _kLV) 
    {
        if(m_AC == null) return;
        
        // Two events per level: e.g. level "7" logs levelup_7 without parameters, then the
        // standard LEVEL_UP event with level set to "7".
        final String event_name = "levelup_"+_kLV;
        m_FirebaseAnalytics.logEvent(event_name, null);
        
        final String event_name2 = FirebaseAnalytics.Event.LEVEL_UP;
        Bundle kData2 = new Bundle();
        kData2.putString("level", _kLV);
        m_FirebaseAnalytics.logEvent(event_name2, kData2);
    }


    public static void EventBeginTutorial(String _kTutoID) 
    {
        if(m_AC == null) return;
        
        final String event_name = "tutorial_begin";
        Bundle kData = new Bundle();
        kData.putString("TutoID", _kTutoID);
        m_FirebaseAnalytics.logEvent(event_name, kData);
    }


    public static void EventCompletedTutorial(String _kTutoID) 
    {
        if(m_AC == null) return;
        
        final String event_name = "tutorial_complete";
        Bundle kData = new Bundle();
        kData.putString("TutoID", _kTutoID);
        m_FirebaseAnalytics.logEvent(event_name, kData);
    }
    
    
    public static void EventInitiatedCheckOut(float _fPrice, String _kIAPID, String _kCurrency)
    {
        if(m_AC == null) return;
        
        final String event_name = FirebaseAnalytics.Event.BEGIN_CHECKOUT;
        Bundle kData = new Bundle();
        kData.putString(FirebaseAnalytics.Param.ITEM_ID, _kIAPID);
        kData.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "IAP");
        kData.putString(FirebaseAnalytics.Param.CURRENCY, _kCurrency);
        // The float price is widened to double, so 0.99f is stored as 0.9900000095367432; quantity
        // is always 1.
        kData.putDouble(FirebaseAnalytics.Param.PRICE, _fPrice);
        kData.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        m_FirebaseAnalytics.logEvent(event_name, kData);
    }
    

    public static void EventPaymentInfo()
    {
        if(m_AC == null) return;
        
        final String event_name = FirebaseAnalytics.Event.ADD_PAYMENT_INFO;
        // No parameters are attached.
        m_FirebaseAnalytics.logEvent(event_name, null);
    }
    
    
    public static void EventPayment(float _fPrice, String _kIAPID, String _kCurrency)
    {
        if(m_AC == null) return;
        
        final String event_name = FirebaseAnalytics.Event.ECOMMERCE_PURCHASE;
        Bundle kData = new Bundle();
        // Same parameter mapping as EventInitiatedCheckOut, under the ECOMMERCE_PURCHASE event.
        kData.putString(FirebaseAnalytics.Param.ITEM_ID, _kIAPID);
        kData.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "IAP");
        kData.putString(FirebaseAnalytics.Param.CURRENCY, _kCurrency);
        kData.putDouble(FirebaseAnalytics.Param.PRICE, _fPrice);
        kData.putLong(FirebaseAnalytics.Param.QUANTITY, 1);
        m_FirebaseAnalytics.logEvent(event_name, kData);
    }
    
    
    public static void EventSpendCredits(int _nGem, String _kGemEventID, String _kItemID)
    {
        if(m_AC == null) return;
        
        final String event_name = FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY;
        Bundle kData = new Bundle();
        // The item ID goes under ITEM_NAME and the gem event ID under VIRTUAL_CURRENCY_NAME; the
        // int gem count is widened to a long VALUE.
        kData.putString(FirebaseAnalytics.Param.ITEM_NAME, _kItemID);
        kData.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, _kGemEventID);
        kData.putLong(FirebaseAnalytics.Param.VALUE, _nGem);
        m_FirebaseAnalytics.logEvent(event_name, kData);
    }
}
