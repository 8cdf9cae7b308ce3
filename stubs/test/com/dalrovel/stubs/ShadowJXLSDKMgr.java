/*
 * Stand-in for the native engine: a Robolectric shadow of the natives of com.dalrovel.sdk.ibridge.JXLSDKMgr.
 * Each call is recorded in Engine (and printed while Engine.print is on); nothing is drawn.
 */
package com.dalrovel.stubs;

import com.dalrovel.sdk.ibridge.JXLSDKMgr;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JXLSDKMgr.class)
public class ShadowJXLSDKMgr {
    @Implementation
    protected static void CInit(String kDeviceId) {
        Engine.record("CInit", kDeviceId);
    }

    @Implementation
    protected static void CNotifyPause() {
        Engine.record("CNotifyPause");
    }

    @Implementation
    protected static void CNotifyResume() {
        Engine.record("CNotifyResume");
    }

    @Implementation
    protected static void CIAPPurchaseSuccess(String kProductId, String kPayload) {
        Engine.record("CIAPPurchaseSuccess", kProductId, kPayload);
    }

    @Implementation
    protected static void CIAPPurchaseFail(String kProductId) {
        Engine.record("CIAPPurchaseFail", kProductId);
    }

    @Implementation
    protected static void CIAPConsumeSuccess(String kProductId) {
        Engine.record("CIAPConsumeSuccess", kProductId);
    }

    @Implementation
    protected static void CIAPConsumeFail(String kProductId) {
        Engine.record("CIAPConsumeFail", kProductId);
    }

    @Implementation
    protected static void CFirstViewFinish(String kGroup, int nCloseCmd) {
        Engine.record("CFirstViewFinish", kGroup, nCloseCmd);
    }

    @Implementation
    protected static void CGetLoginData(String kUserId, String kToken) {
        Engine.record("CGetLoginData", kUserId, kToken);
    }

    @Implementation
    protected static void CAgreeViewOKCB() {
        Engine.record("CAgreeViewOKCB");
    }

    @Implementation
    protected static void CAgeViewQuotaCB(String kFirst, String kSecond) {
        Engine.record("CAgeViewQuotaCB", kFirst, kSecond);
    }

    @Implementation
    protected static void CGetFBLogined() {
        Engine.record("CGetFBLogined");
    }

    @Implementation
    protected static void CGetFBLogout() {
        Engine.record("CGetFBLogout");
    }

    @Implementation
    protected static void CGetFBInviteData(String kFbIds) {
        Engine.record("CGetFBInviteData", kFbIds);
    }

    @Implementation
    protected static void CFloatBallHideCallBack() {
        Engine.record("CFloatBallHideCallBack");
    }
}
