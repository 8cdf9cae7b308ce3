package com.dalrovel.sdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Binds an account name and a password to the guest id that is logged in
 * (create_account_mapping); the guest then logs in as that account.
 */
public class XlLinkActivity extends XlCreateActivity {

	@Override
	String getSubmitTextName()
	{
		return "x_link";
	}

	@Override
	String MakeRequestURL(Map<String, String> _kArgments)
	{
		// The id bound is the guest logged in now, so it must still be set when the request is
		// made.
		XlAccountAPI.MakeArg(_kArgments, XlAccountAPI.METHOD_ARGMENT_KEY_ID, XlAccountAPI.GetUserID());
		return XlAccountAPI.MakeURL(XlAccountAPI.METHOD_MAPPING, _kArgments);
	}

	@Override
	void OnSucceeded(JSONObject _kData) throws Exception
	{
		// getString throws if token or age_list is missing. In that case age_list is not stored,
		// but the token may already be.
		XlAccountAPI.SetToken(_kData.getString("token"));
		XlAccountAPI.SetShowAgeList(_kData.getString("age_list"));
	}
}
