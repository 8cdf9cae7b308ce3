/*
 * Covers the web and overlay pages opened for the engine: plain web views, the deposit page, the
 * first-view notice sequence, the floating ball and its menu, and the agree and age overlays. Each
 * test triggers a JXLSDKMgr call, then follows the started activity or idles the game activity for
 * views added to it. It then checks the URL the WebView last loaded or the calls Engine recorded.
 * Notices come from AccountServer.setNotices, and first-view results are handed back to the game
 * activity by hand so its result handling runs.
 */
package com.dalrovel.sdk;

import static com.dalrovel.sdk.AccountTest.click;
import static com.dalrovel.sdk.AccountTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalrovel.mobileClient.GameHarness;
import com.dalrovel.sdk.ibridge.JXLSDKMgr;
import com.dalrovel.stubs.AccountServer;
import com.dalrovel.stubs.Engine;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /**
     * Reads the last URL the WebView with that id was told to load, as Robolectric's shadow
     * records it.
     */
    static String loaded(Activity a, String webViewId) {
        return shadowOf((WebView) view(a, webViewId)).getLastLoadedUrl();
    }

    @Test
    public void webViewOpensTheUrlAndItsBackControlCloses() throws Exception {
        GameHarness game = GameHarness.start();
        JXLSDKMgr.OpenWebView("https://localhost:18443/help.html");
        XlWebViewActivity web = GameHarness.follow(game.activity, XlWebViewActivity.class).get();
        assertEquals("https://localhost:18443/help.html", loaded(web, "x_webview"));
        click(web, "x_back");
        assertTrue(web.isFinishing());

        JXLSDKMgr.OnShowPayRuleView();
        XlWebViewActivity rules = GameHarness.follow(game.activity, XlWebViewActivity.class).get();
        // The pay rule page reuses the same web view activity, with its page chosen by the target
        // query parameter.
        assertEquals("payrule", Uri.parse(loaded(rules, "x_webview")).getQueryParameter("target"));
    }

    @Test
    public void depositOpensTheXpayPageAndItsEventsReachTheListener() throws Exception {
        GameHarness game = GameHarness.start();
        // The two numbers must reach the page URL as cid 77 and sid 3.
        JXLSDKMgr.OpenDeposit(77, 3);
        XlDepositActivity deposit = GameHarness.follow(game.activity, XlDepositActivity.class).get();
        Uri page = Uri.parse(loaded(deposit, "x_webview"));
        assertEquals("xpay", page.getQueryParameter("target"));
        assertEquals("77", page.getQueryParameter("cid"));
        assertEquals("3", page.getQueryParameter("sid"));

        // The page's JavaScript bridge is registered under the name xlpay. Calling gaEvent on it
        // as a script would must log the parts joined by underscores after an xplus_ prefix.
        XlDepositActivity.PayPage js = (XlDepositActivity.PayPage) shadowOf((WebView) view(deposit, "x_webview")).getJavascriptInterface("xlpay");
        js.gaEvent("shop", "open", "gem100");
        assertTrue(ShadowLog.getLogsForTag("JXLSDKMgr").stream().anyMatch(l -> l.msg.equals("xpay_ga_event: xplus_shop_open_gem100")));
    }

    static JSONObject notice(int idx, int navStyle, int reopen) throws Exception {
        // Builds one notice entry with every value as a string, and idx makes its URL distinct. In
        // the tests, nav_style 1 shows xl_fv_relative_layout and 0 shows xl_fv_relative_layout2,
        // while the last notice's reopen value comes back through CFirstViewFinish.
        return new JSONObject().put("idx", "" + idx).put("url", "https://localhost:18443/notice" + idx + "?v=1")
                .put("close", "1").put("skip", "1").put("nav_pos", "0").put("nav_style", "" + navStyle).put("reopen", "" + reopen);
    }

    static ActivityController<XlFirstViewActivity> firstViewOpened(GameHarness game) {
        // FirstView may fetch notices before starting the screen, so this waits for a started
        // intent before following it.
        GameHarness.waitFor(() -> shadowOf(game.activity).peekNextStartedActivity() != null);
        return GameHarness.follow(game.activity, XlFirstViewActivity.class);
    }

    static void finishInto(GameHarness game, ActivityController<XlFirstViewActivity> fv) {
        assertTrue(fv.get().isFinishing());
        // Passes the finished screen's result code and intent back to the game activity;
        // CFirstViewFinish is checked only after this.
        shadowOf(game.activity).receiveResult(fv.getIntent(), shadowOf(fv.get()).getResultCode(), shadowOf(fv.get()).getResultIntent());
    }

    static String pageUrl(Activity a) {
        return loaded(a, "xl_fv_webview");
    }

    @Test
    public void firstViewShowsTheNoticesOneByOneAndTellsTheEngineWhenTheLastCloses() throws Exception {
        GameHarness game = GameHarness.start();
        AccountServer.setNotices("default", new JSONArray().put(notice(1, 1, 0)).put(notice(2, 0, 5)));
        JXLSDKMgr.FirstView();
        ActivityController<XlFirstViewActivity> fv = firstViewOpened(game);
        // The notice URL keeps its own query and gets platform and channel parameters added after
        // it.
        assertTrue(pageUrl(fv.get()).startsWith("https://localhost:18443/notice1?v=1&platform=Android&channel=android"));
        assertEquals(View.VISIBLE, view(fv.get(), "xl_fv_relative_layout").getVisibility());

        // Ticking the box on notice 1 moves on to notice 2 and, as the second FirstView shows,
        // skips notice 1 the next time.
        click(fv.get(), "xl_fv_checkedtextview");
        assertTrue(pageUrl(fv.get()).startsWith("https://localhost:18443/notice2"));
        assertEquals(View.VISIBLE, view(fv.get(), "xl_fv_relative_layout2").getVisibility());
        assertTrue(Engine.calls("CFirstViewFinish").isEmpty());
        click(fv.get(), "xl_fv_closebtn2");
        finishInto(game, fv);
        Engine.Call finish = Engine.last("CFirstViewFinish");
        assertEquals("default", finish.arg(0));
        // Closing the last notice sends the group name and that notice's reopen value, here
        // default and 5.
        assertEquals(5, finish.arg(1));

        // the first notice was skipped for today: only the second is shown again
        JXLSDKMgr.FirstView();
        ActivityController<XlFirstViewActivity> again = firstViewOpened(game);
        assertTrue(pageUrl(again.get()).startsWith("https://localhost:18443/notice2"));
        // Pressing back on the only remaining notice also ends the sequence, making two finish
        // calls.
        again.get().onBackPressed();
        finishInto(game, again);
        assertEquals(2, Engine.calls("CFirstViewFinish").size());
    }

    @Test
    public void firstViewWithoutNoticesFinishesAtOnce() throws Exception {
        GameHarness game = GameHarness.start();
        AccountServer.setNotices("logined", new JSONArray().put(notice(9, 0, 1)));
        // No notices exist for patched, so the engine is told at once with reopen 0 and no screen
        // starts.
        JXLSDKMgr.FirstViewPatched();
        GameHarness.waitFor(() -> !Engine.calls("CFirstViewFinish").isEmpty());
        assertEquals("patched", Engine.last("CFirstViewFinish").arg(0));
        assertEquals(0, Engine.last("CFirstViewFinish").arg(1));
        assertNull(GameHarness.nextScreen(game.activity));

        JXLSDKMgr.FirstViewLogined();
        ActivityController<XlFirstViewActivity> fv = firstViewOpened(game);
        assertTrue(pageUrl(fv.get()).startsWith("https://localhost:18443/notice9"));
        // the system recreates the page, as after a process restore
        fv.recreate();
        // The recreated screen must show the same notice, keeping its place.
        assertTrue(pageUrl(fv.get()).startsWith("https://localhost:18443/notice9"));
    }

    static void tap(View v) {
        // Sends a down and an up at point (1,1) with the current time so the view sees a full tap,
        // then gives the resulting click a turn.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        GameHarness.waitFor(() -> true);
    }

    @Test
    public void floatingBallShowsOpensItsMenuAndPagesAndHides() throws Exception {
        GameHarness game = GameHarness.start();
        XlFloatingBall ball = XlFloatingBall.getInstance(game.activity);
        assertFalse(JXLSDKMgr.IsFloatingBallShow());
        // The LEFT_TOP ordinal must place the ball at 0,0, and idle lets the UI thread add it
        // before the checks.
        JXLSDKMgr.ShowFloatingBall(1, XlFloatingBall.EFloatBallPos.LEFT_TOP.ordinal());
        game.idle();
        assertTrue(JXLSDKMgr.IsFloatingBallShow());
        assertEquals(0f, ball.m_FloatBtn.getX(), 0f);
        assertEquals(0f, ball.m_FloatBtn.getY(), 0f);

        // Tapping the ball hides it and shows the menu. Each menu entry must open the float web
        // view with its target both as an intent extra and in the URL; for example,
        // x_floatball_pay opens xpay.
        tap(ball.m_FloatBtn);
        assertEquals(View.INVISIBLE, ball.m_FloatBtn.getVisibility());
        assertEquals(View.VISIBLE, ball.m_FloatballView.getVisibility());
        String[][] targets = {{"x_floatball_news", "news"}, {"x_floatball_cs", "cs"}, {"x_floatball_prize", "prize"},
                {"x_floatball_fb", "fb"}, {"x_floatball_pay", "xpay"}};
        for (String[] t : targets) {
            tap(view(game.activity, t[0]));
            XlFloatWebViewActivity page = GameHarness.follow(game.activity, XlFloatWebViewActivity.class).get();
            assertEquals(t[1], page.getIntent().getStringExtra("target"));
            assertEquals(t[1], Uri.parse(loaded(page, "x_webview")).getQueryParameter("target"));
        }

        tap(view(game.activity, "x_floatball_hide"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        // Hiding asks first, and the engine callback comes only after the positive button.
        assertTrue(Engine.calls("CFloatBallHideCallBack").isEmpty());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.idle();
        assertEquals(1, Engine.calls("CFloatBallHideCallBack").size());
        assertFalse(JXLSDKMgr.IsFloatingBallShow());

        // A first argument of 1 shows the ball and 0 hides it.
        JXLSDKMgr.ShowFloatingBall(1, 0);
        game.idle();
        assertTrue(JXLSDKMgr.IsFloatingBallShow());
        JXLSDKMgr.ShowFloatingBall(0, 0);
        game.idle();
        assertFalse(JXLSDKMgr.IsFloatingBallShow());
        // the game removes the ball, then shows and hides it, from its own thread, before the UI
        // thread has run any of these
        Thread gameThread = new Thread(() -> {
            JXLSDKMgr.ShowFloatingBall(2, 0);
            JXLSDKMgr.ShowFloatingBall(1, 0);
            JXLSDKMgr.ShowFloatingBall(0, 0);
        });
        gameThread.start();
        gameThread.join();
        game.idle();
        // After the queued 2, 1, 0 have run, both view fields must be null.
        assertNull(ball.m_FloatBtn);
        assertNull(ball.m_FloatballView);
    }

    @Test
    public void agreeViewSendsItsOkToTheEngine() throws Exception {
        GameHarness game = GameHarness.start();
        JXLSDKMgr.OnShowAgreeView();
        game.idle();
        View ok = view(game.activity, "x_agreeview_ok");
        // The agree overlay is added to the game activity itself. OK must send CAgreeViewOKCB once
        // and remove the view, so the lookup then returns null.
        assertTrue(ok.isShown());
        ok.performClick();
        assertEquals(1, Engine.calls("CAgreeViewOKCB").size());
        assertNull(view(game.activity, "x_agreeview_ok"));
    }

    @Test
    public void ageViewSendsTheChosenGroupAndQuota() throws Exception {
        GameHarness game = GameHarness.start();
        JXLSDKMgr.OnShowAgeView("google", "gem100", "12");
        game.idle();
        ListView list = (ListView) view(game.activity, "x_ageview_list");
        // The age list holds three groups. Clicking position 1 must report group 2 with quota
        // 10000 and then remove the list.
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(list).performItemClick(1);
        Engine.Call quota = Engine.last("CAgeViewQuotaCB");
        assertEquals("2", quota.arg(0));
        assertEquals("10000", quota.arg(1));
        assertNull(view(game.activity, "x_ageview_list"));
    }
}
