/*
 * Submit reads the two fields, MakeRequestURL records a create attempt with four analytics calls
 * and builds the URL, and XlWebDataAsynTask fetches it. A reply with status "1" counts as success:
 * OnSucceeded stores the id, token and age list, the name and password are saved, the login
 * listener hears LOGIN_SUCCEEDED, and the activity closes with RESULT_OK. Any other outcome shows
 * the connection error dialog with the status.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalrovel.sdk.ibridge.AppsFlyer;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.JFBAppEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers a new account with an account name and a password (create_account) and logs it in.
 */
public class XlCreateActivity extends Activity {
	final String TAG = "XlCreateActivity";
	/**
	 * These hold the last submitted values, which are saved only after the server accepts them.
	 */
	String mAccount = "";
	String mPassword = "";
	Activity mThisActivity;
	View mView;
	String[] RequirePermissionList = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mView = getLayoutInflater().inflate(XlUtil.GetResourseIdByName(getPackageName(), "layout", "x_create_account"), null);
		setContentView(mView);
		mThisActivity = this;

		// Restrict the characters allowed in the account and password fields
		((EditText)mView.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_username")))
				.setFilters(XlUtil.GetAccountInputFilter());
		((EditText)mView.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_password")))
				.setFilters(XlUtil.GetPasswordInputFilter());

		Button submit_btn = (Button)mView.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_SubmitBtn"));
		// The label comes from the string resource named by getSubmitTextName.
		submit_btn.setText(getString(XlUtil.GetResourseIdByName(getPackageName(), "string", getSubmitTextName())));
		submit_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Submit();
			}
		});
		XlUtil.configBackButton(this, mView);
		XlUtil.configRequestedOrientation(this);
		// Permission results are passed back to XlUtil in onRequestPermissionsResult.
		XlUtil.checkPermissionGranted(this, RequirePermissionList);
	}

	String getSubmitTextName()
	{
		return "x_register";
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
		// Lifecycle changes reach the SDK only while an XlAccountAPI instance exists.
		if(XlAccountAPI.m_Inst != null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(XlAccountAPI.m_Inst != null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
	}

	/** The server request for the entered account name and password. */
	String MakeRequestURL(Map<String, String> _kArgments)
	{
		// Each call counts one create attempt, so the URL is built once per submit.
		JFBAppEvent.FBEventAccountMakeTry("create");
		AppsFlyer.AppsFlyerEventAccountMakeTry("create");
		XlHttpLog.XlEvent_AccountMakeTry("create");
		Firebase.EventAccountMakeTry("create");
		return XlAccountAPI.MakeURL(XlAccountAPI.METHOD_CREATE_ACCOUNT, _kArgments);
	}

	/** Called with the server's data once the account exists. */
	void OnSucceeded(JSONObject _kData) throws Exception
	{
		// Throws when id, token or age_list is missing, which Submit treats as a failure before
		// any credential is saved.
		XlAccountAPI.SaveUserID(_kData.getString("id"));
		XlAccountAPI.SetToken(_kData.getString("token"));
		XlAccountAPI.SetShowAgeList(_kData.getString("age_list"));
		if(XlAccountAPI.m_Inst != null)
			XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_ACCOUNT);
	}

	public void Submit()
	{
		mAccount = ((EditText)mView.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_username"))).getText().toString();
		mPassword = ((EditText)mView.findViewById(XlUtil.GetResourseIdByName(getPackageName(), "id", "x_password"))).getText().toString();

		Map<String, String> kArgments = new HashMap<>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ACCOUNT, mAccount);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_PASSWORD, mPassword);
		String Url = MakeRequestURL(kArgments);

		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				// "-1" is the status shown when the reply is empty or has no readable status.
				String kStatus = "-1";
				boolean bResult = false;
				if(_Result != null && _Result.length() != 0)
				{
					try {
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						if(kStatus.equals("1"))
						{
							// OnSucceeded runs before the name and password are saved, so if it
							// throws they stay unsaved and bResult stays false; the dialog then
							// shows the server's own status, e.g. "1".
							OnSucceeded(new JSONObject(jsonObj.getString("data")));
							XlAccountAPI.SaveUserName(mAccount);
							XlAccountAPI.SaveUserPassword(mPassword);
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.i(TAG, "status " + kStatus);
				if(bResult)
				{
					if(XlAccountAPI.m_Inst != null)
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
					setResult(Activity.RESULT_OK);
					finish();
				}
				else
				{
					// On failure the activity stays open with the form, so the player can submit
					// again.
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);
				}
			}
		});
		// The request runs asynchronously, and onCompleted above handles the reply.
		task.execute(Url);
	}

	@Override
	protected void onActivityResult(int _nRequestCode, int _nResultCode, Intent _kData) {
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);
		// A child activity that ends with RESULT_OK closes this one too.
		if (_nResultCode == Activity.RESULT_OK) {
			finish();
		}
	}
}
