/*
 * Receives pushed messages and hands those with a notification part to Firebase.sendNotification
 * under the fixed ID 1, so each new one replaces the previous; null or data-only messages are
 * logged and dropped.
 */
package com.dalrovel.sdk.ibridge;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessagReceiver extends FirebaseMessagingService 
{
    private static final String TAG = "FirebaseMessagReceiver";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) 
    {
        if( remoteMessage == null )
        {
            Log.d(TAG, "remoteMessage == null");
            return;
        }

        if( remoteMessage.getNotification() == null )
        {
            Log.d(TAG, "remoteMessage.getNotification() == null");
            return;
        }

        if( remoteMessage.getFrom() != null )
            Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Shows nothing unless Firebase.Init has stored an activity in this process.
        Firebase.sendNotification(1,remoteMessage);
    }
}
