/*
 * Exercises the account screens end to end by tapping views found by resource name and waiting for
 * Engine to record CGetLoginData. It then checks what AccountServer holds, what XlAccountAPI saved
 * and which registration events AppsFlyerLib collected. Most tests begin with GameHarness.start(),
 * then reach a screen by calling a JXLSDKMgr entry point and following the activity it starts, or
 * by building an activity directly with Robolectric. Login state carries from step to step through
 * XlAccountAPI, so the order of calls inside each test matters. PagesTest reuses click and view
 * through static imports.
 */
package com.dalrovel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.dalrovel.mobileClient.GameHarness;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.dalrovel.stubs.AccountServer;
import com.dalrovel.stubs.Engine;
import com.facebook.share.widget.GameRequestDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Resolves the id name to a resource id at run time with getIdentifier, so tests name layout
     * views as strings.
     */
    static View view(Activity a, String id) {
        return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
    }

    static void click(Activity a, String id) {
        view(a, id).performClick();
        // The condition is already true, so this call only gives work queued by the click a turn
        // before the caller asserts.
        GameHarness.waitFor(() -> true);
    }

    static void type(Activity a, String id, String text) {
        ((EditText) view(a, id)).setText(text);
    }

    static Engine.Call waitForEngine(String name, int count) {
        // Waits until at least count calls with that name exist and returns the count-th one
        // (1-based); for example, count 3 returns the third CGetLoginData.
        GameHarness.waitFor(() -> Engine.calls(name).size() >= count);
        return Engine.calls(name).get(count - 1);
    }

    static String latestAlertMessage() {
        // ProgressDialog is a kind of AlertDialog, so a progress dialog shown while a request runs
        // is excluded; otherwise its message would be read instead of the result alert.
        GameHarness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static String string(Activity a, String name) {
        return a.getString(a.getResources().getIdentifier(name, "string", a.getPackageName()));
    }

    static ActivityController<XlStartupActivity> openStartup(GameHarness game) {
        // With no saved account, OnLogin starts XlStartupActivity from the game activity, and
        // follow gives a controller for that started screen.
        JXLSDKMgr.OnLogin();
        return GameHarness.follow(game.activity, XlStartupActivity.class);
    }

    static boolean madeAccount(String regType) {
        // Scans every collected event for a completed registration whose value map has the given
        // RegType, such as fast or create.
        for (Object[] e : AppsFlyerLib.getInstance().events) {
            if (e[0].equals("af_complete_registration") && regType.equals(((Map<?, ?>) e[1]).get("RegType"))) return true;
        }
        return false;
    }

    @Test
    public void startupNeedsTheAgreementThenFastLoginReachesTheEngine() throws Exception {
        GameHarness game = GameHarness.start();
        XlStartupActivity startup = openStartup(game).get();

        // While the agreement is unticked, each of the six sign-in buttons must show only the
        // agreement tip. Resetting ShadowDialog first ensures the dialog read is the one this
        // click opened.
        for (String button : new String[] {"x_fast_login", "x_reg", "x_login", "fblogin", "sign_in_button", "twitterlogin"}) {
            ShadowDialog.reset();
            click(startup, button);
            Dialog tip = ShadowDialog.getLatestDialog();
            assertNotNull(button, tip);
            TextView msg = (TextView) tip.findViewById(startup.getResources().getIdentifier("x_dialog_msg", "id", startup.getPackageName()));
            assertEquals(string(startup, "x_startup_agreement_tip"), msg.getText().toString());
            tip.dismiss();
        }
        // No button reached the server while the agreement was unticked.
        assertTrue(AccountServer.requests().isEmpty());

        // Ticking the agreement unlocks the buttons. Fast login then creates a server account
        // whose id and token reach the engine as the first two arguments of CGetLoginData.
        click(startup, "x_startup_checkedTextView");
        click(startup, "x_fast_login");
        Engine.Call login = waitForEngine("CGetLoginData", 1);
        String id = (String) login.arg(0);
        AccountServer.Account account = AccountServer.account(id);
        assertNotNull(account);
        assertEquals(account.token, login.arg(1));
        assertEquals(XlAccountAPI.LOGIN_STATUS_FASTLOGIN, XlAccountAPI.GetLoginStatus());
        assertTrue(startup.isFinishing());
        assertTrue(madeAccount("fast"));
    }

    @Test
    public void registerCreatesAnAccountAndLogsItIn() throws Exception {
        GameHarness game = GameHarness.start();
        XlStartupActivity startup = openStartup(game).get();
        click(startup, "x_startup_checkedTextView");
        click(startup, "x_reg");
        XlCreateActivity create = GameHarness.follow(startup, XlCreateActivity.class).get();

        // A name with a space and an exclamation mark leaves the field empty as typed, while
        // knight42 is kept; the password keeps its punctuation, as the server copy shows.
        type(create, "x_username", "knight 42!");
        assertEquals("", ((EditText) view(create, "x_username")).getText().toString());
        type(create, "x_username", "knight42");
        type(create, "x_password", "s3cret!");
        click(create, "x_SubmitBtn");
        Engine.Call login = waitForEngine("CGetLoginData", 1);
        AccountServer.Account account = AccountServer.account("knight42");
        assertEquals(account.id, login.arg(0));
        assertEquals("s3cret!", account.password);
        assertEquals("knight42", XlAccountAPI.GetUserName());
        assertEquals(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN, XlAccountAPI.GetLoginStatus());
        assertTrue(madeAccount("create"));
        assertTrue(create.isFinishing());

        // the same name again is refused with the server's code
        XlCreateActivity again = Robolectric.buildActivity(XlCreateActivity.class).setup().get();
        type(again, "x_username", "knight42");
        type(again, "x_password", "other12");
        // Registering the taken name must show resource x_rescode_err_11001, and the screen must
        // stay open for another try.
        click(again, "x_SubmitBtn");
        assertEquals(string(again, "x_rescode_err_11001"), latestAlertMessage());
        assertFalse(again.isFinishing());
    }

    @Test
    public void loginChecksThePasswordAndShowsTheServersMessages() throws Exception {
        GameHarness game = GameHarness.start();
        // Two accounts exist before the screen opens: one normal, and one with a block status and
        // a message the login screen must show word for word.
        AccountServer.Account knight = AccountServer.addAccount("knight42", "s3cret!");
        AccountServer.Account banned = AccountServer.addAccount("banned1", "pass1234");
        banned.blockStatus = "-10901";
        banned.blockMessage = "Suspended until Friday";
        XlStartupActivity startup = openStartup(game).get();
        click(startup, "x_startup_checkedTextView");
        click(startup, "x_login");
        XlLoginActivity login = GameHarness.follow(startup, XlLoginActivity.class).get();

        type(login, "x_username", "knight42");
        // A wrong password must yield x_rescode_err_11032. The alert is dismissed and
        // ShadowAlertDialog reset so the next latestAlertMessage waits for a new dialog rather
        // than rereading this one.
        type(login, "x_password", "wrong!!");
        click(login, "x_LoginBtn");
        assertEquals(string(login, "x_rescode_err_11032"), latestAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();

        type(login, "x_username", "banned1");
        type(login, "x_password", "pass1234");
        click(login, "x_LoginBtn");
        // For a blocked account the server's own blockMessage is shown instead of a resource
        // string, and neither failure sends CGetLoginData.
        assertEquals("Suspended until Friday", latestAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ShadowAlertDialog.reset();
        assertTrue(Engine.calls("CGetLoginData").isEmpty());

        type(login, "x_username", "knight42");
        type(login, "x_password", "s3cret!");
        click(login, "x_LoginBtn");
        // Only the right password reaches the engine with the account id and closes the screen.
        assertEquals(knight.id, waitForEngine("CGetLoginData", 1).arg(0));
        assertTrue(login.isFinishing());
    }

    @Test
    public void webDataTaskFetchesAPlainHttpAddressToo() throws Exception {
        GameHarness game = GameHarness.start();
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // to build the plain http URL. The handler answers every path with the same small JSON
        // body.
        HttpServer plain = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        plain.createContext("/", ex -> {
            byte[] body = "{\"status\":\"1\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        plain.start();
        try {
            // A one-element array lets the listener lambda store the result, since a lambda can
            // capture only effectively final locals; waitFor holds until it is set.
            String[] result = new String[1];
            XlWebDataAsynTask task = new XlWebDataAsynTask(game.activity, false);
            task.setOnLoginTaskListener(r -> result[0] = r);
            task.execute("http://localhost:" + plain.getAddress().getPort() + "/xl_api.php");
            GameHarness.waitFor(() -> result[0] != null);
            assertEquals("{\"status\":\"1\"}", result[0]);
        } finally {
            plain.stop(0);
        }
    }

    /**
     * Writes an account into XlAccountAPI as if it had logged in before, so later OnLogin or
     * OnAutoLogin calls find it saved.
     */
    static void saveAccount(AccountServer.Account a) {
        XlAccountAPI.SaveUserID(a.id);
        XlAccountAPI.SaveUserName(a.name);
        XlAccountAPI.SaveUserPassword(a.password);
        XlAccountAPI.SetLoginStatus(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN);
    }

    static String shownText(Activity a, String id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    @Test
    public void savedGuestIsGreetedLinkedAndThenStartsAsTheAccount() throws Exception {
        GameHarness game = GameHarness.start();
        XlStartupActivity startup = openStartup(game).get();
        click(startup, "x_startup_checkedTextView");
        click(startup, "x_fast_login");
        waitForEngine("CGetLoginData", 1);
        // The guest id saved by fast login is kept: linking must rename this same server account
        // rather than make a new one.
        String guestId = XlAccountAPI.GetUserID();

        // With a guest saved, OnLogin opens XlLoginedActivity instead of the startup screen,
        // greeting the guest by id and showing the link button.
        JXLSDKMgr.OnLogin();
        XlLoginedActivity guest = GameHarness.follow(game.activity, XlLoginedActivity.class).get();
        assertEquals(guest.getString(guest.getResources().getIdentifier("x_guest_msg", "string", guest.getPackageName()), guestId),
                shownText(guest, "x_logined_id"));
        assertEquals(View.VISIBLE, view(guest, "x_LinkBtn").getVisibility());
        click(guest, "x_LinkBtn");
        XlLinkActivity link = GameHarness.follow(guest, XlLinkActivity.class).get();
        type(link, "x_username", "paladin7");
        type(link, "x_password", "holy123");
        click(link, "x_SubmitBtn");
        // Submitting the link form gives a second CGetLoginData, after which the server lists the
        // guest account under paladin7 and the status is account login.
        waitForEngine("CGetLoginData", 2);
        assertEquals("paladin7", AccountServer.account(guestId).name);
        assertEquals(XlAccountAPI.LOGIN_STATUS_ACCOUNTLOGIN, XlAccountAPI.GetLoginStatus());
        assertTrue(link.isFinishing());

        JXLSDKMgr.OnLogin();
        XlLoginedActivity logined = GameHarness.follow(game.activity, XlLoginedActivity.class).get();
        assertEquals(logined.getString(logined.getResources().getIdentifier("x_logined_msg", "string", logined.getPackageName()), "paladin7"),
                shownText(logined, "x_logined_id"));
        // Once linked, the greeting uses the name and the link button is gone. Starting the game
        // sends a third CGetLoginData still carrying the guest id and its server token.
        assertEquals(View.GONE, view(logined, "x_LinkBtn").getVisibility());
        click(logined, "x_start_game");
        Engine.Call login = waitForEngine("CGetLoginData", 3);
        assertEquals(guestId, login.arg(0));
        assertEquals(AccountServer.account(guestId).token, login.arg(1));
    }

    @Test
    public void logoutAsksThenClearsTheAccountAndReturnsToStartup() throws Exception {
        GameHarness game = GameHarness.start();
        saveAccount(AccountServer.addAccount("knight42", "s3cret!"));
        JXLSDKMgr.OnLogin();
        XlLoginedActivity logined = GameHarness.follow(game.activity, XlLoginedActivity.class).get();
        click(logined, "x_logout");
        // Logout asks first. Pressing the positive button must empty the saved name and id, set
        // the unlogged status, close the screen and start XlStartupActivity.
        assertEquals(string(logined, "x_logout_confirm"), latestAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameHarness.waitFor(() -> true);
        assertEquals("", XlAccountAPI.GetUserName());
        assertEquals("", XlAccountAPI.GetUserID());
        assertEquals(XlAccountAPI.LOGIN_STATUS_UNLOGIN, XlAccountAPI.GetLoginStatus());
        assertTrue(logined.isFinishing());
        GameHarness.follow(logined, XlStartupActivity.class);
    }

    @Test
    public void autoLoginUsesTheSavedAccountWithoutAScreenElseOpensTheLoginScreens() throws Exception {
        GameHarness game = GameHarness.start();
        // With nothing saved, auto login falls back to the startup screen.
        JXLSDKMgr.OnAutoLogin();
        GameHarness.follow(game.activity, XlStartupActivity.class);

        // The password holds a space, an ampersand and a plus sign, which must arrive intact for
        // the login to match. A valid saved account then logs in with no screen started, so
        // nextScreen is null.
        AccountServer.Account knight = AccountServer.addAccount("knight42", "fish & chips+1");
        saveAccount(knight);
        JXLSDKMgr.OnAutoLogin();
        assertEquals(knight.id, waitForEngine("CGetLoginData", 1).arg(0));
        assertNull(GameHarness.nextScreen(game.activity));

        // Changing the password on the server makes the saved one stale, so the next auto login
        // must show x_rescode_err_11032.
        knight.password = "changed1";
        JXLSDKMgr.OnAutoLogin();
        assertEquals(string(game.activity, "x_rescode_err_11032"), latestAlertMessage());

        // OnLogout clears the saved id and status without opening a screen.
        JXLSDKMgr.OnLogout();
        assertEquals("", XlAccountAPI.GetUserID());
        assertEquals(XlAccountAPI.LOGIN_STATUS_UNLOGIN, XlAccountAPI.GetLoginStatus());
    }

    static int registrations(String regType) {
        int n = 0;
        for (Object[] e : AppsFlyerLib.getInstance().events) {
            if (e[0].equals("af_complete_registration") && regType.equals(((Map<?, ?>) e[1]).get("RegType"))) n++;
        }
        return n;
    }

    @Test
    public void socialButtonsSignInAndReportTheFirstRegistration() throws Exception {
        GameHarness game = GameHarness.start();
        // Counts are taken first because the events list on the shared AppsFlyerLib instance may
        // already hold entries. Each network must add exactly one, although fblogin is pressed
        // twice.
        int facebook = registrations("facebook"), google = registrations("google"), twitter = registrations("twitter");
        String[][] buttons = {{"fblogin", "facebook"}, {"sign_in_button", "google"}, {"twitterlogin", "twitter"}, {"fblogin", "facebook"}};
        for (int i = 0; i < buttons.length; i++) {
            // A fresh startup screen is built per button, and the i-th sign-in is awaited as
            // CGetLoginData number i+1. The server account's social field must start with the
            // network name and a colon, for example facebook:.
            XlStartupActivity startup = Robolectric.buildActivity(XlStartupActivity.class).setup().get();
            click(startup, "x_startup_checkedTextView");
            click(startup, buttons[i][0]);
            Engine.Call login = waitForEngine("CGetLoginData", i + 1);
            AccountServer.Account account = AccountServer.account((String) login.arg(0));
            assertTrue(account.social.startsWith(buttons[i][1] + ":"));
            assertTrue(startup.isFinishing());
        }
        // The second Facebook sign-in must not count as another registration, so Facebook rises by
        // one, not two.
        assertEquals(facebook + 1, registrations("facebook"));
        assertEquals(google + 1, registrations("google"));
        assertEquals(twitter + 1, registrations("twitter"));
    }

    @Test
    public void engineFacebookCalls() throws Exception {
        GameHarness game = GameHarness.start();
        // Starting logged out, SendFBInvite must first log in (CGetFBLogined) and send no invite.
        JXLSDKMgr.FBLogout();
        assertFalse(JXLSDKMgr.IsFBLogined());
        JXLSDKMgr.SendFBInvite("Join:Come play");
        waitForEngine("CGetFBLogined", 1);
        assertTrue(JXLSDKMgr.IsFBLogined());
        assertTrue(Engine.calls("CGetFBInviteData").isEmpty());

        // With friends 1001 and 1002 picked, the invite completes. The text is split at its first
        // colon only, giving title Guild call and message Meet at 9:30, and the engine gets the
        // ids joined by a comma.
        GameRequestDialog.selectFriends("1001", "1002");
        JXLSDKMgr.SendFBInvite("Guild call:Meet at 9:30");
        assertEquals("1001,1002", waitForEngine("CGetFBInviteData", 1).arg(0));
        assertEquals("Guild call", GameRequestDialog.lastTitle);
        assertEquals("Meet at 9:30", GameRequestDialog.lastMessage);

        JXLSDKMgr.FBLogout();
        // Two CGetFBLogout calls in all, counting the logout at the start of the test.
        assertEquals(2, Engine.calls("CGetFBLogout").size());
        assertFalse(JXLSDKMgr.IsFBLogined());
        JXLSDKMgr.FBLogin();
        waitForEngine("CGetFBLogined", 2);
    }

    @Test
    public void loginScreensPauseAndResumeReachTheEngineExceptTheFirstPauseAfterALogin() throws Exception {
        GameHarness game = GameHarness.start();
        // Opening the startup screen resumes it once, which reaches the engine as CNotifyResume; a
        // plain pause and resume are forwarded too.
        ActivityController<XlStartupActivity> startup = openStartup(game);
        assertEquals(1, Engine.calls("CNotifyResume").size());
        startup.pause();
        assertEquals(1, Engine.calls("CNotifyPause").size());
        startup.resume();
        assertEquals(2, Engine.calls("CNotifyResume").size());

        click(startup.get(), "x_startup_checkedTextView");
        click(startup.get(), "x_fast_login");
        waitForEngine("CGetLoginData", 1);
        // Right after a login the first pause is not forwarded, so the count stays 1; the next
        // pause after a resume is forwarded, making 2.
        startup.pause();
        assertEquals(1, Engine.calls("CNotifyPause").size());
        startup.resume();
        startup.pause();
        assertEquals(2, Engine.calls("CNotifyPause").size());
    }

    @Test
    public void gameStartSubmittalAndCharacterReachTheUrlsBuiltAfterwards() throws Exception {
        GameHarness game = GameHarness.start();
        // The character and world from game start and the submittal set after it must show up in
        // redirect URLs built later: submittal=2, cid=c77 and sid=w3.
        JXLSDKMgr.OnCallGameStart("100001", "c77", "w3", "World 3");
        JXLSDKMgr.SetSubmittal(2);
        String url = XlAccountAPI.getMobileRedirUrl(XlAccountAPI.METHOD_REDIR_TARGET_NEWS);
        assertTrue(url, url.startsWith("https://localhost:18443/api/xl_api.php?appid=1001&method=mobile.redir"));
        assertTrue(url, url.contains("&submittal=2&"));
        assertTrue(url, url.contains("&cid=c77"));
        assertTrue(url, url.contains("&sid=w3"));
        assertEquals("World 3", XlAccountAPI.GetWorldName());
    }
}
