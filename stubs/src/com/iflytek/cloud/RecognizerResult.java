/* Stand-in for iflytek speech: one result, as the JSON text the cloud sends. */
package com.iflytek.cloud;

public final class RecognizerResult {
    private final String mJson;

    public RecognizerResult(String json) {
        mJson = json;
    }

    public String getResultString() {
        return mJson;
    }
}
