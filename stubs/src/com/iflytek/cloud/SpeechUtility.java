/* Stand-in for iflytek speech: the SDK set-up with the app id; it only remembers the parameters. */
package com.iflytek.cloud;

import android.content.Context;

public final class SpeechUtility {
    public static String params;

    public static SpeechUtility createUtility(Context context, String param) {
        params = param;
        return new SpeechUtility();
    }
}
