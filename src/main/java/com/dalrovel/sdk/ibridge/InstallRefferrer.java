/*
 * Receives the install-referrer broadcast, logs its "referrer" extra and hands the same intent to
 * the AppsFlyer SDK for install attribution.
 */
package com.dalrovel.sdk.ibridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

public class InstallRefferrer extends BroadcastReceiver
{
    static final String TAG = "InstallRefferrer";
    @Override
    public void onReceive( Context context, Intent intent )
    {
        String campaignData = intent.getStringExtra("referrer");
        Log.i( TAG, "campaignData=" + campaignData);

        AppsFlyerLib.getInstance().onReceive(context, intent);
        Log.i(TAG, "AppsFlyer INSTALL_REFERRER!");
    }
}
