/*
 * Forwards game milestones, purchases and spending to the AppsFlyer tracking library. Init must
 * run first with a non-empty dev key: it stores the activity and key in static fields, sets device
 * and user IDs and the project number, starts tracking and registers a listener that logs
 * conversion data. Every other method checks the stored activity and does nothing while it is
 * null, so all of them stay silent when Init was skipped or given an empty key. Each event method
 * builds a name and a small map of values and passes both to trackEvent.
 */
package com.dalrovel.sdk.ibridge;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.dalrovel.sdk.XlUtil;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyer 
{
    private static final String TAG = "AppsFlyer";
    /**
     * Set only by a successful Init; the null check on it in every other method is what switches
     * the whole bridge off.
     */
    private static Activity m_AC = null;
    private static String m_kDevKey = null;
    
	/**
	 * A null or empty key returns before anything is stored, which leaves every other method
	 * inert.
	 */
	public static void Init(Activity _ac, String _kDevKey) 
	{
	    if( _kDevKey == null || _kDevKey.isEmpty() )
        {
	        Log.d(TAG, "AppsFlyer is deactivate! DevKey is empty.");
            return;
        }
	    
	    m_AC = _ac;
	    m_kDevKey = _kDevKey;

	    // Device and user identifiers are set on the shared library instance before startTracking
	    // runs; the customer user ID comes from XlUtil.getDeviceID.
	    AppsFlyerLib.getInstance().setAndroidIdData(Build.SERIAL);
        AppsFlyerLib.getInstance().setCustomerUserId(XlUtil.getDeviceID());
                
        final Resources kResources = _ac.getResources();
        // Looks up the string resource named google_project_number in the app's package;
        // Resources.getString throws Resources.NotFoundException for an id that does not exist,
        // which would end Init after the activity and key are already stored.
        final int string_resid = XlUtil.GetResourseIdByName(_ac.getPackageName(), "string", "google_project_number");
        final String project_number = kResources.getString( string_resid );
        AppsFlyerLib.getInstance().setGCMProjectNumber(project_number);
        
	    // Tracking starts with the Application rather than the activity; the launching activity's
	    // deep link data is sent right after.
	    AppsFlyerLib.getInstance().startTracking(m_AC.getApplication(), m_kDevKey);
	    AppsFlyerLib.getInstance().sendDeepLinkData(_ac);
	    // m_AC is already set here, so the guard passes and device tracking is switched on at
	    // every Init, even after an earlier AppsFlyerEventDisable.
	    AppsFlyerEventEnable();
	    
	    String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(m_AC);
	    Log.i(TAG,"Initialized! UID:"+uid);
	    
	    // The listener only logs: each conversion attribute becomes one log line, e.g. a map with
	    // two keys gives two lines; failures are logged as errors.
	    AppsFlyerLib.getInstance().registerConversionListener(m_AC, new AppsFlyerConversionListener() {
	        @Override
	        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
	            for(String attrName : conversionData.keySet()) {
	                Log.i(TAG,"attribute: " + attrName + " = " + conversionData.get(attrName));
	            }                                                                    
	        }
	        @Override
	        public void onInstallConversionFailure(String errorMessage) {
	            Log.e(TAG,"error getting conversion data: " + errorMessage);
	        }

	        @Override
	        public void onAppOpenAttribution(Map<String, String> conversionData) {
	        }

	        @Override
	        public void onAttributionFailure(String errorMessage) {
	            Log.e(TAG,"error onAttributionFailure : " + errorMessage);
	        }
	    });
	}

	
	public static void AppsFlyerEventEnable()
	{
	    if(m_AC == null) return;
	    
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(false);
	}
	
	
    /**
     * Turns device tracking off on the library; AppsFlyerEventEnable or the next Init turns it
     * back on.
     */
    public static void AppsFlyerEventDisable()
    {
        if(m_AC == null) return;
        
        AppsFlyerLib.getInstance().setDeviceTrackingDisabled(true);
    }
    
     
    public static void SetUserEmails(String... _emails)
    {
        if(m_AC == null) return;
        
        // Emails are handed over with the MD5 crypt type, so the library sends hashes of them; a
        // call with no arguments passes an empty array.
        AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, _emails);
    }
    

    /**
     * Both registration events carry the registration type under RegType; only the event name
     * tells a try from a completed registration.
     */
    public static void AppsFlyerEventAccountMakeTry(String _kRegType)
    {
        if(m_AC == null) return;

        final String event_name = "af_try_registration";
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("RegType", _kRegType);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
    

    public static void AppsFlyerEventAccountMakeOk(String _kRegType)
    {
        if(m_AC == null) return;

        final String event_name = "af_complete_registration";
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("RegType", _kRegType);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
    

    public static void AppsFlyerEventCharacterMakeTry()
    {
        if(m_AC == null) return;
        
        final String event_name = "af_character_make_try";
        // No values are attached, so null is passed in place of the map.
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, null);
    }
    

    public static void AppsFlyerEventCharacterMakeOk(String _kRaceID)
    {
        if(m_AC == null) return;
        
        final String event_name = "af_character_make_ok";
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("RaceID", _kRaceID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
    

    public static void AppsFlyerEventAchievedLevel(String _kLV)
    {
        if(m_AC == null) return;
        
        // Two events per level: e.g. level "10" first sends levelup_10 with no values, then
        // af_level_achieved with af_level set to "10".
        final String event_name = "levelup_"+_kLV;
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, null);
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("af_level", _kLV);
        AppsFlyerLib.getInstance().trackEvent(m_AC, "af_level_achieved", event);
    }


    public static void AppsFlyerEventBeginTutorial(String _kTutoID)
    {
        if(m_AC == null) return;
        
        final String event_name = "tutorial_begin";
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("TutoID", _kTutoID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }


    public static void AppsFlyerEventCompletedTutorial(String _kTutoID)
    {
        if(m_AC == null) return;
        
        final String event_name = "tutorial_complete";
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("TutoID", _kTutoID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
    
    
    /**
     * Same payload as AppsFlyerEventBeginTutorial but under the name af_tutorial_begin, so the two
     * methods produce separate events.
     */
    public static void xlAppsFlyerEventBeginTutorial(String _kTutoID)
    {
        if(m_AC == null) return;

        final String event_name = "af_tutorial_begin";
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("TutoID", _kTutoID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
    
    
    /**
     * Pairs with xlAppsFlyerEventBeginTutorial, sending af_tutorial_completion rather than
     * tutorial_complete.
     */
    public static void xlAppsFlyerEventCompletedTutorial(String _kTutoID)
    {
        if(m_AC == null) return;
        
        final String event_name = "af_tutorial_completion";
        final Map<String, Object> event = new HashMap<String, Object>();
        event.put("TutoID", _kTutoID);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
    
    
    public static void AppsFlyerEventInitiatedCheckOut(float _fPrice, String _kIAPID, String _kCurrency)
    {
        if(m_AC == null) return;

        final Map<String, Object> event = new HashMap<String, Object>();
        // The float is boxed as a Float, so 4.99f goes into the map unchanged; quantity is fixed
        // at 1 per checkout.
        event.put("af_price", _fPrice);
        event.put("af_content_type", "IAP");
        event.put("af_content_id", _kIAPID);
        event.put("af_currency", _kCurrency);
        event.put("af_quantity", 1);
        AppsFlyerLib.getInstance().trackEvent(m_AC, "af_initiated_checkout", event);
    }
    

    public static void AppsFlyerEventPaymentInfo()
    {
        if(m_AC == null) return;

        final Map<String, Object> event = new HashMap<String, Object>();
        // Sends a fixed success flag of 1; no payment details are attached.
        event.put("af_success", 1);
        AppsFlyerLib.getInstance().trackEvent(m_AC, "af_add_payment_info", event);
    }
    
    
    public static void AppsFlyerEventPayment(float _fPrice, String _kIAPID, String _kCurrency)
    {
        if(m_AC == null) return;

        final String event_name = "af_purchase";
        final Map<String, Object> event = new HashMap<String, Object>();
        // The purchase amount goes under af_revenue here, where the checkout event uses af_price;
        // content type is always IAP and quantity 1.
        event.put("af_revenue", _fPrice);
        event.put("af_content_type", "IAP");
        event.put("af_content_id", _kIAPID);
        event.put("af_currency", _kCurrency);
        event.put("af_quantity", 1);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
    
    
    public static void AppsFlyerEventSpentCredits(int _nGem, String _kGemEventID, String _kItemID)
    {
        if(m_AC == null) return;
        
        final String event_name = "af_spent_credits";
        final Map<String, Object> event = new HashMap<String, Object>();
        // The mapping differs from the purchase events: the gem event ID fills af_content_type,
        // the item fills af_content_id and the gem count goes in af_price, e.g. spending 30 gems
        // sends af_price 30.
        event.put("af_content_type", _kGemEventID);
        event.put("af_content_id", _kItemID);
        event.put("af_price", _nGem);
        AppsFlyerLib.getInstance().trackEvent(m_AC, event_name, event);
    }
}
