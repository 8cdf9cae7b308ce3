/*
 * Static helpers that an Android activity calls directly: runtime permission checks and the
 * follow-up dialog, orientation and locale setup, device identity, time stamps, MD5 hex digests,
 * memory and storage sizes in megabytes, action bar and back button setup, account and password
 * input filters, resource lookup by name, and a non-cancelable dialog builder. Permission handling
 * spans two calls. checkPermissionGranted stores the activity in a shared static field, and the
 * activity must pass its own permission result on to onRequestPermissionsResult, which uses that
 * field to show the error dialog. Resources are found by name at run time, through getIdentifier
 * or reflection on the R class, and a missing name gives id 0.
 */
package com.dalrovel.sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.lang.reflect.Field;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class XlUtil {
    static final String TAG = "XlUtil";
    static final boolean DEBUG_LOG = false;
    /**
     * Cached result of getDeviceID, where empty means not yet computed. Once set, it is kept for
     * the life of the process.
     */
    static String m_kDeviceID = "";
    /**
     * Activity from the most recent checkPermissionGranted call, read later by
     * onRequestPermissionsResult to show the error dialog. The reference is held until the next
     * check replaces it.
     */
    static Activity m_CheckPermissionAC = null;
    // Need Permission
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 888;

    /**
     * True only when the permission is already granted; it never asks the user.
     */
    public static boolean check_permission(Activity _ac, String _permission) {
        return (ContextCompat.checkSelfPermission(_ac, _permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Stops at the first denied permission. On API 23 and above it then requests the whole list,
     * not only the missing ones, with request code 888, and the activity's callback must forward
     * the answer to onRequestPermissionsResult. Below API 23 it shows the error dialog, which
     * closes the activity.
     */
    public static void checkPermissionGranted(Activity _ac, String... permissions) {
        m_CheckPermissionAC = _ac;

        for (String Permission : permissions) {
            if (ContextCompat.checkSelfPermission(_ac, Permission) == PackageManager.PERMISSION_DENIED) {
                String errmsg = Permission + " Denied! Need User grant permission.";
                Log.e(TAG, errmsg);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ActivityCompat.requestPermissions(_ac, permissions, REQUEST_CODE_ASK_PERMISSIONS);
                } else {
                    onPermissionErrorDialog(_ac);
                }
                // Returning here means one denied permission triggers a single request or dialog,
                // and the all-granted log is skipped.
                return;
            }
        }
        Log.d(TAG, _ac.getLocalClassName() + " All permission granted!");
    }

    /**
     * Request codes other than 888 are ignored. An empty grantResults array, as when a request is
     * cancelled, counts as all passed.
     */
    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean bAllPass = true;
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                int i = 0;
                for (i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        bAllPass = false;
                        break;
                    }
                }
                if (!bAllPass) {
                    // i is the index of the first denied entry, so results [GRANTED, DENIED] give
                    // i = 1 and the log names the second permission.
                    String errmsg = permissions[i] + " Denied by User! ";
                    Log.e(TAG, errmsg);
                    // With no stored activity the denial is only logged.
                    if (m_CheckPermissionAC != null) {
                        onPermissionErrorDialog(m_CheckPermissionAC);
                    }
                    return;
                }
                break;
        }
    }

    /**
     * The dialog is non-cancelable and its only button finishes the activity, so the user cannot
     * go on without the permissions. The message comes from the app's x_permission_msg string when
     * that string exists, else from the built-in English text.
     */
    static void onPermissionErrorDialog(final Activity _ac) {
        String msg = "Please agree permissions to continue!";
        int nResID = GetResourseIdByName(_ac, "string", "x_permission_msg");
        if (nResID != 0) {
            msg = _ac.getResources().getString(nResID);
        }
        GetDialog(_ac, "", msg).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                _ac.finish();
            }
        }).show();
    }

    /**
     * Reads the screen_orientation string resource as an integer and passes it to
     * setRequestedOrientation. Text that is not a number is ignored and leaves the orientation
     * unchanged.
     */
    public static void configRequestedOrientation(Activity _kActivity) {
        String string = _kActivity.getResources().getString(GetResourseIdByName(_kActivity, "string", "screen_orientation"));
        try {
            int screen_type = Integer.parseInt(string);
            _kActivity.setRequestedOrientation(screen_type);
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Changes the locale inside the activity's resource configuration in place, so strings loaded
     * afterwards use the new language while views already inflated keep their text. A null
     * activity does nothing.
     */
    public static void setLanguage(Activity _ac, String _localCode) {
        if (_ac == null) return;
        Resources res = _ac.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(_localCode);
        res.updateConfiguration(conf, dm);
    }

    /**
     * Finds the interface named wlan0 and joins its hardware address bytes as lowercase hex with
     * colons. Bytes are not zero-padded, so 0x0A becomes a rather than 0a. It returns empty when
     * that interface has no address, and the fixed 02:00:00:00:00:00 when wlan0 is absent or
     * listing the interfaces throws.
     */
    public static String getMacAddr() {
        {
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    if (nif.getName().equalsIgnoreCase("wlan0")) {
                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            return "";
                        }
                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            res1.append(Integer.toHexString(b & 0xFF) + ":");
                        }
                        if (res1.length() > 0) {
                            // Drops the colon added after the last byte.
                            res1.deleteCharAt(res1.length() - 1);
                        }
                        return res1.toString();
                    }
                }
            } catch (Exception e) {
            }
            return "02:00:00:00:00:00";
        }
    }

    /**
     * Computed once and then served from the cache. It is the serial number on API 9 and above,
     * otherwise the MAC address, followed by a plus sign and the model, so serial ABC and model X1
     * give ABC+X1.
     */
    public static String getDeviceID() {
        if (m_kDeviceID == null || m_kDeviceID.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                m_kDeviceID = Build.SERIAL;
            }
            else {
                m_kDeviceID = getMacAddr();
            }
            m_kDeviceID += "+" + Build.MODEL;
        }
        return m_kDeviceID;
    }

    /**
     * Current Unix time in seconds
     */
    public static String getTimeStamp() {
        // Integer division drops the milliseconds, e.g. 12999 ms gives 12.
        return Long.toString(System.currentTimeMillis() / 1000);
    }

    /**
     * Current Unix time in seconds
     */
    public static long getTimeStampLong() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * digits. Each byte is padded to two digits, so 0x05 becomes 05. The result is empty only when
     * MD5 is unavailable.
     */
    public static final String getMD5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Total device RAM in MiB, found by dividing bytes by 1048576. It is 0 for a null activity and
     * on API 15 and below, where totalMem is not read.
     */
    public static long getMemoryTotal(Activity _ac) {
        if (_ac == null) return 0;

        long nMB = 0;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) _ac.getSystemService(Activity.ACTIVITY_SERVICE);

        activityManager.getMemoryInfo(mi);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            nMB = mi.totalMem / 0x100000L;
        }
        return nMB;
    }

    /**
     * Memory the system reports as available, in whole MiB rounded down; 0 for a null activity.
     */
    public static long getMemoryAvailable(Activity _ac) {
        if (_ac == null) return 0;

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) _ac.getSystemService(Activity.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long availableMegs = mi.availMem / 0x100000L;
        return availableMegs;
    }

    /**
     * getTotalPss reports the process's proportional set size in kilobytes, so dividing by 1024
     * gives MiB.
     */
    public static long getMemoryUsed() {
        Debug.MemoryInfo dmi = new Debug.MemoryInfo();
        Debug.getMemoryInfo(dmi);
        long nUsed = dmi.getTotalPss() / 1024;
        return nUsed;
    }

    /**
     * Total size of the primary external storage in MiB. From API 18 the byte count is read
     * directly. Older versions multiply block size by block count after widening to long, so the
     * product cannot overflow int: 4096 bytes times 1000000 blocks gives 3906 MiB.
     */
    public static long getExternalStorage() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long nMB = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            nMB = stat.getTotalBytes() / 0x100000L;
        } else {
            int blockSize = stat.getBlockSize();
            int totalBlocks = stat.getBlockCount();
            nMB = ((long) blockSize * totalBlocks) / (0x100000L);
        }
        return nMB;
    }

    /**
     * Same calculation as getExternalStorage, but it counts only the blocks and bytes available to
     * the app.
     */
    public static long getExternalStorageAvailable() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long megaAvailable = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            megaAvailable = stat.getAvailableBytes() / 0x100000L;
        } else {
            int blockSize = stat.getBlockSize();
            int totalBlocks = stat.getAvailableBlocks();
            megaAvailable = ((long) blockSize * totalBlocks) / (0x100000L);
        }
        return megaAvailable;
    }

    /**
     * Finds the view whose id name is x_back inside the given view and makes a click on it finish
     * the activity. If the layout has no such view, no listener is set.
     */
    public static void configBackButton(final Activity _kActivity, View _kView) {
        ImageButton x_back = (ImageButton) _kView.findViewById(GetResourseIdByName(_kActivity, "id", "x_back"));
        if (x_back != null) {
            x_back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    _kActivity.finish();
                }
            });
        }
    }

    /*
    Customized Action Bar
    */
    public static void configActionBar(Activity _kActivity) {
        // Removes the logo, icon and title and shows the up arrow, using the drawable named
        // x_back_img as its image. If setting the image throws, a Back text title is shown
        // instead.
        ActionBar actionBar = _kActivity.getActionBar();
        if (actionBar == null) return;

        actionBar.setLogo(null);
        actionBar.setIcon(null);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            Resources kResources = _kActivity.getResources();
            int backImgID = kResources.getIdentifier("x_back_img", "drawable", _kActivity.getPackageName());
            actionBar.setHomeAsUpIndicator(backImgID);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            actionBar.setTitle("Back");
            actionBar.setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Does nothing when the activity has no action bar. Otherwise it clears the logo, icon, custom
     * view and title before hiding the bar.
     */
    public static void hideActionBar(Activity _kActivity) {
        ActionBar actionBar = _kActivity.getActionBar();
        if (actionBar == null) return;

        actionBar.setLogo(null);
        actionBar.setIcon(null);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.hide();
    }

    /**
     * Allows at most 15 characters. If any inserted character is outside printable ASCII or is not
     * a letter or digit, the whole inserted text is dropped, so pasting ab_c adds nothing. An
     * empty return rejects the insertion and null keeps it as typed.
     */
    public static InputFilter[] GetAccountInputFilter() {
        InputFilter[] accountfilters = new InputFilter[2];
        accountfilters[0] = new InputFilter.LengthFilter(15);
        accountfilters[1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    // The range check comes first because isLetterOrDigit alone would also accept
                    // non-ASCII letters.
                    if (source.charAt(i) <= 0x20 || source.charAt(i) >= 0x7F)//ascii code 33 - 126
                        return "";
                    if (!Character.isLetterOrDigit(source.charAt(i)))
                        return "";
                }
                return null;
            }
        };

        return accountfilters;
    }

    /**
     * Allows at most 15 characters, each from '!' to '~', so spaces and non-ASCII text are
     * refused. As in the account filter, one bad character drops the whole insertion, so pasting a
     * b adds nothing.
     */
    public static InputFilter[] GetPasswordInputFilter() {
        InputFilter[] passwordfilters = new InputFilter[2];
        passwordfilters[0] = new InputFilter.LengthFilter(15);
        passwordfilters[1] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                for (int i = start; i < end; i++) {
                    if (source.charAt(i) < '!' || source.charAt(i) > '~')//ascii code 33 - 126
                        return "";
                }
                return null;
            }
        };

        return passwordfilters;
    }

    /**
     * Looks up an id by resource type (_group) and entry name in the activity's own package; it
     * returns 0 when no such resource exists.
     */
    public static int GetResourseIdByName(Activity _ac, String _group, String _name) {
        return _ac.getResources().getIdentifier(_name, _group, _ac.getPackageName());
    }

    /**
     * Loads packageName.R, picks the nested class whose name after the $ equals className
     * (com.app.R$string for string), and reads the static int field called name. It returns 0 when
     * the class, nested class or field is missing, and a missing field prints no stack trace.
     */
    public static int GetResourseIdByName(String packageName, String className, String name) {
        int id = 0;
        try {
            Class[] classes = Class.forName(packageName + ".R").getClasses();
            Class<?> desireClass = null;
            for (int i = 0; i < classes.length; i++)
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            if (desireClass != null) {
                id = desireClass.getField(name).getInt(desireClass);
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
        }
        return id;
    }

    /**
     * Reads the int array field called name from the app's R$styleable class by reflection. It
     * returns null when the class or field is missing or any error is thrown.
     */
    public static int[] GetStyleableIntArray(Context context, String name) {
        String RESOURCES_PACKAGE_NAME = ".R$styleable";
        try {
            Class<?> clazz = Class.forName(context.getPackageName() + RESOURCES_PACKAGE_NAME);

            Field[] fArray = clazz.getFields();
            for (Field field : fArray) {
                if (field.getName().equals(name))
                    return (int[]) field.get(null);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a dialog themed with the HoloLightDialogTheme style when the app defines it, not
     * cancelable by back or an outside touch. An empty title or message is left unset. Callers add
     * buttons and call show, and neither text may be null.
     */
    public static AlertDialog.Builder GetDialog(final Activity _ac, String _Title, String _Message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(_ac, GetResourseIdByName(_ac, "style", "HoloLightDialogTheme")));

        alertDialog.setCancelable(false);
        if (!_Title.isEmpty()) {
            alertDialog.setTitle(_Title);
        }
        if (!_Message.isEmpty()) {
            alertDialog.setMessage(_Message);
        }
        return alertDialog;
    }

    /**
     * An interrupt ends the sleep early and is only logged, so the thread's interrupted flag
     * remains cleared.
     */
    public static void sleep(long _nMilliseconds) {
        try {
            Thread.sleep(_nMilliseconds);
        } catch (InterruptedException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Starts another installed app through its launch intent, and its result returns to this
     * activity's onActivityResult with the given request code. When the package is not installed
     * or has no launcher activity, only a log line is written.
     */
    public static void openApk(Activity _kAc, String _kApkBundleID, int _nRequestCode) {
        Intent intent = _kAc.getPackageManager().getLaunchIntentForPackage(_kApkBundleID);
        if (intent != null) {
            Log.d(TAG, "LaunchIntentForPackage: " + _kApkBundleID);
            _kAc.startActivityForResult(intent, _nRequestCode);
        } else {
            Log.d(TAG, "Can't found app: " + _kApkBundleID);
        }
    }
}
