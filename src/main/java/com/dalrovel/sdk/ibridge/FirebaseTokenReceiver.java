/*
 * Handles token refreshes: stores each new token through Firebase.saveTokenToPrefs and, when push
 * was just re-enabled, reports it to the account server once.
 */
package com.dalrovel.sdk.ibridge;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalrovel.sdk.XlAccountAPI;

public class FirebaseTokenReceiver extends FirebaseInstanceIdService 
{
    private static final String TAG = "FirebaseTokenReceiver";

    @Override
    public void onTokenRefresh() 
    {
        final String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        
        // Saving does nothing before Firebase.Init; clearing the flag after sending means only the
        // first refresh after EnablePushAndSentToServer is reported.
        Firebase.saveTokenToPrefs(refreshedToken);
        if(Firebase.IsReOpenFCM)
        {
            Firebase.sendRegistrationToServer( XlAccountAPI.GetUserID() );
            Firebase.IsReOpenFCM = false;
        }
    }
    
    
}
