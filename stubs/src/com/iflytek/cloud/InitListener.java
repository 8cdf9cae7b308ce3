/* Stand-in for iflytek speech: the recognizer's init callback. */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
