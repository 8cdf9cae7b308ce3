/*
 * Tests that each start the whole game through GameHarness and then check one screen-side
 * behaviour: touches, text input, keys, dialogs, links, screenshots and the ChangeIP deep link.
 * GameHarness.start resets the static fields it lists, grants every permission and runs frames
 * until the engine renders, so tests do not depend on their order. What the game sends to the
 * native side is read back as named calls with their arguments through Engine.calls and
 * Engine.last. Work the game hands to other threads is awaited with GameHarness.waitFor, while
 * work posted to the main looper is run with idle.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalrovel.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Builds a touch event with one pointer per row of points, each row an x,y pair, and gives
     * pointer i the id i so that ids match indexes. For POINTER_DOWN and POINTER_UP the pointer
     * index sits in the action's high bits, which is how the second finger is picked in the test
     * below.
     */
    private static MotionEvent touch(int action, float[][] points) {
        int n = points.length;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /**
     * Idles the main looper until at least count calls of that name have arrived, failing after
     * fifteen seconds through GameHarness.waitFor.
     */
    private static void waitForCalls(String name, int count) {
        GameHarness.waitFor(() -> Engine.calls(name).size() >= count);
    }

    /**
     * Engine touch calls carry action, pointer id, x and y as arguments 0 to 3; coordinates are
     * compared to within 0.01.
     */
    private static void assertTouch(Engine.Call call, int action, int id, float x, float y) {
        assertEquals(action, call.arg(0));
        assertEquals(id, call.arg(1));
        assertEquals(x, (Float) call.arg(2), 0.01f);
        assertEquals(y, (Float) call.arg(3), 0.01f);
    }

    @Test
    public void touchesReachTheEngineScaledAndTrackedById() throws Exception {
        GameHarness game = GameHarness.start();
        // With the fixed size set as 640 by 360 against 1280 by 720, each coordinate reaches the
        // engine doubled: the first finger at (100, 50) arrives as (200, 100).
        GAMEActivity.SetFixedScreenSize(640, 360, 1280, 720);
        game.idle();

        View view = game.activity.mView;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] {{100, 50}}));
        // The second finger goes down at index 1; the engine sees it as action 0 with id 1, the
        // same code as a first down.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] {{100, 50}, {300, 200}}));
        // One move event with two pointers becomes two engine calls with action 2, one per id.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][] {{110, 60}, {310, 210}}));
        // Lifting the second finger reaches the engine as action 1 for id 1, before the first
        // finger's up.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][] {{110, 60}, {310, 210}}));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[][] {{110, 60}}));
        // a second up for a finger that is no longer down is not passed on
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[][] {{110, 60}}));
        // Touches reach the engine off the main looper, so the test waits; the short sleep then
        // gives a late seventh call time to appear so that the exact count of six can catch it.
        waitForCalls("OnTouch", 6);
        Thread.sleep(100);

        List<Engine.Call> touches = Engine.calls("OnTouch");
        assertEquals(6, touches.size());
        // Expected order: down id 0, down id 1, move id 0, move id 1, up id 1, up id 0.
        assertTouch(touches.get(0), 0, 0, 200, 100);
        assertTouch(touches.get(1), 0, 1, 600, 400);
        assertTouch(touches.get(2), 2, 0, 220, 120);
        assertTouch(touches.get(3), 2, 1, 620, 420);
        assertTouch(touches.get(4), 1, 1, 620, 420);
        assertTouch(touches.get(5), 1, 0, 220, 120);
    }

    /**
     * Text of the latest OnTextInput call, its third argument decoded as UTF-8, or null when that
     * call carried no bytes.
     */
    private static String lastText() {
        byte[] text = (byte[]) Engine.last("OnTextInput").arg(2);
        return text == null ? null : new String(text, StandardCharsets.UTF_8);
    }

    @Test
    public void textInputShowsTheBoxSendsUpdatesAndEndsOnEnter() throws Exception {
        GameHarness game = GameHarness.start();
        // Starting text input shows the edit box holding the initial text and raises the soft
        // keyboard.
        GAMELib.StartTextInput(GAMELib.INPUT_TYPE_TEXT, "hi");
        game.idle();
        assertEquals(View.VISIBLE, game.activity.editText.getVisibility());
        assertEquals("hi", game.activity.editText.getText().toString());
        InputMethodManager imm = (InputMethodManager) game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Each edit is sent to the engine with 0 as its second argument while input goes on,
        // against 1 once it ends below; the send is waited for rather than idled.
        game.activity.editText.getText().append("!");
        GameHarness.waitFor(() -> "hi!".equals(lastText()));
        assertEquals(0, Engine.last("OnTextInput").arg(0));
        assertEquals(0, Engine.last("OnTextInput").arg(1));

        // A newline ends input: the engine gets a call with 1 as its second argument carrying the
        // text without the newline, and the box is hidden.
        game.activity.editText.getText().append("\n");
        GameHarness.waitFor(() -> Engine.calls("OnTextInput").stream().anyMatch(c -> c.arg(1).equals(1)));
        Engine.Call done = Engine.calls("OnTextInput").stream().filter(c -> c.arg(1).equals(1)).findFirst().get();
        assertEquals("hi!", done.text(2));
        assertEquals(View.GONE, game.activity.editText.getVisibility());
    }

    @Test
    public void textInputRulesOfTheNumberAndNameTypes() throws Exception {
        GameHarness game = GameHarness.start();
        GAMELib.StartTextInput(GAMELib.INPUT_TYPE_NUM, "");
        game.idle();
        // The number type refuses the letter, so the box keeps 12.
        game.activity.editText.getText().append("12");
        game.activity.editText.getText().append("a");
        assertEquals("12", game.activity.editText.getText().toString());

        // Ending input from the engine side hides the box.
        GAMELib.EndTextInput();
        game.idle();
        assertEquals(View.GONE, game.activity.editText.getVisibility());

        GAMELib.StartTextInput(GAMELib.INPUT_TYPE_USERNAME, "");
        game.idle();
        // The user name type stops at 16 ASCII characters, so the seventeenth, q, is refused.
        game.activity.editText.getText().append("abcdefghijklmnop");
        game.activity.editText.getText().append("q");
        assertEquals("abcdefghijklmnop", game.activity.editText.getText().toString());
        game.activity.editText.setText("");
        // Eight of these CJK characters already fill the box and the ninth is refused, so the
        // limit is not a plain count of 16 characters.
        game.activity.editText.getText().append("\u4e00\u4e01\u4e02\u4e03\u4e04\u4e05\u4e06\u4e07");
        game.activity.editText.getText().append("\u4e08");
        assertEquals(8, game.activity.editText.getText().length());

        // a new touch on the game hides the box
        game.activity.mView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] {{10, 10}}));
        game.idle();
        assertEquals(View.GONE, game.activity.editText.getVisibility());
    }

    @Test
    public void keysReachTheEngine() throws Exception {
        GameHarness game = GameHarness.start();
        AudioManager audio = (AudioManager) game.activity.getSystemService(Context.AUDIO_SERVICE);
        // Music volume starts at 5; the engine is told 6 after volume up and 4 after volume down.
        // Each key is checked right after onKeyDown with no idle, so the calls arrive
        // synchronously.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        // Back reaches the engine as one OnBackPress call.
        game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, Engine.calls("OnBackPress").size());
        game.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, Engine.last("OnVolumeChange").arg(0));
        game.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, Engine.last("OnVolumeChange").arg(0));
        game.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_MUTE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertEquals(1, Engine.calls("OnVolumeMute").size());
    }

    /**
     * Runs posted work so that a dialog asked for from a static method is shown, then returns the
     * latest dialog and fails unless it is showing.
     */
    private static AlertDialog shownDialog(GameHarness game) {
        game.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void quitDialogOkFinishesCancelKeeps() throws Exception {
        GameHarness game = GameHarness.start();
        // The quit dialog is asked for twice: Cancel must leave the activity running so that the
        // second dialog can be tried, then OK must finish it.
        GAMEActivity.IsQuit();
        shownDialog(game).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        game.idle();
        assertFalse(game.activity.isFinishing());

        GAMEActivity.IsQuit();
        AlertDialog quit = shownDialog(game);
        // The message comes from the quit_msg string resource.
        assertEquals(game.activity.getString(com.dalrovel.ar.tw.R.string.quit_msg), shadowOf(quit).getMessage().toString());
        quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.idle();
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void forceQuitFinishes() throws Exception {
        GameHarness game = GameHarness.start();
        // ForceQuit finishes the activity at once, with no dialog and no idle.
        GAMEActivity.ForceQuit();
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void updateDialogOkOpensTheStorePageAndFinishes() throws Exception {
        GameHarness game = GameHarness.start();
        // OK on the update dialog opens the store page over http for the game's package and
        // finishes the activity.
        GAMEActivity.OpenAPKUpdateDialog();
        shownDialog(game).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.idle();
        Intent store = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.dalrovel.ar.tw", store.getDataString());
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void messageDialogsToastAndLoadingProgress() throws Exception {
        GameHarness game = GameHarness.start();
        // The text is split at its first colon only: Maintenance becomes the title, and the rest,
        // still holding the colon of 10:30, becomes the message.
        GAMEActivity.ShowCheckDataDialog("Maintenance:Servers are back at 10:30 UTC");
        AlertDialog check = shownDialog(game);
        assertEquals("Servers are back at 10:30 UTC", shadowOf(check).getMessage().toString());
        assertEquals("Maintenance", shadowOf(check).getTitle().toString());
        check.dismiss();

        ConnectivityManager cm = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no networks at all, the check returns eNT_none and a dialog
        // titled with the networkErr string is shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        assertEquals(GAMEActivity.networktype.eNT_none, game.activity.CheckNetworkState(true));
        AlertDialog net = shownDialog(game);
        assertEquals(game.activity.getString(com.dalrovel.ar.tw.R.string.networkErr), shadowOf(net).getTitle().toString());
        net.dismiss();

        GAMEActivity.ShowToast("saved");
        game.idle();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        // The loading dialog is kept in the static m_ProgressDialog; its message can be changed
        // while it is shown, and hiding it sets the field back to null.
        GAMEActivity.ShowLoadingProgress("Loading");
        game.idle();
        assertTrue(GAMEActivity.m_ProgressDialog.isShowing());
        assertEquals("Loading", shadowOf(GAMEActivity.m_ProgressDialog).getMessage().toString());
        GAMEActivity.SetLoadingProgressMsg("Almost");
        game.idle();
        assertEquals("Almost", shadowOf(GAMEActivity.m_ProgressDialog).getMessage().toString());
        GAMEActivity.HideLoadingProgress();
        game.idle();
        assertNull(GAMEActivity.m_ProgressDialog);
    }

    @Test
    public void linksOpenTheUrlOrTheStorePage() throws Exception {
        GameHarness game = GameHarness.start();
        // Both links are started without idling, each as an activity whose data is the given URL.
        GAMEActivity.OpenHttp("https://example.org/news");
        assertEquals("https://example.org/news", shadowOf(game.activity).getNextStartedActivity().getDataString());
        GAMEActivity.OpenAPKUpdate("https://example.org/apk");
        assertEquals("https://example.org/apk", shadowOf(game.activity).getNextStartedActivity().getDataString());
        // UpdateApp as called here opens the store page over https, while the update dialog above
        // uses http.
        GAMEActivity.UpdateApp("");
        Intent store = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dalrovel.ar.tw", store.getDataString());
    }

    /**
     * Native graphics lets the bitmap really be encoded to JPEG and decoded back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotIsWrittenAsJpegAndTheEngineToldItsPath() throws Exception {
        GameHarness game = GameHarness.start();
        // The buffer has four bytes per pixel for the view's size, with the first and last byte of
        // each pixel set.
        int w = game.activity.mView.getWidth(), h = game.activity.mView.getHeight();
        byte[] pixels = new byte[w * h * 4];
        for (int i = 0; i < pixels.length; i += 4) {
            pixels[i] = (byte) 200;
            pixels[i + 3] = (byte) 255;
        }
        // The returned name is the prefix, the date and time to the second, and .jpg; the engine
        // is given the full path, which ends in Pictures, then the app name, then that name.
        String name = GAMEActivity.TakeScreenShot("shot", pixels, pixels.length);
        assertTrue(name, name.matches("shot-\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.jpg"));
        String path = (String) Engine.last("OnTakeScreenShotFullFileName").arg(0);
        assertTrue(path.endsWith("/Pictures/" + game.activity.getString(com.dalrovel.ar.tw.R.string.app_name) + "/" + name));
        // Only the bounds are decoded, which is enough to check that the file is a JPEG of the
        // view's width and height.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(w, options.outWidth);
        assertEquals(h, options.outHeight);
    }

    /**
     * Resolves a VIEW intent for the link, checks that GAMEActivity takes it, starts the game with
     * the intent made explicit and returns the ini file's text; the file must exist even when it
     * is empty.
     */
    private static String iniAfterStart(String uri) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertEquals(GAMEActivity.class.getName(), target.activityInfo.name);
        intent.setClassName(RuntimeEnvironment.getApplication(), target.activityInfo.name);
        GameHarness.start(intent);
        File ini = new File(FileHandler.RESOURCE_PATH + "mobilepack/data/dalrovel.ini");
        assertTrue(ini.isFile());
        return new String(Files.readAllBytes(ini.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void changeIpSchemeWritesTheIniFileOnlyInADebuggableBuild() throws Exception {
        String link = "dalrovel://ChangeIP?LoginIP=localhost:9000&PatchIP=patch.localhost:8080&PatchDir=dl&PatchFile=p1.zip&appgrdToken=tok123";
        // Outside a debuggable build the link leaves the ini empty.
        assertEquals("", iniAfterStart(link));

        // Setting the debuggable flag on the application info lasts for the rest of this test, so
        // both later starts run as a debuggable build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // PatchIP, PatchDir and PatchFile are joined into one http URL, LoginIP is written as
        // login and appgrdToken as apptoken, each line ending in CR LF.
        assertEquals("patch=http://patch.localhost:8080/dl/p1.zip\r\nlogin=localhost:9000\r\napptoken=tok123\r\n",
                iniAfterStart(link));
        // A link carrying only PatchIP leaves the ini empty, even in a debuggable build.
        assertEquals("", iniAfterStart("dalrovel://ChangeIP?PatchIP=patch.localhost:8080"));
    }
}
