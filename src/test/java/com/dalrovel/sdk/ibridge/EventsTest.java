/*
 * Tests the SDK bridge's analytics, debug-log, push-token, notification, loading-dialog and
 * install-referrer paths under Robolectric, each test first starting the game through GameHarness.
 * Log checks use PurchaseTest's logs and waitForLog, which poll what AccountServer has stored by
 * event id, so logs sent in the background are awaited rather than read at once. Analytics checks
 * read the event lists kept by the AppsFlyer, Facebook and Firebase classes, which are static or
 * live on a singleton, so the analytics test clears them before it runs. Notifications are read
 * from the NotificationManager's Robolectric shadow.
 */
package com.dalrovel.sdk.ibridge;

import static com.dalrovel.sdk.ibridge.PurchaseTest.logs;
import static com.dalrovel.sdk.ibridge.PurchaseTest.waitForLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.dalrovel.mobileClient.GameHarness;
import com.dalrovel.sdk.XlAccountAPI;
import com.dalrovel.sdk.XlHttpLog;
import com.dalrovel.stubs.AccountServer;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Test
    public void gameEventLogsReachTheLogServerWithTheirValues() throws Exception {
        GameHarness.start();
        JXLSDKMgr.EventLog_TapToStart();
        JXLSDKMgr.EventLog_ShowAnnounce();
        JXLSDKMgr.EventLog_ShowServerList();
        JXLSDKMgr.EventLog_SelectServer();
        JXLSDKMgr.EventLog_ClickEnterWorld("s12");
        JXLSDKMgr.EventLog_GetCharacterList();
        JXLSDKMgr.EventLog_ClickCreateCharacter();
        JXLSDKMgr.EventLog_CreateCharacterSucceed("elf", "3");
        JXLSDKMgr.EventLog_EnterMainScene();
        JXLSDKMgr.EventLog_patch_start("full");
        JXLSDKMgr.EventLog_patch_error("full", "data.pak", "crc");
        JXLSDKMgr.EventLog_patch_end("full", "12", "3400");
        JXLSDKMgr.printGameEventLog(7001, "{\"quest\":\"q9\"}");
        JXLSDKMgr.printGameEventLog(7002, "not json");
        JXLSDKMgr.printGameEventLog("boss_kill", "{\"boss\":\"b1\"}");

        // Seven of the calls above are checked only for arriving under these event ids, one log
        // each.
        for (String id : new String[] {"3", "15", "16", "17", "19", "20", "24"}) waitForLog(id, 1);
        assertEquals("s12", waitForLog("18", 1).getString("serverid"));
        JSONObject made = waitForLog("21", 1);
        assertEquals("elf", made.getString("racetype"));
        assertEquals("3", made.getString("headPortrait"));
        assertEquals("full", waitForLog("101", 1).getString("flow"));
        assertEquals("data.pak", waitForLog("102", 1).getString("filename"));
        JSONObject end = waitForLog("109", 1);
        assertEquals("3400", end.getString("size"));
        // Start and end run back to back, so the elapsed figure the bridge puts in "during" must
        // come out nonnegative and under 60.
        assertTrue(end.getLong("during") >= 0 && end.getLong("during") < 60);
        // An int event id plus a JSON string is logged with the id as text ("7001") and the JSON's
        // own fields as the data.
        assertEquals("q9", waitForLog("7001", 1).getString("quest"));
        assertEquals("b1", waitForLog("boss_kill", 1).getString("boss"));
        // Every log carries the app's id and version; the first stored one is enough to check
        // them.
        JSONObject any = AccountServer.logs().get(0);
        assertEquals("1001", any.getString("appid"));
        assertEquals("1.0.0", any.getString("appver"));
        // Data that isn't JSON must produce no log at all under its id.
        assertTrue(logs("7002").isEmpty());

        // After Shutdown a further event must not be sent; the sleep gives a send time to happen,
        // so the count of "3" staying at 1 proves it was stopped.
        XlHttpLog.Shutdown();
        JXLSDKMgr.EventLog_TapToStart();
        Thread.sleep(300);
        assertEquals(1, logs("3").size());
    }

    @Test
    public void debugLogSendsTheTextWithMemoryFigures() throws Exception {
        GameHarness game = GameHarness.start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Figures are set in bytes and expected back in whole MiB: 2048 * 1024 * 1024 bytes must
        // be reported as "2048".
        memory.totalMem = 2048L * 1024 * 1024;
        memory.availMem = 512L * 1024 * 1024;
        memory.threshold = 128L * 1024 * 1024;
        memory.lowMemory = true;
        // The shadow makes the activity's ActivityManager return these figures to the bridge.
        shadowOf((ActivityManager) game.activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        JXLSDKMgr.xlDebugLog(game.activity, "texture cache full");
        JSONObject log = waitForLog("-1", 1);
        assertEquals("texture cache full", log.getString("log"));
        assertEquals("2048", log.getString("totalMem"));
        assertEquals("512", log.getString("remainMem"));
        assertEquals("128", log.getString("threshold"));
        assertEquals("true", log.getString("islowMem"));
        // usedMem is not taken from the MemoryInfo set above, so only its form, a string of
        // digits, is checked.
        assertTrue(log.getString("usedMem").matches("\\d+"));
    }

    /**
     * Each recorded event is {name, values}; this only asks whether any event had the given name.
     */
    static boolean appsFlyer(String name) {
        for (Object[] e : AppsFlyerLib.getInstance().events) if (e[0].equals(name)) return true;
        return false;
    }

    static boolean facebook(String name) {
        for (Object[] e : AppEventsLogger.events) if (e[0].equals(name)) return true;
        return false;
    }

    /**
     * Returns the values of the first Firebase event with this name; a null value becomes an empty
     * Bundle so "logged without values" is still told apart from "not logged", which gives null.
     */
    static Bundle firebase(String name) {
        for (Object[] e : FirebaseAnalytics.events) if (e[0].equals(name)) return e[1] == null ? new Bundle() : (Bundle) e[1];
        return null;
    }

    @Test
    public void analyticsGetLevelsTutorialsCharactersSpendingAndAccounts() throws Exception {
        GameHarness.start();
        // These lists outlive a single test, so events from earlier tests or from startup would
        // otherwise match.
        AppsFlyerLib.getInstance().events.clear();
        AppEventsLogger.events.clear();
        FirebaseAnalytics.events.clear();

        JXLSDKMgr.EventLog_levelup(12);
        JXLSDKMgr.EventLog_xlTutorial_begin("t1");
        JXLSDKMgr.EventLog_xlTutorial_complete("t1");
        JXLSDKMgr.EventLog_GetCharacterList();
        JXLSDKMgr.EventLog_CreateCharacterSucceed("elf", "3");
        JXLSDKMgr.EventLog_SpentCredits(50, "buy");
        // The item name is the part after the colon ("sword"); since firebase() takes the first
        // match and exactly one af_spent_credits is expected, the colonless "buy" call must record
        // no spend event in AppsFlyer or Firebase.
        JXLSDKMgr.EventLog_SpentCredits(50, "buy:sword");
        // A registration with the id-creation status is reported as the "fast" registration type
        // to Firebase and to the log server.
        JXLSDKMgr.OnFirstRegisterResult(XlAccountAPI.CREATE_STATUS_ID);

        assertTrue(appsFlyer("af_level_achieved") && facebook("fb_mobile_level_achieved"));
        // The int level 12 arrives in the Firebase bundle as the string "12".
        assertEquals("12", firebase(FirebaseAnalytics.Event.LEVEL_UP).getString("level"));
        assertTrue(appsFlyer("af_tutorial_begin") && facebook("tutorial_begin") && firebase("tutorial_begin") != null);
        assertTrue(appsFlyer("af_tutorial_completion") && facebook("fb_mobile_tutorial_completion") && firebase("tutorial_complete") != null);
        assertTrue(appsFlyer("af_character_make_try") && facebook("character_make_try") && firebase("character_make_try") != null);
        assertEquals("elf", firebase("character_make_ok").getString("RaceID"));
        assertTrue(appsFlyer("af_character_make_ok") && facebook("character_make_ok"));
        Bundle spent = firebase(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY);
        assertEquals("sword", spent.getString(FirebaseAnalytics.Param.ITEM_NAME));
        assertEquals(50L, spent.getLong(FirebaseAnalytics.Param.VALUE));
        long spends = AppsFlyerLib.getInstance().events.stream().filter(e -> e[0].equals("af_spent_credits")).count();
        assertEquals(1, spends);
        assertTrue(facebook("fb_mobile_spent_credits"));
        assertEquals("fast", firebase("account_make_ok").getString("RegType"));
        assertTrue(appsFlyer("af_complete_registration") && facebook("fb_mobile_complete_registration"));
        assertEquals("fast", waitForLog(String.valueOf(XlHttpLog.EVENT_ACCOUNT_MAKE_OK), 1).getString("regtype"));
    }

    @Test
    public void pushTokenIsSavedSentAfterEnableAndClearedOnDisable() throws Exception {
        GameHarness game = GameHarness.start();
        // The saved user id gives the bridge an account to attach the push token to.
        AccountServer.Account player = AccountServer.addAccount("knight42", "s3cret!");
        XlAccountAPI.SaveUserID(player.id);

        JXLSDKMgr.OnEnablePush();
        game.idle();
        // FCM answers the request for a token by calling the app's token service
        Robolectric.buildService(FirebaseTokenReceiver.class).create().get().onTokenRefresh();
        // The token Firebase hands out is the one the account must end up holding.
        String token = FirebaseInstanceId.getInstance().getToken();
        GameHarness.waitFor(() -> player.pushToken.equals(token));
        assertTrue(JXLSDKMgr.IsPushEnable());

        // the engine calls it from its GL thread
        Thread glThread = new Thread(JXLSDKMgr::OnDisablePush);
        glThread.start();
        glThread.join();
        assertFalse(JXLSDKMgr.IsPushEnable());
        // Exactly two push_token requests are expected: the one sent after enabling and the one
        // sent on disabling.
        GameHarness.waitFor(() -> AccountServer.requests().stream().filter(q -> "mobile.push_token".equals(q.get("method"))).count() == 2);
        // Disabling sends an empty token, which clears the account's stored one.
        assertEquals("", player.pushToken);

        // a refresh with no re-enable is only saved
        Robolectric.buildService(FirebaseTokenReceiver.class).create().get().onTokenRefresh();
        // The refresh alone makes IsPushEnable true again, yet the server's token must stay empty
        // below.
        assertTrue(JXLSDKMgr.IsPushEnable());
        // The sleep and idle give any send a chance to happen before checking that none did.
        Thread.sleep(200);
        game.idle();
        assertEquals("", player.pushToken);
    }

    @Test
    public void pushMessageWithANotificationIsShownADataOnlyOneIsNot() throws Exception {
        GameHarness.start();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        FirebaseMessagReceiver receiver = Robolectric.buildService(FirebaseMessagReceiver.class).create().get();
        // A message with null title and body is a data-only one and must show nothing.
        receiver.onMessageReceived(new RemoteMessage("sender1", null, null));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        receiver.onMessageReceived(new RemoteMessage("sender1", "Event", "Double drops tonight"));
        // One notification in total means the earlier data-only message added none.
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Event", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Double drops tonight", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void loadingProgressShowsChangesAndClosesOneDialog() throws Exception {
        GameHarness game = GameHarness.start();
        JXLSDKMgr.ShowLoadingProgress("Loading");
        // The bridge's static dialog field is read directly to compare instances.
        android.app.ProgressDialog first = JXLSDKMgr.m_ProgressDialog;
        JXLSDKMgr.ShowLoadingProgress("Again");
        // Showing again while the dialog is open reuses it and keeps its old text, as the next
        // check on "Loading" proves.
        assertTrue(first == JXLSDKMgr.m_ProgressDialog && first.isShowing());
        assertEquals("Loading", shadowOf(first).getMessage().toString());
        JXLSDKMgr.SetLoadingProgressMsg("Almost");
        assertEquals("Almost", shadowOf(first).getMessage().toString());
        JXLSDKMgr.HideLoadingProgress();
        assertFalse(first.isShowing());
        // Hiding both dismisses the dialog and clears the field, so the next Show builds a new
        // one.
        assertNull(JXLSDKMgr.m_ProgressDialog);
    }

    @Test
    public void installReferrerReachesAppsFlyer() throws Exception {
        GameHarness game = GameHarness.start();
        // The referrer list lives on the AppsFlyer singleton across tests, so growth is measured
        // from this count.
        int before = AppsFlyerLib.getInstance().referrers.size();
        // An explicit package limits the broadcast to this app's receivers.
        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("referrer", "utm_source=ad1");
        RuntimeEnvironment.getApplication().sendBroadcast(referrer);
        game.idle();
        List<Intent> got = AppsFlyerLib.getInstance().referrers;
        assertEquals(before + 1, got.size());
        assertEquals("utm_source=ad1", got.get(got.size() - 1).getStringExtra("referrer"));
    }
}
