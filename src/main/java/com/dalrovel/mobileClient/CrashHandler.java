package com.dalrovel.mobileClient;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Catches an uncaught Java exception, writes a report with the device id, the GL info and the
 * stack into the crash folder under the resource root, then hands the exception on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private static final String TAG = "CrashHandler";
	public static final String CRASH_DIR = "crash";

	private static CrashHandler	ms_kInstance = null;
	private static String		ms_kDeviceID = "";
	private static String		ms_kGLInfo = "";

	private Context							m_kContext;
	private Thread.UncaughtExceptionHandler	m_kPreviousHandler;

	public static synchronized CrashHandler getInstance()
	{
		if( ms_kInstance == null )
			ms_kInstance = new CrashHandler();
		return ms_kInstance;
	}

	/** Installs the handler once; a second call keeps the handler chain as it is. */
	public static void init(Context _kContext)
	{
		CrashHandler kHandler = getInstance();
		// The application context is kept, so the handler does not hold an activity.
		kHandler.m_kContext = _kContext.getApplicationContext();
		// Comparing with the current default stops the handler from becoming its own previous
		// handler, which would recurse on every crash.
		if( Thread.getDefaultUncaughtExceptionHandler() != kHandler ){
			kHandler.m_kPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(kHandler);
		}
	}

	public static void setDeviceID(String _kDeviceID)
	{
		ms_kDeviceID = _kDeviceID;
	}

	public static void setGLInfo(String _kGLInfo)
	{
		ms_kGLInfo = _kGLInfo;
	}

	/** The folder that Java and native crash reports go to, with a trailing slash. */
	public String getPath()
	{
		return FileHandler.RESOURCE_PATH + FileHandler.ASSETS_PATH + "/" + CRASH_DIR + "/";
	}

	/** Makes the crash folder, so the native handler has a place to write to. */
	public void initPath()
	{
		File kDir = new File(getPath());
		if( !kDir.exists() && !kDir.mkdirs() )
			Log.e(TAG, "cannot create " + kDir);
	}

	@Override
	public void uncaughtException(Thread _kThread, Throwable _kError)
	{
		// Any failure while writing, even an Error, is logged and dropped, so the previous handler
		// still gets the original exception.
		try {
			writeReport(_kThread, _kError);
		} catch (Throwable e) {
			Log.e(TAG, "writing the crash report failed", e);
		}
		// With no previous handler, this method returns and nothing further is done with the
		// exception.
		if( m_kPreviousHandler != null )
			m_kPreviousHandler.uncaughtException(_kThread, _kError);
	}

	File writeReport(Thread _kThread, Throwable _kError) throws java.io.IOException
	{
		// The folder is made here as well, so a report can be written even when initPath was never
		// called.
		initPath();
		// Locale.US keeps the digits ASCII in the file name. Two crashes in the same second give
		// the same name, and the second report replaces the first.
		String kTime = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
		StringWriter kStack = new StringWriter();
		_kError.printStackTrace(new PrintWriter(kStack));

		StringBuilder kReport = new StringBuilder();
		kReport.append("Time: ").append(kTime).append("\n");
		kReport.append("DeviceID: ").append(ms_kDeviceID).append("\n");
		kReport.append("Device: ").append(Build.BRAND).append(" ").append(Build.MODEL)
			   .append(" Android ").append(Build.VERSION.RELEASE).append("\n");
		if( m_kContext != null )
			kReport.append("Package: ").append(m_kContext.getPackageName()).append("\n");
		// The GL info is written as given, with no label, so it is an empty line until setGLInfo
		// is called.
		kReport.append(ms_kGLInfo).append("\n");
		kReport.append("Thread: ").append(_kThread.getName()).append("\n");
		kReport.append(kStack);

		File kFile = new File(getPath(), "crash-" + kTime + ".txt");
		FileOutputStream kOut = new FileOutputStream(kFile);
		try {
			kOut.write(kReport.toString().getBytes("UTF-8"));
		} finally {
			// Closing in finally releases the file even when the write fails. The IOException then
			// reaches uncaughtException, which logs it.
			kOut.close();
		}
		Log.e(TAG, "crash report written to " + kFile);
		return kFile;
	}
}
