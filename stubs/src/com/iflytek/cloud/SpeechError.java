/* Stand-in for iflytek speech: an error with its code (10118: no audio). */
package com.iflytek.cloud;

public final class SpeechError {
    private final int mCode;

    public SpeechError(int code) {
        mCode = code;
    }

    public int getErrorCode() {
        return mCode;
    }
}
