/*
 * StartRecord works only from eS_None and PlayRecord is refused during eS_Record, so the two never
 * run together. The recording thread and callers share m_kRecordBuffer under its own lock, plus
 * the volatile state and amplitude fields. StopRecord hands back the bytes in the form PlayRecord
 * takes.
 */
package com.dalrovel.mobileClient;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Records raw 16-bit mono PCM from the microphone with AudioRecord and plays such data back with
 * AudioTrack. A recording runs on its own thread until StopRecord, or until it holds
 * MAX_RECORD_SECONDS of sound.
 */
public class PlayerRecorder
{
	private static final String TAG = "PlayerRecorder";
	public static final int SAMPLE_RATE = 8000;
	public static final int MAX_RECORD_SECONDS = 60;
	/**
	 * 16-bit mono samples take 2 bytes each, so the cap is 8000 × 2 × 60 = 960000 bytes.
	 */
	private static final int MAX_RECORD_BYTES = SAMPLE_RATE * 2 * MAX_RECORD_SECONDS;

	public enum EState {
		eS_None,
		eS_Record,
		eS_Play,
	}

	private volatile EState				m_eState = EState.eS_None;
	private final ByteArrayOutputStream	m_kRecordBuffer = new ByteArrayOutputStream();
	private volatile int				m_nAmplitude = 0;
	private AudioRecord					m_kAudioRecord;
	private Thread						m_kRecordThread;
	private AudioTrack					m_kAudioTrack;

	public EState getState()
	{
		return m_eState;
	}

	public boolean IsRecording()
	{
		return m_eState == EState.eS_Record;
	}

	public synchronized void StartRecord()
	{
		if( m_eState != EState.eS_None )
			return;
		int nMinSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// Each read holds at least 100 ms of sound (8000 / 10 × 2 = 1600 bytes), or the device
		// minimum when that is larger; the AudioRecord gets twice this as its buffer.
		final int nChunk = Math.max(nMinSize, SAMPLE_RATE / 10 * 2);
		try {
			m_kAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, nChunk * 2);
			m_kAudioRecord.startRecording();
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot record: " + e);
			ReleaseRecord();
			return;
		}
		m_nAmplitude = 0;
		m_eState = EState.eS_Record;
		final AudioRecord kRecord = m_kAudioRecord;
		m_kRecordThread = new Thread(new Runnable() {
			public void run() {
				byte[] kChunk = new byte[nChunk];
				while( m_eState == EState.eS_Record ){
					int nRead = kRecord.read(kChunk, 0, kChunk.length);
					if( nRead <= 0 )
						break;
					synchronized (m_kRecordBuffer) {
						// The buffer is not reset when recording starts, so a new recording
						// appends to what earlier ones left until ClearRecordBuffer is called, and
						// the cap counts those bytes too.
						int nRoom = MAX_RECORD_BYTES - m_kRecordBuffer.size();
						m_kRecordBuffer.write(kChunk, 0, Math.min(nRead, nRoom));
						// Stops once the cap is reached: with 1000 bytes of room and a 1600-byte
						// read, 1000 bytes are kept and the loop ends.
						if( nRoom <= nRead )
							break;
					}
					m_nAmplitude = PeakOf(kChunk, nRead);
				}
			}
		}, "PlayerRecorder");
		m_kRecordThread.start();
	}

	/** Ends the recording and returns all it holds; the buffer keeps it until ClearRecordBuffer. */
	public synchronized byte[] StopRecord()
	{
		if( m_eState == EState.eS_Record ){
			// Clearing the state first lets the thread leave its loop after the read in progress;
			// the join waits up to a second for that before ReleaseRecord stops and frees the
			// AudioRecord.
			m_eState = EState.eS_None;
			try {
				m_kRecordThread.join(1000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			ReleaseRecord();
		}
		synchronized (m_kRecordBuffer) {
			return m_kRecordBuffer.toByteArray();
		}
	}

	public void ClearRecordBuffer()
	{
		synchronized (m_kRecordBuffer) {
			m_kRecordBuffer.reset();
		}
	}

	/** The peak of the last chunk heard, 0 to 32767. */
	public int getMicrophoneAmplitude()
	{
		return m_nAmplitude;
	}

	static int PeakOf(byte[] _kPcm, int _nLength)
	{
		int nPeak = 0;
		for( int i = 0; i + 1 < _nLength; i += 2 ){
			// Samples are little-endian: the low byte is masked and the high byte is shifted with
			// its sign, and the loop bound skips a trailing odd byte.
			int nSample = Math.abs((short)((_kPcm[i] & 0xff) | (_kPcm[i + 1] << 8)));
			if( nSample > nPeak )
				nPeak = nSample;
		}
		// The sample -32768 has an absolute value of 32768, which is clamped here to 32767.
		return Math.min(nPeak, 32767);
	}

	public synchronized void PlayRecord(byte[] _kData, int _nSize)
	{
		if( m_eState == EState.eS_Record || _kData == null || _nSize <= 0 )
			return;
		StopPlayRecord();
		int nSize = Math.min(_nSize, _kData.length) & ~1;
		try {
			m_kAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT, Math.max(nSize, 2), AudioTrack.MODE_STATIC);
			m_kAudioTrack.write(_kData, 0, nSize);
			// The marker counts frames of 2 bytes each, so 16000 bytes put it at frame 8000, one
			// second in; reaching it stops and frees the track.
			m_kAudioTrack.setNotificationMarkerPosition(nSize / 2);
			m_kAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
				public void onMarkerReached(AudioTrack track) {
					StopPlayRecord();
				}

				public void onPeriodicNotification(AudioTrack track) {
				}
			});
			m_kAudioTrack.play();
			m_eState = EState.eS_Play;
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot play: " + e);
			ReleaseTrack();
		}
	}

	public synchronized void StopPlayRecord()
	{
		if( m_kAudioTrack != null ){
			try {
				m_kAudioTrack.stop();
			} catch (IllegalStateException e) {
				Log.w(TAG, e.toString());
			}
			ReleaseTrack();
		}
		// Only a playback state is reset, so a call during recording leaves eS_Record alone.
		if( m_eState == EState.eS_Play )
			m_eState = EState.eS_None;
	}

	public synchronized void release()
	{
		StopRecord();
		StopPlayRecord();
		ClearRecordBuffer();
	}

	private void ReleaseRecord()
	{
		if( m_kAudioRecord != null ){
			try {
				m_kAudioRecord.stop();
			} catch (IllegalStateException e) {
				Log.w(TAG, e.toString());
			}
			m_kAudioRecord.release();
			m_kAudioRecord = null;
		}
	}

	private void ReleaseTrack()
	{
		m_kAudioTrack.release();
		m_kAudioTrack = null;
	}
}
