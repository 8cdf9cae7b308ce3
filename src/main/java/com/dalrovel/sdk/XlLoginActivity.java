/*
 * Shows an account-and-password login screen and sends what the user enters to the login method
 * through an asynchronous web task. Tapping the login button reads both fields, builds the URL
 * with XlAccountAPI and hands the JSON reply to a listener. On success the listener saves the
 * account data and finishes with RESULT_OK; otherwise it shows an error dialog. The fields
 * m_kSpecialErrMsg and m_kSpecialErrUrl carry a server-supplied message and link from the reply
 * parsing to that dialog. Pauses and resumes are forwarded to the shared XlAccountAPI instance
 * when one exists.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlLoginActivity extends Activity {
	final String TAG = "LoginActivity";
	String mLoginAccount = "";
	String mLoginPassword = "";
	Activity mThisActivity;
	View mView;
	/**
	 * Text taken from the reply's errmsg when status is -10901 or -10902; it replaces the
	 * localized resource string in the error dialog.
	 */
	String m_kSpecialErrMsg = "";
	/**
	 * Link from errurl, set only for status -10902; when it is not empty, pressing OK in the error
	 * dialog opens it with ACTION_VIEW.
	 */
	String m_kSpecialErrUrl = "";
	/**
	 * Storage permissions checked at the end of onCreate through XlUtil.checkPermissionGranted;
	 * the grant result comes back through onRequestPermissionsResult.
	 */
	String[] RequirePermissionList = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Log.i(TAG, "XlLoginActivity onCreate");
		// Layout and view IDs are looked up by name in the running package, so resources with
		// these names must exist there.
		int nLayoutID = XlUtil.GetResourseIdByName(getPackageName(), "layout", "x_login_account");
		mView = getLayoutInflater().inflate(nLayoutID, null);
		setContentView(mView);
		mThisActivity = this;
		
		int nUserNameID = getResources().getIdentifier("x_username", "id", getPackageName());
		int nPasswordID = getResources().getIdentifier("x_password", "id", getPackageName());
		
		// Restrict the characters allowed in the account and password fields
		EditText kNameInputView = (EditText)findViewById(nUserNameID);
		InputFilter[] kNameInputFilters = XlUtil.GetAccountInputFilter();
		kNameInputView.setFilters(kNameInputFilters);
		EditText kPasswordInputView = (EditText)findViewById(nPasswordID);
		InputFilter[] kPasswordInputFilters = XlUtil.GetPasswordInputFilter();
		kPasswordInputView.setFilters(kPasswordInputFilters);
		
		// The login button handler reads mView and mThisActivity, so both must be set before this
		// call.
		ClickListener();
		XlUtil.configBackButton(this, mView);
		XlUtil.configRequestedOrientation(this);
		XlUtil.checkPermissionGranted(this, RequirePermissionList);
		Log.d(TAG,  "create done");
			
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Passes the permission result straight to XlUtil instead of handling it here.
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Listener notification is skipped when no shared XlAccountAPI instance exists.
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
		Button login_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity.getPackageName(),
				"id", "x_LoginBtn"));
		login_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginAccount();
			}
		});		
	}

	
	/// Logs in with the entered account name and password
	public void LoginAccount()
	{
		// Collects account and password under the API's key names; MakeURL then turns them into
		// the login request URL.
		Map<String, String> kArgments = new HashMap<>();
		
		EditText tv = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity.getPackageName(),
				"id", "x_username"));
		// Kept in a field so the completion listener saves the values that were actually sent,
		// even if the user edits the fields while the request runs.
		mLoginAccount = tv.getText().toString();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, mLoginAccount);
		
		EditText pv = (EditText)mView.findViewById(XlUtil.GetResourseIdByName(mThisActivity.getPackageName(),
				"id", "x_password"));
		mLoginPassword = pv.getText().toString();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, mLoginPassword);
		
		String	Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_LOGIN, kArgments);		
		XlWebDataAsynTask	  task = new XlWebDataAsynTask(mThisActivity);
		
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener()
		{
			
			@Override
			public void onCompleted(String _Result)
			{
				boolean bResult = false;
				// the link of an earlier failed attempt does not belong to this one
				m_kSpecialErrUrl = "";
				
				// The default -1 stays when the reply is null, empty or fails to parse, and it
				// falls to the generic x_rescode_err_1 message below.
				String kStatus = "-1";
				if(_Result!=null && _Result.length()!=0 )
				{
					try 
					{
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						
						if(kStatus.equals("1"))
						{
							// The data value is read as a string and parsed again; if id, token or
							// age_list is missing, the exception skips bResult, kStatus stays 1,
							// and the generic error message is shown.
							JSONObject subObj = new JSONObject(jsonObj.getString("data"));
							
							XlAccountAPI.SaveUserID(subObj.getString("id"));
							XlAccountAPI.SaveUserName(mLoginAccount);
							XlAccountAPI.SaveUserPassword(mLoginPassword);

							XlAccountAPI.SetToken(subObj.getString("token"));
							XlAccountAPI.SetShowAgeList(subObj.getString("age_list"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							
							bResult = true;
						}
						else if(kStatus.equals("-10901"))
						{
							m_kSpecialErrMsg = jsonObj.getString("errmsg");
						}
						else if(kStatus.equals("-10902"))
						{
							m_kSpecialErrMsg = jsonObj.getString("errmsg");
							// If errurl is missing, the exception is caught after the message has
							// already been set, so the dialog still shows errmsg with no link.
							m_kSpecialErrUrl = jsonObj.getString("errurl");
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}					
				}
				
				if(bResult)
				{	
					// The success notification, RESULT_OK and finish all depend on the shared
					// instance; without it nothing further happens on success.
					if(XlAccountAPI.m_Inst != null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
						setResult(Activity.RESULT_OK);
						finish();
					}
				}
				else
				{
					String errorMsgID = "x_rescode_err_1";

					// Maps the status to a string resource name. Any status not listed, such as -1
					// or 1 after a parse failure, keeps x_rescode_err_1; status -11032, for
					// example, selects x_rescode_err_11032.
					switch (kStatus) {
						case "-10001":
							errorMsgID = "x_rescode_err_10001";
							break;
						case "-10901":
							errorMsgID = "x_rescode_err_10901";
							break;
						case "-10902":
							errorMsgID = "x_rescode_err_10902";
							break;
						case "-11031":
							errorMsgID = "x_rescode_err_11031";
							break;
						case "-11032":
							errorMsgID = "x_rescode_err_11032";
							break;
						case "-11033":
							errorMsgID = "x_rescode_err_11033";
							break;
						case "-11034":
							errorMsgID = "x_rescode_err_11034";
							break;
					}

					Resources res = mThisActivity.getResources();
					String msg = res.getString(XlUtil.GetResourseIdByName(
							mThisActivity.getPackageName(), "string", errorMsgID));
				
					// The resource lookup above still runs first, so x_rescode_err_10901 and
					// x_rescode_err_10902 must exist even though their text is replaced here.
					if(kStatus.equals("-10901") || kStatus.equals("-10902"))
					{
						msg = m_kSpecialErrMsg;
					}
				
					AlertDialog.Builder dialog = XlUtil.GetDialog(mThisActivity, "", msg);				
				
					dialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								// m_kSpecialErrUrl was cleared at the start of this callback, so a
								// link opens only when this reply carried status -10902 with an
								// errurl.
								if(!m_kSpecialErrUrl.isEmpty())
								{
									mThisActivity.startActivity(
										new Intent(
											Intent.ACTION_VIEW,
											Uri.parse(m_kSpecialErrUrl)));
								}
							}
						});			
					dialog.show();
				}					
			}
		});
		
		// The request runs asynchronously; the listener's onCompleted receives the raw reply text
		// later.
		task.execute(Url);
	}
	
	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);

		// A child screen started with any of these request codes that returns RESULT_OK also
		// closes this login screen; other codes and results leave it open.
		switch (_nRequestCode) {
			case XlAccountAPI.LOGIN_REQUEST_CODE:
			case XlAccountAPI.CREATE_REQUEST_CODE:
			case XlAccountAPI.RESULT_REQUEST_CODE:
			case XlAccountAPI.FASTIN_REQUEST_CODE:
			case XlAccountAPI.LINK_REQUEST_CODE:
			case XlAccountAPI.LOGINED_REQUEST_CODE:
				if (_nResultCode == Activity.RESULT_OK) {
					finish();
				}
				break;
			default:
				break;
		}
	}
}
