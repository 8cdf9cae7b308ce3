/*
 * Drives the startup sign-in screen: onCreate inflates the layout, hides sections according to
 * numeric string resources, and wires buttons for quick account creation, registration, account
 * login and three social logins. Every sign-in button first passes OnToggleAgreementCheck, which
 * reads m_bisChecked, the state of the agreement checkbox, and shows a tip dialog when it is
 * unchecked. Social helpers report success through listeners. GoogleLogin, facebookLogin or
 * TwitterLoginAPI then send the credentials to the account server on an XlWebDataAsynTask, and
 * FastinAccount does the same with no arguments. A status "1" reply is stored through
 * XlAccountAPI, the login listener is notified and the activity finishes; any other outcome shows
 * an error dialog. Registration and login open child activities, and a RESULT_OK reply from them,
 * seen in onActivityResult, also finishes this one.
 */
package com.dalrovel.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrovel.sdk.ibridge.AppsFlyer;
import com.dalrovel.sdk.ibridge.FacebookHandler;
import com.dalrovel.sdk.ibridge.Firebase;
import com.dalrovel.sdk.ibridge.GooglePlusHandler;
import com.dalrovel.sdk.ibridge.JFBAppEvent;
import com.dalrovel.sdk.ibridge.TwitterSDK;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XlStartupActivity extends Activity {
	final String TAG = "XlStartupActivity";
	FacebookHandler  m_FacebookHandler;
	GooglePlusHandler  m_GooglePlusHandler;
	TwitterSDK 		m_Twitter;

	/**
	 * Mirror of the agreement checkbox. It is set from the box's initial state in onCreate and
	 * after each toggle, and OnToggleAgreementCheck reads it to gate every sign-in button.
	 */
	boolean m_bisChecked = false;
	Button m_pkFastLoginButton;
	Button m_pkRegisterButton;
	Button m_pkLoginButton;

	Activity mThisActivity;

	/**
	 * Permissions passed to XlUtil.checkPermissionGranted at the end of onCreate; results come
	 * back through onRequestPermissionsResult.
	 */
	String RequirePermissionList[] = { 	Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE,
										Manifest.permission.GET_ACCOUNTS};

	/**
	 * Root of the inflated startup layout, kept so it can be handed to XlUtil.configBackButton.
	 */
	View mView;
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// 螢幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// 設定layout
		int layout_id= XlUtil.GetResourseIdByName(this.getPackageName(), "layout", "x_startup");
		// Inflating into mView rather than passing the id to setContentView keeps a reference to
		// the root. Every findViewById below depends on this content being set first.
		mView = this.getLayoutInflater().inflate(layout_id, null);
		setContentView(mView);
		mThisActivity = this;

		//判斷登入區塊是否隱藏
		int id = XlUtil.GetResourseIdByName(this.getPackageName(), "string", "xllogin_layout_type");
		// A zero id is treated as no setting, which leaves the section visible. The resource text
		// must parse as an integer, and any value other than 1, such as "0" or "2", also leaves
		// the section shown.
		if (id != 0){
			int nLayoutType = Integer.parseInt(getResources().getString(id));
			Log.d(TAG, "xllogin_layout_type " + nLayoutType);
			if (nLayoutType == 1 )
			{
				// The section is looked up by name through getIdentifier, so the layout needs a
				// view named xlloginlayout for this cast to succeed.
				LinearLayout pkOneLayout = (LinearLayout) this.findViewById(getResources().getIdentifier("xlloginlayout", "id", getPackageName()));
				pkOneLayout.setVisibility(View.GONE);
			}
		}

		//判斷快速登入是否隱藏
		id = XlUtil.GetResourseIdByName(this.getPackageName(), "string", "xlhide_fast_login");
		if (id != 0){
			int nIsHidden = Integer.parseInt(getResources().getString(id));
			Log.d(TAG, "xlhide_fast_login " + nIsHidden);
			if (nIsHidden == 1 )
			{
				Button pkFastLoginButton = (Button) this.findViewById(getResources().getIdentifier("x_fast_login", "id", getPackageName()));
				pkFastLoginButton.setVisibility(View.GONE);
			}
		}

		//判斷同意條款是否隱藏
		id = XlUtil.GetResourseIdByName(this.getPackageName(), "string", "xlhide_agree_layout");
		if (id != 0){
			int nIsHidden = Integer.parseInt(getResources().getString(id));
			Log.d(TAG, "xlhide_agree_layout " + nIsHidden);
			if (nIsHidden == 1 )
			{
				LinearLayout pkOneLayout = (LinearLayout) this.findViewById(getResources().getIdentifier("xlagreelayout", "id", getPackageName()));
				// INVISIBLE, unlike the GONE used for the other sections, keeps the agreement
				// block's space in the layout. Hiding it does not lift the gate, because
				// m_bisChecked still comes from the checkbox's own state, read further down.
				pkOneLayout.setVisibility(View.INVISIBLE);
			}
		}

		//判斷faacebook google登入是否隱藏
		id = XlUtil.GetResourseIdByName(this.getPackageName(), "string", "xlhide_fb_gp_login");
		if (id != 0){
			int nIsFbGpLogin = Integer.parseInt(getResources().getString(id));
			Log.d(TAG, "xlhide_fb_gp_login " + nIsFbGpLogin);
			if (nIsFbGpLogin == 1 )
			{
				int nSocialLayoutID = getResources().getIdentifier("xlsociallayout", "id", getPackageName());
				LinearLayout pkOneLayout = (LinearLayout) this.findViewById(nSocialLayoutID);
				pkOneLayout.setVisibility(View.GONE);
			}
		}

		//判斷Twitter登入是否隱藏
		id = XlUtil.GetResourseIdByName(this.getPackageName(), "string", "xlhide_twitter_login");
		if (id != 0){
			int nIsSocialHiden = Integer.parseInt(getResources().getString(id));
			Log.d(TAG, "xlhide_twitter_login " + nIsSocialHiden);
			if (nIsSocialHiden == 1 )
			{
				int nTwitterID = getResources().getIdentifier("xlsociallayout2", "id", getPackageName());
				LinearLayout pkOneLayout = (LinearLayout) this.findViewById(nTwitterID);
				pkOneLayout.setVisibility(View.GONE);
			}
		}


		///////////////////////////////////
		// 快速登入
		int nButtonId = getResources().getIdentifier("x_fast_login", "id", getPackageName());
		m_pkFastLoginButton = (Button) this.findViewById(nButtonId);
		// The quick-login path fires the four account-attempt events with "fast" right after
		// starting the request. They are therefore recorded whether or not the server call later
		// succeeds.
		m_pkFastLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( OnToggleAgreementCheck() )
				{
					doFastLogin();
					JFBAppEvent.FBEventAccountMakeTry("fast");
					AppsFlyer.AppsFlyerEventAccountMakeTry("fast");
					XlHttpLog.XlEvent_AccountMakeTry("fast");
					Firebase.EventAccountMakeTry("fast");
				}
			}
		});
		//註冊
		nButtonId = getResources().getIdentifier("x_reg", "id", getPackageName());
		m_pkRegisterButton = (Button) this.findViewById(nButtonId);
		m_pkRegisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( OnToggleAgreementCheck() )
				{
					doRegister();
				}
			}
		});
		//登入
		nButtonId = getResources().getIdentifier("x_login", "id", getPackageName());
		m_pkLoginButton = (Button) this.findViewById(nButtonId);
		m_pkLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if ( OnToggleAgreementCheck() )
				{
					doLogin();
				}
			}
		});

		// Init OnFacebook  Button Message
		m_FacebookHandler = new FacebookHandler(mThisActivity);
		int nFBButtonID = getResources().getIdentifier("fblogin", "id", getPackageName());
		m_FacebookHandler.m_FBLoginBtn = (Button)this.findViewById(nFBButtonID);
		m_FacebookHandler.m_FBLoginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 已同意條款再進行FB登入
				if(OnToggleAgreementCheck())
					m_FacebookHandler.Login();
			}
		});
		m_FacebookHandler.setOnEventListener( new FacebookHandler.OnEventListener() {
			@Override
			public void onEventCall(String strEvent, Object... _kParams) {
				// Only the "FBLogin" event is handled. The helper is logged out and facebookLogin
				// then sends m_FBID and m_FBToken to the server; any other event is ignored.
				if(strEvent.contentEquals("FBLogin"))
				{
					m_FacebookHandler.LogOut();
					facebookLogin();
				}
			}
		});

		m_GooglePlusHandler = new GooglePlusHandler(mThisActivity);
		int nGoogleBtnID = getResources().getIdentifier("sign_in_button", "id", getPackageName());
		m_GooglePlusHandler.mSignInButton = (Button)this.findViewById(nGoogleBtnID);
		m_GooglePlusHandler.mSignInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(OnToggleAgreementCheck())
					m_GooglePlusHandler.GooglePlusLogin();
			}
		});
		// When the Google helper delivers a token, it is logged out and GoogleLogin posts
		// m_GoogleID and m_GoogleToken to the social login endpoint.
		m_GooglePlusHandler.setOnGetTokenListener(new GooglePlusHandler.OnGetTokenListener() {
			@Override
			public void onCompleted(String _kResult) {
				m_GooglePlusHandler.GooglePlusLogout();
				GoogleLogin();

			}
		});

		m_Twitter = new TwitterSDK(mThisActivity);
		int nTwitterBtnID = getResources().getIdentifier("twitterlogin", "id", getPackageName());
		m_Twitter.m_TwitterButton = (Button)this.findViewById(nTwitterBtnID);
		m_Twitter.m_TwitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(OnToggleAgreementCheck())
					m_Twitter.Login();
			}
		});
		m_Twitter.setOnEventListener( new TwitterSDK.OnEventListener() {
			@Override
			public void onEventCall(String strEvent, Object... _kParams) {

				// On "TwitterLoginSuccess" the helper is logged out and TwitterLoginAPI is called.
				// "TwitterLoginFail" and any other event do nothing here.
				if(strEvent.contentEquals("TwitterLoginSuccess"))
				{
					m_Twitter.Logout();

					TwitterLoginAPI();
				}
				else if(strEvent.contentEquals("TwitterLoginFail"))
				{
				}
			}
		});

		final CheckedTextView ctv = (CheckedTextView)this.findViewById(getResources().getIdentifier("x_startup_checkedTextView", "id", getPackageName()));
		// Seeded from the checkbox's initial checked state, so a layout that starts checked lets
		// sign-in proceed without a tap.
		m_bisChecked = ctv.isChecked();
		ctv.setOnClickListener(new CheckedTextView.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The listener toggles the view itself and then copies the new state, so the next
				// OnToggleAgreementCheck sees it.
				ctv.toggle();
				
				m_bisChecked = ctv.isChecked();
			}
		});

		TextView agreement_term = (TextView)this.findViewById(getResources().getIdentifier("x_startup_agreement_term", "id", getPackageName()));
		agreement_term.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the license page in a web view through the redirect URL built for
				// METHOD_REDIR_TARGET_LICENSE.
				XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_LICENSE));
			}
		});

		TextView agreement_regulation = (TextView)this.findViewById(getResources().getIdentifier("x_startup_agreement_regulation", "id", getPackageName()));
		agreement_regulation.setOnClickListener(new TextView.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the license link, but with the agreement redirect target.
				XlAccountAPI.OpenWebView(XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_AGREEMENT));
			}
		});

		// 返回鍵
		XlUtil.configBackButton(this, mView);
		XlUtil.configRequestedOrientation(this);
		// Runs last, after the layout and listeners exist; any permission result is routed back
		// through onRequestPermissionsResult.
		XlUtil.checkPermissionGranted(this, RequirePermissionList);

		Log.d(TAG, "create done");
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Forwards every permission result to XlUtil unchanged, pairing with the
		// checkPermissionGranted call in onCreate.
		XlUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Returns true when the agreement is accepted. Otherwise it shows a TipDialog-styled dialog
	 * with the agreement tip and an OK button that only dismisses it, then returns false so the
	 * caller skips its sign-in action. The user must tick the box and tap the button again.
	 */
	boolean OnToggleAgreementCheck()
	{
		boolean bResult = true;
		if(m_bisChecked)
		{
			bResult = true;
		}
		else
		{
			int styles_id = XlUtil.GetResourseIdByName(this.getPackageName(), "style", "TipDialog");
			final Dialog dg = new Dialog(mThisActivity, styles_id);
			// Touches outside do not close the dialog, so the user dismisses it with the OK button
			// or the back key.
			dg.setCanceledOnTouchOutside(false);

			int layout_id = XlUtil.GetResourseIdByName(this.getPackageName(), "layout", "x_dialog");
			dg.setContentView(this.getLayoutInflater().inflate(layout_id, null));

			int msg_id = XlUtil.GetResourseIdByName(this.getPackageName(), "id", "x_dialog_msg");
			TextView tv = (TextView)dg.findViewById(msg_id);
			tv.setText(this.getResources().getString( XlUtil.GetResourseIdByName(this.getPackageName(), "string", "x_startup_agreement_tip") ));

			int wtbtn_id = XlUtil.GetResourseIdByName(this.getPackageName(), "id", "x_dialog_okbtn");
			Button btn = (Button)dg.findViewById(wtbtn_id);
			btn.setText(this.getResources().getString( XlUtil.GetResourseIdByName(this.getPackageName(), "string", "x_ok") ));
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dg.dismiss();
				}
			});

			dg.show();
			bResult =  false;
		}

		return bResult;
	}
	/**
	 * Reports whether the package manager knows an application with the given package name. A
	 * NameNotFoundException leaves the result false.
	 */
	boolean checkFBAppInstall()
	{
		boolean bResult = false;
		try {
			getPackageManager().getApplicationInfo("com.facebook.katana", 0 );
			bResult = true;
		} catch( PackageManager.NameNotFoundException e ){

		}
		return bResult;
	}
	/**
	 * Shows the same x_dialog layout with a title and a message taken from the fblogin tip
	 * strings. Its OK button dismisses the dialog and then calls m_FacebookHandler.Login, so login
	 * begins only after the user acknowledges the tip.
	 */
	void showFBAppInstallMsgDialog()
	{
		int styles_id = XlUtil.GetResourseIdByName(this.getPackageName(), "style", "TipDialog");
		final Dialog dg = new Dialog(mThisActivity, styles_id);
		dg.setCanceledOnTouchOutside(false);

		int layout_id = XlUtil.GetResourseIdByName(this.getPackageName(), "layout", "x_dialog");
		dg.setContentView(this.getLayoutInflater().inflate(layout_id, null));

		int title_id = XlUtil.GetResourseIdByName(this.getPackageName(), "id", "x_dialog_title");
		TextView title = (TextView)dg.findViewById(title_id);
		title.setText(this.getResources().getString(XlUtil.GetResourseIdByName(this.getPackageName(), "string", "x_fblogin_tip_title")));

		int msg_id = XlUtil.GetResourseIdByName(this.getPackageName(), "id", "x_dialog_msg");
		TextView msg = (TextView)dg.findViewById(msg_id);
		msg.setText(this.getResources().getString( XlUtil.GetResourseIdByName(this.getPackageName(), "string", "x_fblogin_tip_msg") ));

		int wtbtn_id = XlUtil.GetResourseIdByName(this.getPackageName(), "id", "x_dialog_okbtn");
		Button btn = (Button)dg.findViewById(wtbtn_id);
		btn.setText(this.getResources().getString( XlUtil.GetResourseIdByName(this.getPackageName(), "string", "x_ok") ));
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dg.dismiss();
				m_FacebookHandler.Login();
			}
		});

		dg.show();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Each lifecycle callback calls super first and then forwards the matching LC_ constant to
		// the shared XlAccountAPI instance. The forwarding is skipped when no instance exists.
		if(XlAccountAPI.m_Inst != null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_PAUSE);

	}

	@Override
	protected void onResume() {

		super.onResume();

		if(XlAccountAPI.m_Inst != null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_RESUME);
	}

	@Override
	protected void onStop() {

		super.onStop();

		if(XlAccountAPI.m_Inst != null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_STOP);
	}

	@Override
	protected void onStart() {

		super.onStart();

		if(XlAccountAPI.m_Inst != null)
			XlAccountAPI.m_Inst.notifyOnLifeCycleListener(XlAccountAPI.LC_START);
	}

	///////////////////////////////////////////////////////////////////
	public void GoogleLogin()
	{
		// Builds the social login request with platform "google", the Google id under the FB_ID
		// key and the token under the social token key. MakeURL turns these into the
		// METHOD_SOCIAL_LOGIN URL that the async task fetches.
		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "google");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_FB_ID, m_GooglePlusHandler.m_GoogleID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_GooglePlusHandler.m_GoogleToken);
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_LOGIN, kArgments);
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				// kStatus starts at "-1", so a null or empty reply shows the error dialog with
				// "-1". Once the reply is parsed, the server's own status is passed instead.
				boolean bResult = false;
				String kStatus = "-1";
				if (_Result != null && _Result.length() != 0) {
					try {
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						if (kStatus.equals("1")) {
							// The data field holds JSON encoded as a string, so it is parsed a
							// second time. For a status "1" reply, id, account_name, password,
							// token and age_list are stored in turn. If a key is missing,
							// getString throws and values stored before it stay stored. The catch
							// leaves bResult false, so the error dialog shows with status "1".
							jsonObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(jsonObj.getString("id"));
							XlAccountAPI.SaveUserName(jsonObj.getString("account_name"));
							XlAccountAPI.SaveUserPassword(jsonObj.getString("password"));
							XlAccountAPI.SetToken(jsonObj.getString("token"));
							XlAccountAPI.SetShowAgeList(jsonObj.getString("age_list"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							// isfirst equal to 1 marks a newly created account. The four
							// account-attempt events are sent with "google", and the register
							// listener gets CREATE_STATUS_GOOGLEPLUS before the login listener is
							// notified.
							if(jsonObj.getInt("isfirst") == 1) //第一次註冊
							{
									JFBAppEvent.FBEventAccountMakeTry("google");
									AppsFlyer.AppsFlyerEventAccountMakeTry("google");
									XlHttpLog.XlEvent_AccountMakeTry("google");
									Firebase.EventAccountMakeTry("google");
									if(XlAccountAPI.m_Inst != null)
									{
										XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_GOOGLEPLUS);
									}

							}
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bResult)
				{
					// finish is called only together with the login notification. Without an
					// XlAccountAPI instance the screen therefore stays open, even after a
					// successful reply.
					if(XlAccountAPI.m_Inst != null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
						finish();
					}
				} else {
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);
				}
			}
		});
		// execute starts the request and returns at once; the reply is handled later in
		// onCompleted.
		task.execute(Url);
	}

	public void facebookLogin()
	{
		// Same request and reply handling as GoogleLogin, using platform "facebook" and the
		// Facebook helper's id and token. A new account reports CREATE_STATUS_FACEBOOK.
		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "facebook");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_FB_ID, m_FacebookHandler.m_FBID);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_FacebookHandler.m_FBToken);
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_LOGIN, kArgments);
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";
				if (_Result != null && _Result.length() != 0) {
					try {
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						if (kStatus.equals("1")) {
							jsonObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(jsonObj.getString("id"));
							XlAccountAPI.SaveUserName(jsonObj.getString("account_name"));
							XlAccountAPI.SaveUserPassword(jsonObj.getString("password"));
							XlAccountAPI.SetToken(jsonObj.getString("token"));
							XlAccountAPI.SetShowAgeList(jsonObj.getString("age_list"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							if(jsonObj.getInt("isfirst") == 1) //第一次註冊
							{
								JFBAppEvent.FBEventAccountMakeTry("facebook");
								AppsFlyer.AppsFlyerEventAccountMakeTry("facebook");
								XlHttpLog.XlEvent_AccountMakeTry("facebook");
								Firebase.EventAccountMakeTry("facebook");
								if(XlAccountAPI.m_Inst != null)
								{
									XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_FACEBOOK);
								}


							}
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bResult)
				{
					if(XlAccountAPI.m_Inst != null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
						finish();
					}
				} else {
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);
				}
			}
		});
		task.execute(Url);
	}

	public void TwitterLoginAPI()
	{
		// Same flow for platform "twitter": m_Token goes under the FB_ID key and m_Secret under
		// the social token key, and a new account reports CREATE_STATUS_TWITTER.
		Map<String, String> kArgments = new HashMap<String, String>();
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_PLATFORM, "twitter");
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_FB_ID, m_Twitter.m_Token);
		XlAccountAPI.MakeArg(kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_SOCIAL_TOKEN, m_Twitter.m_Secret);
		String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_SOCIAL_LOGIN, kArgments);
		XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
		task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
			@Override
			public void onCompleted(String _Result) {
				boolean bResult = false;
				String kStatus = "-1";
				if (_Result != null && _Result.length() != 0) {
					try {
						JSONObject jsonObj = new JSONObject(_Result);
						kStatus = jsonObj.getString("status");
						if (kStatus.equals("1")) {
							jsonObj = new JSONObject(jsonObj.getString("data"));
							XlAccountAPI.SaveUserID(jsonObj.getString("id"));
							XlAccountAPI.SaveUserName(jsonObj.getString("account_name"));
							XlAccountAPI.SaveUserPassword(jsonObj.getString("password"));
							XlAccountAPI.SetToken(jsonObj.getString("token"));
							XlAccountAPI.SetShowAgeList(jsonObj.getString("age_list"));
							XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
							if(jsonObj.getInt("isfirst") == 1) //第一次註冊
							{
								JFBAppEvent.FBEventAccountMakeTry("twitter");
								AppsFlyer.AppsFlyerEventAccountMakeTry("twitter");
								XlHttpLog.XlEvent_AccountMakeTry("twitter");
								Firebase.EventAccountMakeTry("twitter");

								if(XlAccountAPI.m_Inst != null)
								{
									XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_TWITTER);
								}

							}
							bResult = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bResult)
				{
					if(XlAccountAPI.m_Inst != null)
					{
						XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
						finish();
					}
				} else {
					XlAccountAPI.showAPIConnectionErrDialog(mThisActivity, kStatus);
				}
			}
		});
		task.execute(Url);
	}


	@Override
	protected void onActivityResult(int _nRequestCode, final int _nResultCode, Intent _kData) {
		super.onActivityResult(_nRequestCode, _nResultCode, _kData);
		Log.i("onActivityResult", "_nRequestCode=" + Integer.toString(_nRequestCode) + "_nResultCode=" + _nResultCode);

		// Every result is offered to all three social helpers whatever its request code; the null
		// checks skip any helper that was not created.
		if ( m_GooglePlusHandler != null )
		{
			m_GooglePlusHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
		}
		if ( m_FacebookHandler != null )
		{
			m_FacebookHandler.onActivityResult(_nRequestCode, _nResultCode, _kData);
		}

		if ( m_Twitter != null )
		{
			m_Twitter.onActivityResult(_nRequestCode, _nResultCode, _kData);
		}

		// Results for the listed XlAccountAPI request codes close this screen only on RESULT_OK. A
		// cancelled child activity, or any other code, leaves the screen open for another choice.
		switch(_nRequestCode)
		{
			case XlAccountAPI.CREATE_REQUEST_CODE:
			case XlAccountAPI.LOGINED_REQUEST_CODE:
			case XlAccountAPI.LINK_REQUEST_CODE:
			case XlAccountAPI.FASTIN_REQUEST_CODE:
			case XlAccountAPI.RESULT_REQUEST_CODE:
			case XlAccountAPI.LOGIN_REQUEST_CODE:{
				if ( _nResultCode == RESULT_OK )
				{
					finish();
				}
				break;
			}
		}
	}
	///////////////////////////////////////////////////////////////////
	// 快速登入
	public void FastinAccount() {
		// Quick login sends METHOD_CREATE_ACCOUNT_QUICKLY with an empty argument map. The outer
		// catch covers failures while building or starting the request, which are only printed.
		try {
			Map<String, String> kArgments = new HashMap<String, String>();
			String Url = XlAccountAPI.MakeURL(XlAccountAPI.METHOD_CREATE_ACCOUNT_QUICKLY, kArgments);
			XlWebDataAsynTask task = new XlWebDataAsynTask(mThisActivity);
			task.setOnLoginTaskListener(new XlWebDataAsynTask.OnLoginTaskListener() {
				@Override
				public void onCompleted(String _Result) {
					boolean bResult = false;
					String kStatus = "-1";
					if(_Result != null && _Result.length() != 0)
					{
						try {
							JSONObject jsonObj = new JSONObject(_Result);
							kStatus = jsonObj.getString("status");
							if ( kStatus.equals("1") )
							{
								// Unlike the social flows there is no isfirst check. Every
								// successful reply sets LOGIN_STATUS_FASTLOGIN and reports
								// CREATE_STATUS_ID to the register listener.
								jsonObj = new JSONObject(jsonObj.getString("data"));
								XlAccountAPI.SaveUserID(jsonObj.getString("id"));
								XlAccountAPI.SaveUserName(jsonObj.getString("account_name"));
								XlAccountAPI.SaveUserPassword(jsonObj.getString("password"));
								XlAccountAPI.SetToken(jsonObj.getString("token"));
								XlAccountAPI.SetShowAgeList(jsonObj.getString("age_list"));
								XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_FASTLOGIN);
								if(XlAccountAPI.m_Inst != null)
								{
									XlAccountAPI.m_Inst.notifyOnRegiserProcessListener(XlAccountAPI.CREATE_STATUS_ID);
								}
								bResult = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if ( bResult )
					{
						if (XlAccountAPI.m_Inst != null) {
							XlAccountAPI.m_Inst.notifyOnLoginProcessListener(XlAccountAPI.LOGIN_SUCCEEDED);
							finish();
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
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Entry point for the quick-login button; it starts the request and returns before the reply
	 * arrives.
	 */
	public void doFastLogin() 
	{
		FastinAccount();
	}
	// 註冊帳號
	public void doRegister() {
		// Opens the account creation screen for a result. A RESULT_OK reply makes onActivityResult
		// finish this activity.
		Intent intent = new Intent(getApplicationContext(), XlCreateActivity.class);
		startActivityForResult(intent, XlAccountAPI.CREATE_REQUEST_CODE);
	}
	// 登入帳號
	public void doLogin() {
		// Opens the login screen with CREATE_REQUEST_CODE as its request code, which
		// onActivityResult handles like the other listed codes.
		Intent intent = new Intent(getApplicationContext(), XlLoginActivity.class);
		startActivityForResult(intent, XlAccountAPI.CREATE_REQUEST_CODE);
	}

}
