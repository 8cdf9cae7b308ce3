package com.dalrovel.mobileClient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.dalrovel.stubs.AccountServer;
import com.dalrovel.stubs.Engine;
import com.dalrovel.stubs.StandInGL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

/**
 * Starts the game as the system and a player would: the launcher intent, each permission answered,
 * and GAMEView's renderer driven as the GL thread would drive it. Static state from an earlier
 * start in the same JVM is cleared first; the activity is never destroyed (that exits the JVM).
 */
public final class GameHarness {
    public final GAMEActivity activity;
    public final ActivityController<GAMEActivity> controller;
    private final GL10 gl = StandInGL.create();
    /**
     * The last permission request already answered. Robolectric keeps returning the last request,
     * so without this check every frame would answer the same request again.
     */
    private ShadowActivity.PermissionsRequest answered;

    private GameHarness(ActivityController<GAMEActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Statics outlive a test in the same JVM. Without clearing them, a second start would begin
     * from the flags, counts and instances the first one left behind.
     */
    public static void resetStatics() throws Exception {
        Engine.reset();
        GAMEActivity.m_bCreated = false;
        GAMEActivity.thisActivity = null;
        GAMEActivity.m_bIsPermissionOk = false;
        GAMEActivity.m_bIsNecessaryPermissionOk = false;
        GAMEActivity.m_nNecessaryPermissionTotal = 0;
        GAMEActivity.m_nNecessaryPermissionCount = 0;
        GAMEActivity.m_bInitialize = false;
        GAMEActivity.m_bIsNetworkOk = false;
        GAMEActivity.m_ProgressDialog = null;
        GAMEActivity.mExitGame = false;
        GAMEView.WIDTH = GAMEView.HEIGHT = GAMEView.FIXEDWIDTH = GAMEView.FIXEDHEIGHT = 1.f;
        com.dalrovel.cameratexture.CameraSurfaceView.This = null;
        com.dalrovel.cameratexture.CameraTexture.This = null;
        // These fields are set by class name and field name, so private fields can be reached too.
        setStatic("com.dalrovel.sdk.ibridge.JXLSDKMgr", "m_kActivity", null);
        setStatic("com.dalrovel.sdk.ibridge.JXLSDKMgr", "m_ProgressDialog", null);
        setStatic("com.dalrovel.sdk.ibridge.JXLSDKMgr", "m_bLoginResult", false);
        setStatic("com.dalrovel.sdk.ibridge.JXLSDKMgr", "m_kIAPHandler", null);
        setStatic("com.dalrovel.sdk.XlFloatingBall", "m_Inst", null);
        setStatic("com.dalrovel.sdk.XlAgreeView", "m_Inst", null);
        setStatic("com.dalrovel.sdk.XlAgeView", "m_Inst", null);
    }

    /**
     * A missing class or field throws instead of being skipped, so a renamed field fails the
     * start.
     */
    public static void setStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Launches GAMEActivity from its launcher intent, or from the given intent. */
    public static GameHarness launch(Intent intent) throws Exception {
        // This must run before buildActivity, so that setup starts from the cleared values.
        resetStatics();
        // Started before the activity is built, so it is already up during setup.
        AccountServer.start();
        // folders that shared storage on a device always has
        new File(Environment.getExternalStorageDirectory(), "Android/data").mkdirs();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        if (intent == null) {
            // With no intent given, the harness uses the intent a launcher would send for this
            // package.
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        }
        // setup() takes the activity through create, start and resume until it is visible. idle()
        // then runs whatever those steps posted to the main looper.
        GameHarness game = new GameHarness(Robolectric.buildActivity(GAMEActivity.class, intent).setup());
        game.idle();
        return game;
    }

    /** Launches, grants every permission and runs frames until the engine renders. */
    public static GameHarness start() throws Exception {
        return start(null);
    }

    public static GameHarness start(Intent intent) throws Exception {
        GameHarness game = launch(intent);
        game.run();
        return game;
    }

    /** Grants each permission asked for and runs frames until the engine renders. */
    public void run() {
        // The surface is created and sized before any frame, which is the order a GL thread always
        // follows.
        surface(1280, 720);
        // The loop stops after 50 frames, so a start that never renders ends instead of hanging.
        // It does not fail here; the caller's own assertions catch that case.
        for (int i = 0; i < 50 && Engine.calls("OnRender").isEmpty(); i++) {
            // A frame may bring a new permission request. A request that was already answered is
            // ignored.
            answerPermission(true);
            frame();
        }
        // the permission requests were started as activities; clear them
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
    }

    public void surface(int width, int height) {
        activity.mView.RENDERER.onSurfaceCreated(gl, null);
        activity.mView.RENDERER.onSurfaceChanged(gl, width, height);
    }

    public void frame() {
        // This runs on the test thread. idle() then runs the main-looper work the frame posted.
        activity.mView.RENDERER.onDrawFrame(gl);
        idle();
    }

    /** Answers the permission request on screen, if any, as a user granting or denying it would. */
    public String answerPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Returns null when nothing has been asked, or when the latest request was already
        // answered.
        if (request == null || request == answered) return null;
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // A grant is also recorded in the shadow package manager, so later permission checks
            // see it. A denial leaves the package manager as it was.
            if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions[i]);
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        idle();
        // Only the first permission name is returned, for callers to print.
        return request.requestedPermissions[0];
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        // This is a 15 s wall-clock deadline. The main looper is idled before each check, so
        // posted callbacks can change the condition.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The 10 ms sleep gives other threads time to work between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen started (permission requests passed over), or null. */
    public static Intent nextScreen(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Intents without a component are taken off the queue for good, not just passed over.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(from).getNextStartedActivity();
        }
        return next;
    }

    /** The activity that the given one started last, built and shown as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = nextScreen(from);
        // The component must name exactly this class. Any other screen, or no screen at all,
        // fails.
        if (next == null || !next.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        }
        ActivityController<T> c = Robolectric.buildActivity(type, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }
}
