package com.dalrovel.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the speech recognizer's result JSON.
 */
public class JsonParser
{
	/**
	 * Joins the words of a dictation result, ws[].cw[].w, taking the first candidate of each
	 * word. Text that is not such JSON gives an empty string.
	 */
	public static String parseIatResult(String _kJson)
	{
		StringBuilder kText = new StringBuilder();
		try {
			JSONArray kWords = new JSONObject(_kJson).getJSONArray("ws");
			for( int i=0; i<kWords.length(); ++i ){
				JSONArray kCandidates = kWords.getJSONObject(i).getJSONArray("cw");
				// A word with no candidates adds nothing.
				if( kCandidates.length() > 0 )
					kText.append(kCandidates.getJSONObject(0).getString("w"));
			}
		} catch (JSONException e) {
			// A malformed entry partway through ends the loop, and the words joined before it are
			// still returned.
			e.printStackTrace();
		}
		return kText.toString();
	}
}
