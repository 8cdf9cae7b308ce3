/*
 * Stand-in for the native engine: a Robolectric shadow of the natives of com.dalrovel.mobileClient.GAMELib.
 * Each call is recorded in Engine (and printed while Engine.print is on); nothing is drawn.
 */
package com.dalrovel.stubs;

import com.dalrovel.mobileClient.GAMELib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GAMELib.class)
public class ShadowGAMELib {
    @Implementation
    protected static void OnLoadNativeCrashHandler() {
        Engine.record("OnLoadNativeCrashHandler");
    }

    @Implementation
    protected static void SetResourcePath(boolean isInWriteable, byte[] path) {
        Engine.record("SetResourcePath", isInWriteable, path);
    }

    @Implementation
    protected static void SetPatchPath(byte[] path) {
        Engine.record("SetPatchPath", path);
    }

    @Implementation
    protected static void SetUserDataPath(byte[] path) {
        Engine.record("SetUserDataPath", path);
    }

    @Implementation
    protected static void SetObbPath(String path) {
        Engine.record("SetObbPath", path);
    }

    @Implementation
    protected static void OnInitialize(float Width, float Height) {
        Engine.record("OnInitialize", Width, Height);
    }

    @Implementation
    protected static void OnRender() {
        Engine.record("OnRender");
    }

    @Implementation
    protected static void OnQuit() {
        Engine.record("OnQuit");
    }

    @Implementation
    protected static void OnPause() {
        Engine.record("OnPause");
    }

    @Implementation
    protected static void OnResume() {
        Engine.record("OnResume");
    }

    @Implementation
    protected static void OnBackPress() {
        Engine.record("OnBackPress");
    }

    @Implementation
    protected static void XLoginNotifyPause() {
        Engine.record("XLoginNotifyPause");
    }

    @Implementation
    protected static void XLoginNotifyResume() {
        Engine.record("XLoginNotifyResume");
    }

    @Implementation
    protected static void OnTakeScreenShotFullFileName(String path) {
        Engine.record("OnTakeScreenShotFullFileName", path);
    }

    @Implementation
    protected static void OnGetPurchase(byte[] cExtraData, byte[] orderID) {
        Engine.record("OnGetPurchase", cExtraData, orderID);
    }

    @Implementation
    protected static void OnConsumeDone(byte[] orderID) {
        Engine.record("OnConsumeDone", orderID);
    }

    @Implementation
    protected static void OnGooglePurchaseFail(String orderID) {
        Engine.record("OnGooglePurchaseFail", orderID);
    }

    @Implementation
    protected static void OnGetIAPList(String google_IAPEx) {
        Engine.record("OnGetIAPList", google_IAPEx);
    }

    @Implementation
    protected static void OnSetAssetPath(byte[] AssetPath) {
        Engine.record("OnSetAssetPath", AssetPath);
    }

    @Implementation
    protected static void OnVolumeChange(int streamtype) {
        Engine.record("OnVolumeChange", streamtype);
    }

    @Implementation
    protected static void OnVolumeMute() {
        Engine.record("OnVolumeMute");
    }

    @Implementation
    protected static void OnSetVersion(byte[] byte_gVersion) {
        Engine.record("OnSetVersion", byte_gVersion);
    }

    @Implementation
    protected static void OnTouch(int action, int id, float x, float y) {
        Engine.record("OnTouch", action, id, x, y);
    }

    @Implementation
    protected static void OnTextInput(int encode, int status, byte[] text) {
        Engine.record("OnTextInput", encode, status, text);
    }

    @Implementation
    protected static int SendMessage(int msgID, int wParam, int lParam) {
        Engine.record("SendMessage", msgID, wParam, lParam);
        return 0;
    }

    @Implementation
    protected static int SendMessageT(int msgID, int wParam, byte[] text) {
        Engine.record("SendMessageT", msgID, wParam, text);
        return 0;
    }

    @Implementation
    protected static int SendMessageF(int msgID, float x, float y) {
        Engine.record("SendMessageF", msgID, x, y);
        return 0;
    }

    @Implementation
    protected static void CGetLoginData(String token, String userId) {
        Engine.record("CGetLoginData", token, userId);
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
    protected static void CGetFBInviteData(String jdata) {
        Engine.record("CGetFBInviteData", jdata);
    }

    @Implementation
    protected static void OnLogOut() {
        Engine.record("OnLogOut");
    }

    @Implementation
    protected static void OnCameraData(byte[] src, int width, int height) {
        Engine.record("OnCameraData", src, width, height);
    }

    @Implementation
    protected static int GetRequest() {
        Engine.record("GetRequest");
        return Engine.nextRequest();
    }

    @Implementation
    protected static void OnUpdateGravityData(float x, float y, float z) {
        Engine.record("OnUpdateGravityData", x, y, z);
    }

    @Implementation
    protected static void OnUpdateGryoscopeData(float x, float y, float z, double timestamp) {
        Engine.record("OnUpdateGryoscopeData", x, y, z, timestamp);
    }

    @Implementation
    protected static void OnUpdateAccelerometerData(float x, float y, float z) {
        Engine.record("OnUpdateAccelerometerData", x, y, z);
    }

    @Implementation
    protected static void OnUpdateRecordData(byte[] src, int length) {
        Engine.record("OnUpdateRecordData", src, length);
    }

    @Implementation
    protected static void OnUpdateRecordAmplitude(int amplitude) {
        Engine.record("OnUpdateRecordAmplitude", amplitude);
    }

    @Implementation
    protected static void OnUpdateRecordRecognizeResult(String sRecogString) {
        Engine.record("OnUpdateRecordRecognizeResult", sRecogString);
    }

    @Implementation
    protected static void OnRecognizeError(int iErrorCode) {
        Engine.record("OnRecognizeError", iErrorCode);
    }

    @Implementation
    protected static void OnUpdateLocateData(double dLatitude, double dLongitude) {
        Engine.record("OnUpdateLocateData", dLatitude, dLongitude);
    }

    @Implementation
    protected static void OnUpdateCameraTrack() {
        Engine.record("OnUpdateCameraTrack");
    }

    @Implementation
    protected static void ResetCameraTrack() {
        Engine.record("ResetCameraTrack");
    }

    @Implementation
    protected static void SetCameraTrackDir(int nDir) {
        Engine.record("SetCameraTrackDir", nDir);
    }

    @Implementation
    protected static void SetZdLoginData(String strUserID, String strTime, String ChecKCode, String Account, String Version, String Version_patch_zip) {
        Engine.record("SetZdLoginData", strUserID, strTime, ChecKCode, Account, Version, Version_patch_zip);
    }

    @Implementation
    protected static void SetPlayMovieResult(int iResult) {
        Engine.record("SetPlayMovieResult", iResult);
    }

    @Implementation
    protected static void SetNoGryoSensor(boolean Gryo) {
        Engine.record("SetNoGryoSensor", Gryo);
    }
}
