package com.dalrovel.sdk;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The account SDK's own files. The id of the account that last logged in is kept in a file
 * under the SDK's folder, so it can be read outside the SDK's preferences.
 */
public class XlFileHandler {
    static final String TAG = "XlFileHandler";
    public static final String LOGIN_ACCOUNT_FILE = "xl_login_account";

    static String m_kRootPath = "";

    /**
     * _kRootPath is the SDK's folder; empty means the app's private files folder.
     */
    public static void setAssetManager(Activity _ac, String _kRootPath) {
        // A null _kRootPath throws here.
        m_kRootPath = _kRootPath.isEmpty() ? _ac.getFilesDir().getAbsolutePath() : _kRootPath;
    }

    public static File getLoginAccountFile() {
        return new File(m_kRootPath, LOGIN_ACCOUNT_FILE);
    }

    public static void setLoginAccountID(String _kAccountID) {
        // Until setAssetManager is called the root is empty, and nothing is written.
        if (m_kRootPath.isEmpty()) {
            return;
        }
        try {
            // Each save replaces the whole file with the new id, with no line end.
            FileOutputStream out = new FileOutputStream(getLoginAccountFile());
            out.write(_kAccountID.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot save the login account: " + e);
        }
    }
}
