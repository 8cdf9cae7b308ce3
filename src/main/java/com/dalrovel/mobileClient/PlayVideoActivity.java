package com.dalrovel.mobileClient;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Plays one movie full screen: "filename" from the "PatchPath" folder when it is there, else from
 * the bundled assets under "InteralPath". The result is RESULT_OK (-1) when it played to the end
 * and RESULT_CANCELED (0) when it was skipped with a tap or could not be played; either way the
 * request's extras come back with it.
 */
public class PlayVideoActivity extends Activity
{
	private static final String TAG = "PlayVideoActivity";

	VideoView m_kVideoView;
	boolean   m_bFinished = false;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		FrameLayout kLayout = new FrameLayout(this);
		m_kVideoView = new VideoView(this);
		kLayout.addView(m_kVideoView, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(kLayout);

		String kPath = FindMovie(getIntent().getExtras());
		// With no movie the activity ends at once with RESULT_CANCELED, before any listener is
		// set.
		if( kPath == null ){
			Finish(RESULT_CANCELED);
			return;
		}

		m_kVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				Finish(RESULT_OK);
			}
		});
		m_kVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "cannot play: " + what + "/" + extra);
				Finish(RESULT_CANCELED);
				// Returning true marks the error handled, so VideoView neither shows its own error
				// dialog nor also calls the completion listener.
				return true;
			}
		});
		m_kVideoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the lift ends playback. Returning true for the down is what lets the up
				// arrive.
				if( event.getAction() == MotionEvent.ACTION_UP )
					Finish(RESULT_CANCELED);
				return true;
			}
		});
		m_kVideoView.setVideoPath(kPath);
		m_kVideoView.start();
	}

	/** The patched file, else the asset copied to the cache; null when neither exists. */
	String FindMovie(Bundle _kExtras)
	{
		if( _kExtras == null || _kExtras.getString("filename") == null )
			return null;
		String kName = _kExtras.getString("filename");
		File kPatched = new File(_kExtras.getString("PatchPath", ""), kName);
		if( kPatched.isFile() )
			return kPatched.getAbsolutePath();

		// Only the last part of the name names the cache copy, so "a/b.mp4" and "c/b.mp4" share
		// one cache file.
		File kCached = new File(getCacheDir(), new File(kName).getName());
		try {
			// InteralPath is joined to the name with no separator, so a folder path must end with
			// "/".
			InputStream kIn = getAssets().open(_kExtras.getString("InteralPath", "") + kName);
			// The asset is copied again on every play, replacing the earlier copy.
			OutputStream kOut = new FileOutputStream(kCached);
			byte[] kBuffer = new byte[8192];
			int nRead;
			while( (nRead = kIn.read(kBuffer)) != -1 )
				kOut.write(kBuffer, 0, nRead);
			kIn.close();
			kOut.close();
			return kCached.getAbsolutePath();
		} catch (IOException e) {
			Log.e(TAG, "movie not found: " + kName);
			return null;
		}
	}

	void Finish(int _nResult)
	{
		// Completion, error, tap and back can each reach here. Only the first call sets the
		// result.
		if( m_bFinished )
			return;
		m_bFinished = true;
		m_kVideoView.stopPlayback();
		Intent kData = new Intent();
		if( getIntent().getExtras() != null )
			kData.putExtras(getIntent().getExtras());
		setResult(_nResult, kData);
		finish();
	}

	@Override
	public void onBackPressed()
	{
		Finish(RESULT_CANCELED);
	}
}
