/*
 * Drives the game activity through startup and checks the order of native setup from the call
 * names Engine records. The first test grants each permission request as it appears and pumps
 * frames until two OnRender calls are seen. It then compares the requested permissions with the
 * permissions_name_array resource. The second test refuses the first request and expects a warning
 * dialog with no initialise or render calls.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dalrovel.ar.tw.R;
import com.dalrovel.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startAsksEachPermissionThenInitialisesAndRenders() throws Exception {
        GameHarness game = GameHarness.launch(null);
        game.surface(1280, 720);
        List<String> asked = new ArrayList<>();
        // The cap of 50 frames stops the loop if rendering never starts. The loop otherwise ends
        // as soon as a second OnRender is recorded, which the exact count of 2 at the end relies
        // on.
        for (int i = 0; i < 50 && Engine.calls("OnRender").size() < 2; i++) {
            // answerPermission yields null on frames with nothing to answer, so only real requests
            // are collected, in the order they were asked.
            String permission = game.answerPermission(true);
            if (permission != null) asked.add(permission);
            game.frame();
        }
        String[] expected = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.permissions_name_array);
        assertEquals(Arrays.asList(expected), asked);

        assertEquals(XlDeviceId(), Engine.calls("CInit").get(0).arg(0));
        List<String> names = Engine.names();
        // Positions in the recorded call list give the order: each path, version and volume call
        // must come before OnInitialize.
        int init = names.indexOf("OnInitialize");
        assertTrue(names.indexOf("SetResourcePath") < init);
        assertTrue(names.indexOf("SetPatchPath") < init);
        assertTrue(names.indexOf("SetUserDataPath") < init);
        assertTrue(names.indexOf("OnSetVersion") < init);
        assertTrue(names.indexOf("OnVolumeChange") < init);
        assertEquals("1.0.0", Engine.last("OnSetVersion").text(0));
        assertTrue(Engine.last("SetPatchPath").text(0).endsWith("mobilepack/"));
        // The size given to surface(1280, 720) must reach OnInitialize as float width and height.
        assertEquals(1280f, (Float) Engine.last("OnInitialize").arg(0), 0f);
        assertEquals(720f, (Float) Engine.last("OnInitialize").arg(1), 0f);
        assertTrue(names.lastIndexOf("OnRender") > init);
        assertEquals(2, Engine.calls("OnRender").size());
    }

    private static String XlDeviceId() {
        return com.dalrovel.sdk.XlUtil.getDeviceID();
    }

    @Test
    public void deniedNecessaryPermissionShowsItsWarningAndStops() throws Exception {
        GameHarness game = GameHarness.launch(null);
        game.surface(1280, 720);
        // The first request is for external storage, and refusing it must show entry 0 of
        // permission_warning_array.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", game.answerPermission(false));
        for (int i = 0; i < 5; i++) game.frame();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String warning = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.permission_warning_array)[0];
        assertEquals(warning, shadowOf(dialog).getMessage().toString());
        assertFalse(GAMEActivity.m_bIsPermissionOk);
        assertTrue(Engine.calls("OnInitialize").isEmpty());
        assertTrue(Engine.calls("OnRender").isEmpty());
    }
}
