/*
 * Robolectric tests that start GAMEActivity through GameHarness and check what reaches the Engine
 * stub. The stub records each call by name, which tests read with Engine.last and Engine.calls.
 * The tests cover sensor listeners and their data, the AR camera's start, frames and stop, and
 * location updates. They also cover device figures such as battery, network and brightness, the
 * resource root and file copying, and crash reports. Sensors are added after launch and before
 * run. The camera surface is made and torn down by firing the view's fake holder callbacks by
 * hand.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import com.dalrovel.cameratexture.CameraSurfaceView;
import com.dalrovel.stubs.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * Registers a shadow sensor of the given type with the activity's SensorManager, so
     * getDefaultSensor finds it.
     */
    private static Sensor addSensor(GameHarness game, int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf((SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    /**
     * The accelerometer is always added and the gyroscope only on request, so a test can model a
     * device without one.
     */
    private static GameHarness startWith(boolean gyroscope) throws Exception {
        GameHarness game = GameHarness.launch(null);
        addSensor(game, Sensor.TYPE_ACCELEROMETER);
        if (gyroscope) addSensor(game, Sensor.TYPE_GYROSCOPE);
        game.run();
        return game;
    }

    @Test
    public void sensorsRegisterReportAndFollowPauseAndResume() throws Exception {
        GameHarness game = startWith(true);
        SensorManager sm = (SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        // Index 0 is the accelerometer and 1 the gyroscope, as the listener checks below show.
        GAMEActivity.EnableSensor(0, true);
        GAMEActivity.EnableSensor(1, true);
        assertTrue(shadowOf(sm).hasListener(game.activity, accel));
        assertTrue(shadowOf(sm).hasListener(game.activity, gyro));

        // The z value 9.8 must arrive as argument 2 of OnUpdateAccelerometerData.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {1, 2, 9.8f}).build());
        Engine.Call a = Engine.last("OnUpdateAccelerometerData");
        assertEquals(9.8f, (Float) a.arg(2), 0.001f);
        // Gyroscope values and the event timestamp 42 reach the engine, with the timestamp as a
        // double in argument 3.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[] {0.1f, 0.2f, 0.3f}).setTimestamp(42).build());
        assertEquals(0.3f, (Float) Engine.last("OnUpdateGryoscopeData").arg(2), 0.001f);
        assertEquals(42.0, (Double) Engine.last("OnUpdateGryoscopeData").arg(3), 0.0);
        // Outside AR mode, gyroscope data does not feed camera tracking.
        assertTrue(Engine.calls("OnUpdateCameraTrack").isEmpty());

        // the gyroscope alone stops; the accelerometer goes on, also after a pause and resume
        GAMEActivity.EnableSensor(1, false);
        assertFalse(shadowOf(sm).hasListener(game.activity, gyro));
        assertTrue(shadowOf(sm).hasListener(game.activity, accel));
        // A pause removes every listener of the activity; the resume must bring back only the
        // sensor still enabled.
        game.controller.pause();
        assertFalse(shadowOf(sm).hasListener(game.activity));
        game.controller.resume();
        assertTrue(shadowOf(sm).hasListener(game.activity, accel));
        assertFalse(shadowOf(sm).hasListener(game.activity, gyro));
        // A reading of (3, 2, 1) after the resume shows the accelerometer still delivers, with x
        // first.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[] {3, 2, 1}).build());
        assertEquals(3f, (Float) Engine.last("OnUpdateAccelerometerData").arg(0), 0.001f);

        GAMEActivity.EnableSensor(0, false);
        assertFalse(shadowOf(sm).hasListener(game.activity, accel));
        // With a gyroscope present, SetNoGryoSensor is never sent.
        assertTrue(Engine.calls("SetNoGryoSensor").isEmpty());
    }

    @Test
    public void noGyroscopeIsReportedAndArPreviewDoesNotStart() throws Exception {
        GameHarness game = startWith(false);
        GAMEActivity.EnableSensor(1, true);
        // Asking for a missing gyroscope makes the engine receive true.
        assertEquals(true, Engine.last("SetNoGryoSensor").arg(0));

        Camera camera = openCameraSurface(game);
        // Request 1, taken up on the next frame, switches AR mode on. Without a gyroscope, the
        // preview stays off.
        Engine.queueRequest(1);
        game.frame();
        assertTrue(game.activity.ARMode);
        assertFalse(shadowOf(camera).isPreviewing());
    }

    private static Camera openCameraSurface(GameHarness game) {
        // One back-facing camera at index 0 is the only camera the surface can open.
        ShadowCamera.clearCameraInfo();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = createCameraSurface();
        assertNotNull(camera);
        return camera;
    }

    /** The camera surface appears, as when the game starts or resumes; returns the view's camera. */
    private static Camera createCameraSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(CameraSurfaceView.getInstance()).getFakeSurfaceHolder();
        // Calling every registered surfaceCreated stands for the surface appearing.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return CameraSurfaceView.getInstance().getCamera();
    }

    /** The camera surface goes away, as when the game is paused. */
    private static void destroyCameraSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(CameraSurfaceView.getInstance()).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
    }

    /** Keeps each camera that is opened, so a test can see whether one the app dropped was released. */
    @Implements(Camera.class)
    public static class OpenedCameras extends ShadowCamera {
        /**
         * The list is static, so each test that uses it clears it first.
         */
        static final List<Camera> opened = new ArrayList<>();

        @Implementation
        protected static Camera open() {
            // The normal shadow open runs, so the camera behaves as usual and is only recorded.
            Camera camera = ShadowCamera.open();
            opened.add(camera);
            return camera;
        }
    }

    /**
     * The first camera opens on the initial surface. After that surface goes, picture sizes are
     * removed from the parameters so the next configuration fails. The test then expects no camera
     * back, a second open, and that second camera released.
     */
    @Test
    @Config(shadows = OpenedCameras.class)
    public void aCameraThatFailsToConfigureIsReleased() throws Exception {
        OpenedCameras.opened.clear();
        GameHarness game = startWith(true);
        Camera camera = openCameraSurface(game);
        destroyCameraSurface();
        camera.getParameters().remove("picture-size-values");
        assertNull(createCameraSurface());
        assertEquals(2, OpenedCameras.opened.size());
        assertTrue(shadowOf(OpenedCameras.opened.get(1)).isReleased());
    }

    @Test
    public void arCameraStartsOnRequestSendsFramesAndStops() throws Exception {
        GameHarness game = startWith(true);
        Camera camera = openCameraSurface(game);

        Engine.queueRequest(1);
        game.frame();
        assertTrue(game.activity.ARMode);
        assertTrue(shadowOf(camera).isPreviewing());
        // Three buffers are queued for preview callbacks.
        assertEquals(3, shadowOf(camera).getAddedCallbackBuffers().size());
        // The back camera in the starting orientation gives track direction 1.
        assertEquals(1, Engine.last("SetCameraTrackDir").arg(0));

        // paused and resumed: the camera opened again is turned and tracked the same way
        destroyCameraSurface();
        // Destroying the surface releases the camera. The one opened again previews at once,
        // turned 180 degrees, and is still tracked with direction 1.
        assertTrue(shadowOf(camera).isReleased());
        camera = openCameraSurface(game);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(180, shadowOf(camera).getDisplayOrientation());
        assertEquals(1, Engine.last("SetCameraTrackDir").arg(0));

        byte[] frame = new byte[16];
        shadowOf(camera).invokePreviewCallback(frame);
        Engine.Call data = Engine.last("OnCameraData");
        // Identity check: the engine gets the very frame array, not a copy, followed by the
        // preview width and height.
        assertTrue(data.arg(0) == frame);
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(size.width, data.arg(1));
        assertEquals(size.height, data.arg(2));

        SensorManager sm = (SensorManager) game.activity.getSystemService(Context.SENSOR_SERVICE);
        GAMEActivity.EnableSensor(1, true);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)).setValues(new float[] {0, 0, 0}).build());
        // In AR mode, one gyroscope event gives exactly one OnUpdateCameraTrack.
        assertEquals(1, Engine.calls("OnUpdateCameraTrack").size());

        OrientationEventListener orientation = ReflectionHelpers.getField(game.activity, "mOrientationEventListener");
        // Turning the device to 90 degrees changes the track direction from 1 to 2.
        orientation.onOrientationChanged(90);
        assertEquals(2, Engine.last("SetCameraTrackDir").arg(0));

        // Request 2 leaves AR mode: the preview stops and tracking is reset exactly once.
        Engine.queueRequest(2);
        game.frame();
        assertFalse(game.activity.ARMode);
        assertFalse(shadowOf(camera).isPreviewing());
        assertEquals(1, Engine.calls("ResetCameraTrack").size());
    }

    @Test
    public void locationIsSentEveryFewSecondsUntilDisabled() throws Exception {
        GameHarness game = GameHarness.start();
        LocationManager lm = (LocationManager) game.activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are on with last-known fixes. The engine must get the GPS fix, which is
        // also the newer one (time 2000 against 1000).
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(25.03);
        gps.setLongitude(121.56);
        gps.setTime(2000);
        Location net = new Location(LocationManager.NETWORK_PROVIDER);
        net.setLatitude(24.0);
        net.setLongitude(120.0);
        net.setTime(1000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, net);

        GAMEActivity.EnableLocate(true);
        // idle runs the main looper so the enable takes effect before waiting.
        game.idle();
        // Updates are awaited by polling instead of being asserted at once.
        GameHarness.waitFor(() -> !Engine.calls("OnUpdateLocateData").isEmpty());
        Engine.Call where = Engine.last("OnUpdateLocateData");
        assertEquals(25.03, (Double) where.arg(0), 1e-9);
        assertEquals(121.56, (Double) where.arg(1), 1e-9);

        GAMEActivity.EnableLocate(false);
        game.idle();
        int sent = Engine.calls("OnUpdateLocateData").size();
        // After disabling, 1.5 seconds pass with no further update.
        Thread.sleep(1500);
        assertEquals(sent, Engine.calls("OnUpdateLocateData").size());
    }

    @Test
    public void deviceFiguresForTheEngine() throws Exception {
        GameHarness game = GameHarness.start();
        Context app = RuntimeEnvironment.getApplication();
        // A sticky battery broadcast with level 57; idle lets the receiver run before the level is
        // read.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        game.idle();
        assertEquals(57, GAMEActivity.GetBatteryLevel());

        ConnectivityManager cm = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) game.activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Connected Wi-Fi reports 4, ahead of any mobile type.
        assertEquals(4, GAMEActivity.GetPlatformNetworkState());
        WifiManager wifi = (WifiManager) game.activity.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(android.net.wifi.WifiInfo.class.cast(ReflectionHelpers.callConstructor(android.net.wifi.WifiInfo.class)));
        // The signal strength is the RSSI mapped onto 0 to 99 by calculateSignalLevel with 100
        // levels.
        assertEquals(WifiManager.calculateSignalLevel(wifi.getConnectionInfo().getRssi(), 100), GAMEActivity.GetPlatformSignalStrength());

        // Without Wi-Fi, the mobile data type decides: EDGE gives 1, UMTS 2, LTE 3 and unknown 0.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        assertEquals(1, GAMEActivity.GetPlatformNetworkState());
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals(2, GAMEActivity.GetPlatformNetworkState());
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(3, GAMEActivity.GetPlatformNetworkState());
        shadowOf(tm).setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals(0, GAMEActivity.GetPlatformNetworkState());

        int dpi = game.activity.getResources().getDisplayMetrics().densityDpi;
        assertEquals(dpi, GAMEActivity.GetPlatformDpi());
        // The platform info must end with ":Android:", the release, the screen size as width x
        // height, and the dpi, all separated by colons.
        assertTrue(game.activity.GetPlatformInfo().endsWith(":Android:" + android.os.Build.VERSION.RELEASE + ":"
                + game.activity.getResources().getDisplayMetrics().widthPixels + "x"
                + game.activity.getResources().getDisplayMetrics().heightPixels + ":" + dpi));

        // Brightness is set on the window's attributes and read back unchanged.
        GAMEActivity.SetScreenBrightness(0.25f);
        assertEquals(0.25f, game.activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(0.25f, GAMEActivity.GetScreenBrightness(), 0f);

        assertEquals("1.0.0", GAMEActivity.GetAndroidVersionName());
        assertEquals(game.activity.getString(com.dalrovel.ar.tw.R.string.xlogin_appid), GAMEActivity.GetXLAppID());

        // SdcardCheck follows the storage state. A removed card also raises a "Can't access
        // SDCard" dialog once the looper idles.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(GAMEActivity.SdcardCheck());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(GAMEActivity.SdcardCheck());
        game.idle();
        assertEquals("Can't access SDCard", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void filesRootCopyDeleteAndObb() throws Exception {
        // Before start, an OBB under the default name and a mobilepack/data folder in Downloads
        // are put in place. The game therefore takes Downloads as its resource root and reports
        // that OBB.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.dalrovel.ar.tw");
        obbDir.mkdirs();
        File obb = new File(obbDir, "main.1.com.dalrovel.ar.tw.obb");
        obb.createNewFile();
        new File(downloads, "mobilepack/data").mkdirs();
        GameHarness game = GameHarness.start();
        // The root ends with a slash, and paths below are built by appending to it.
        assertEquals(downloads + "/", FileHandler.RESOURCE_PATH);
        assertEquals(obb.getPath(), Engine.last("SetObbPath").arg(0));
        // Start also creates mobilepack/googlebreak under the root.
        assertTrue(new File(downloads, "mobilepack/googlebreak").isDirectory());

        // With the default OBB gone and one named by the OBBFileName string in its place,
        // rerunning InitObbInfomation reports the new path.
        obb.delete();
        File named = new File(obbDir, game.activity.getString(com.dalrovel.ar.tw.R.string.OBBFileName));
        named.createNewFile();
        game.activity.InitObbInfomation();
        assertEquals(named.getPath(), Engine.last("SetObbPath").arg(0));

        String record = FileHandler.GetRecordFilePath();
        assertTrue(new File(record).isDirectory());

        // (Robolectric lists an asset folder's whole subtree, not its children as a device does,
        // so the copy starts at the innermost folder)
        FileHandler.copyFileOrDir("m7pack/data");
        // The copy must match the asset exactly, compared as UTF-8 text.
        File copied = new File(FileHandler.RESOURCE_PATH + "m7pack/data/gameversion.md5");
        byte[] asset = game.activity.getAssets().open("m7pack/data/gameversion.md5").readAllBytes();
        assertEquals(new String(asset, StandardCharsets.UTF_8), new String(Files.readAllBytes(copied.toPath()), StandardCharsets.UTF_8));
        // copyFileToSDCard copies one named asset into a target folder, creating check/ on the
        // way.
        FileHandler.copyFileToSDCard("gameversion.md5", "m7pack/data/", FileHandler.RESOURCE_PATH + "check/");
        assertTrue(new File(FileHandler.RESOURCE_PATH + "check/gameversion.md5").isFile());

        // deleteDir removes the folder with its contents and reports true.
        assertTrue(FileHandler.deleteDir(new File(FileHandler.RESOURCE_PATH + "m7pack")));
        assertFalse(new File(FileHandler.RESOURCE_PATH + "m7pack").exists());
    }

    /**
     * With no folder holding data beforehand, the root falls back to the app's folder under
     * Android/data, with a trailing slash, and mobilepack/data is created there.
     */
    @Test
    public void resourceRootIsCreatedWhenNoneHoldsData() throws Exception {
        GameHarness.start();
        File data = new File(FileHandler.RESOURCE_PATH + "mobilepack/data");
        assertTrue(data.isDirectory());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.dalrovel.ar.tw").getPath() + "/",
                FileHandler.RESOURCE_PATH);
    }

    @Test
    public void crashReportIsWrittenAndHandedOn() throws Exception {
        // A recording default handler is installed before start, so the game's crash handler has
        // one to hand the exception on to. The finally block restores the old handler for other
        // tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            GameHarness game = GameHarness.start();
            File dir = new File(CrashHandler.getInstance().getPath());
            assertTrue(dir.isDirectory());
            // Start also loads the native crash handler through the engine.
            assertTrue(Engine.names().contains("OnLoadNativeCrashHandler"));

            // An exception escaping a new thread goes to the default handler.
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in the game thread");
            });
            crashing.start();
            crashing.join();
            assertEquals("boom in the game thread", handedOn[0].getMessage());
            File[] reports = dir.listFiles();
            // Exactly one report is written, holding the device id, the renderer name, and the
            // exception class with its message.
            assertEquals(1, reports.length);
            String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(report.contains("DeviceID: " + com.dalrovel.sdk.XlUtil.getDeviceID()));
            assertTrue(report.contains("GLRender: Stand-in renderer"));
            assertTrue(report.contains("IllegalStateException: boom in the game thread"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
