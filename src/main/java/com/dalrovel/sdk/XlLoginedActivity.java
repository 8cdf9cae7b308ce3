/*
 * Shows the signed-in screen for either an account or a guest, and lets the user continue, link a
 * guest to an account, or log out. The login status from XlAccountAPI chooses the greeting text
 * and whether the link button is visible. Login repeats the login request with the stored
 * credentials and finishes with RESULT_OK on success. Logout asks for confirmation, calls Logout
 * on the shared instance and opens the startup screen, setting bIsToStartup so that onStop does
 * not send LC_STOP. Any child activity that returns RESULT_OK closes this one.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlLoginedActivity extends Activity {

	final String TAG = "Logined";
	boolean bIsAccount = false;
	/**
	 * Set once logout opens the startup screen; onStop checks it to suppress the LC_STOP
	 * notification.
	 */
	boolean bIsToStartup = false;

	Activity mThisActivity;
	View mView;

	Button mLinkButton;
	String[] RequirePermissionList = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		int layoutID = XlUtil.GetResourseIdByName(getPackageName(), "layout", "x_logined");
		mView = getLayoutInflater().inflate(layoutID, null);
		setContentView(mView);

		mThisActivity = this;

		int nLinkButtonID = getResources().getIdentifier("x_LinkBtn", "id", getPackageName());
		mLinkButton = (Button)findViewById(nLinkButtonID);

		TextView idview = (TextView)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity.getPackageName(),
				"id", "x_logined_id"));

		// Logged in with an account; otherwise a guest
		if(XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN)
		{
			// This is the same x_LinkBtn view as mLinkButton; account logins see no link button,
			// while guests see it.
			Button link_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity.getPackageName(),
					"id", "x_LinkBtn"));
			link_btn.setVisibility(View.GONE);
			// x_logined_msg is a format string filled with the stored user name; the guest branch
			// instead fills x_guest_msg with the stored user ID.
			String kHello = getString(XlUtil.GetResourseIdByName(getPackageName(), "string", "x_logined_msg"),
					XlAccountAPI.GetUserName());
			idview.setText(kHello);
			bIsAccount = true;
			mLinkButton.setVisibility(View.GONE);
		}
		else
		{
			String kHello = getString(XlUtil.GetResourseIdByName(getPackageName(),
					"string", "x_guest_msg"), XlAccountAPI.GetUserID());
			idview.setText(kHello);
			mLinkButton.setVisibility(View.VISIBLE);
		}
		
		ClickListener();
		XlUtil.configBackButton(this, mView);
		XlUtil.configRequestedOrientation(this);
		XlUtil.checkPermissionGranted(this, RequirePermissionList);
		Log.d(TAG,  "create done");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		if(XlAccountAPI.m_Inst != null)
		{
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(XlAccountAPI.m_Inst != null)
		{
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
		}
	}	
	// Sets up the button click handlers
	void ClickListener()
	{
		Button start_game = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity.getPackageName(),
				"id", "x_start_game"));
		start_game.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Login();
			}
		});


		Button link_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity.getPackageName(),
				"id", "x_LinkBtn"));
		// Opens XlLinkActivity; if it comes back with RESULT_OK, onActivityResult closes this
		// screen.
		link_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartLinkActivity();
			}
		});

		Button logout_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity.getPackageName(),
				"id", "x_logout"));
		logout_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both branches show a confirmation whose OK logs out and returns to startup. They
				// differ only in the message resource: x_logout_confirm for accounts and
				// x_logout_id_note for guests.
				if(XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN) {
					Resources res = mThisActivity.getResources();
					String msg = res.getString(XlUtil.GetResourseIdByName(
							mThisActivity.getPackageName(), "string", "x_logout_confirm"));

					AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);

					dialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (XlAccountAPI.m_Inst != null) {
										XlAccountAPI.m_Inst.Logout();
									}
									// toStartUpActivity sets bIsToStartup before finish, so the
									// onStop that follows skips LC_STOP.
									toStartUpActivity();
									finish();
								}
							});
					// Cancel only dismisses the dialog and leaves the login state unchanged.
					dialog.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					dialog.show();
				}
				else
				{
					Resources res = mThisActivity.getResources();
					String msg = res.getString(XlUtil.GetResourseIdByName(
							mThisActivity.getPackageName(), "string", "x_logout_id_note"));

					AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);

					dialog.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									if (XlAccountAPI.m_Inst != null) {
										XlAccountAPI.m_Inst.Logout();
									}
									toStartUpActivity();
									finish();
								}
							});
					dialog.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					dialog.show();

				}
			}
		});

		// Guests may have the logout button hidden through a string resource
		if(XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_FASTLOGIN) {
			// When this string resource is present it must hold an integer, because
			// Integer.parseInt reads it. The value 1 makes the logout button invisible while
			// keeping its layout space; any other value leaves the button shown.
			int nHFLid = XlUtil.GetResourseIdByName(getPackageName(), "string", "xlhide_fast_logout");
			if( nHFLid != 0) {
				nHFLid = Integer.parseInt(this.getResources().getString(nHFLid));
				Log.d(TAG,  "xlhide_fast_logout "+nHFLid);
				if(nHFLid == 1){
					logout_btn.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	public void Login()
	{
		Map<String, String>		kArgments = new HashMap<>();
		
		// Accounts are identified by user name and guests by user ID; both send the stored
		// password.
		if(XlAccountAPI.GetLoginStatus() == XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN)
			XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, XlAccountAPI.GetUserName());
		else
			XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, XlAccountAPI.GetUserPassword());

		String	Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_LOGIN, kArgments);		
		XlWebDataAsynTask	  task = new XlWebDataAsynTask(mThisActivity);
		
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
		{
			@Override
			public void onCompleted(String _Result)
			{
				boolean bResult = false;
				
				// Stays -1 when the reply is null, empty or fails to parse, and is then passed to
				// showAPIConnectionErrDialog to choose the error text.
				String kStatus = "-1";
				if(_Result!=null && _Result.length()!=0 )
				{
					try 
					{
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						
						if(kStatus.equals("1"))
						{
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							// Unlike the account login screen, this saves the user name from the
							// reply's account_name and leaves the stored password and login status
							// as they are.
							XlAccountAPI.SaveUserName(subObj.getString("account_name"));
							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
                            bResult = true;
						}						
					} 
					catch (Exception e)
					{
						e.printStackTrace();
					}				
					
				}
				
				if(bResult)
				{	
					if(XlAccountAPI.m_Inst != null)
					{
						// setResult comes before finish so the caller receives RESULT_OK. The
						// listener is notified after finish has been requested, while this
						// callback is still running.
						setResult(Activity.RESULT_OK);
						finish();
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
					}
				}
				else
				{
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);
				}
			}			
		});
		
		task.execute(Url);
		
	}

	public void StartLinkActivity()
	{
		Intent intent = new Intent(getApplicationContext(), XlLinkActivity.class);			 
        // The request code is not checked on return: onActivityResult finishes this screen on
        // RESULT_OK for any code.
        startActivityForResult(intent, XlAccountAPI.LINK_REQUEST_CODE);
	}
	
	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);

		if(_nResultCode == Activity.RESULT_OK) {
			// Applies to every request code, including the startup screen opened from logout.
			finish();
		}
	}
	
	public void toStartUpActivity()
	{
		Intent intent = new Intent(mThisActivity.getApplicationContext(), XlStartupActivity.class);			 
        // The startup screen is also started with LINK_REQUEST_CODE, but the logout handlers call
        // finish right after this method returns.
        startActivityForResult(intent, XlAccountAPI.LINK_REQUEST_CODE);
        bIsToStartup = true;
	}	
	
	@Override	
	protected void onStop() {
		  
		super.onStop();
		// LC_STOP goes out on every stop except after logout has opened the startup screen.
		if(XlAccountAPI.m_Inst != null && !bIsToStartup)
	    {
	    	XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_STOP);
	    }
	}
}
