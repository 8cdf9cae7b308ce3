/*
 * Tests of voice and video features, each starting the game through GameHarness: recording to a
 * file and playing it back, raw microphone recording with its amplitude and bytes sent to the
 * engine, speech turned into text, and movies played by PlayVideoActivity with their result
 * returned to the game. The microphone is fed through ShadowAudioRecord sources. Recorders and
 * players are read or swapped on the activity's private fields with ReflectionHelpers, and results
 * are read back through Engine.calls and Engine.last.
 */
package com.dalrovel.mobileClient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.dalrovel.stubs.Engine;
import com.iflytek.cloud.SpeechRecognizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

    /**
     * Removes the microphone source after each test so that a later test does not hear leftover
     * PCM.
     */
    @After
    public void clearMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /** A microphone that hears the given PCM once, then nothing more. */
    private static void microphoneHears(byte[] pcm) {
        // The count of bytes already given sits in an array so that the anonymous source can
        // update it; reads are synchronized on it so that concurrent readers never hand out the
        // same bytes twice.
        int[] given = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                synchronized (given) {
                    // Each read takes what is left, up to size: with 4800 bytes and reads of 1024,
                    // the fifth read gets 704 and every later one gets 0.
                    int n = Math.min(size, pcm.length - given[0]);
                    System.arraycopy(pcm, given[0], data, offset, n);
                    given[0] += n;
                    return n;
                }
            }
        });
    }

    @Test
    public void voiceFileIsRecordedAsAacThenPlayedButNotDuringARecording() throws Exception {
        GameHarness game = GameHarness.start();
        // The recorder and player are taken from the activity's private fields so that their
        // shadows can be checked.
        MediaRecorder recorder = ReflectionHelpers.getField(game.activity, "m_kMediaRecorder");
        MediaPlayer player = ReflectionHelpers.getField(game.activity, "m_kMediaPlayer");

        // Recording goes to the record folder under the given name, as MPEG-4 with AAC.
        GAMEActivity.StartRecord("voice1.m4a");
        ShadowMediaRecorder rec = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, rec.getState());
        assertEquals(FileHandler.GetRecordFilePath() + "voice1.m4a", rec.getOutputPath());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, rec.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, rec.getAudioEncoder());

        String path = FileHandler.GetRecordFilePath() + "voice1.m4a";
        // Registering a 1000 ms duration for the file lets the shadow player prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // While a recording runs, playing is refused.
        GAMEActivity.PlayRecord("voice1.m4a");
        assertFalse(player.isPlaying());

        GAMEActivity.StopRecord();
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, rec.getState());
        GAMEActivity.PlayRecord("voice1.m4a");
        assertTrue(player.isPlaying());
        GAMEActivity.StopPlayRecord();
        assertFalse(player.isPlaying());

        // the microphone is busy once: that recording does not start, playing is not refused, and
        // the next recording starts
        MediaRecorder busy = new MediaRecorder() {
            boolean failed;

            @Override
            public void prepare() throws IOException {
                // The flag is set on the first prepare, so only the first start meets the
                // IOException.
                if (!failed) {
                    failed = true;
                    throw new IOException("microphone busy");
                }
                super.prepare();
            }
        };
        // The failing recorder replaces the activity's own, so the next StartRecord fails.
        ReflectionHelpers.setField(game.activity, "m_kMediaRecorder", busy);
        GAMEActivity.StartRecord("voice2.m4a");
        // After the failed start, playing is still allowed, so the game does not count itself as
        // recording.
        GAMEActivity.PlayRecord("voice1.m4a");
        assertTrue(player.isPlaying());
        GAMEActivity.StopPlayRecord();
        GAMEActivity.StartRecord("voice2.m4a");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(busy).getState());
    }

    @Test
    public void rawRecordingSendsAmplitudeEachFrameThenItsBytesAndPlaysThem() throws Exception {
        // 4800 bytes of 16-bit little-endian PCM: each sample is 300 except the one at every byte
        // offset divisible by 400, which is 1200, so 12 of the 2400 samples are 1200.
        byte[] pcm = new byte[4800];
        for (int i = 0; i < pcm.length; i += 2) {
            short sample = (short) (i % 400 == 0 ? 1200 : 300);
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        microphoneHears(pcm);
        GameHarness game = GameHarness.start();
        GAMEActivity.StartRawRecord();
        PlayerRecorder raw = ReflectionHelpers.getField(game.activity, "m_kRawPlayerRecorder");
        // The amplitude is measured away from the main looper, so the test waits for it before
        // running a frame, which passes it to the engine.
        GameHarness.waitFor(() -> raw.getMicrophoneAmplitude() > 0);
        game.frame();
        // 1200 is the largest sample; a mean over the buffer would be about 304.
        assertEquals(1200, Engine.last("OnUpdateRecordAmplitude").arg(0));

        // Stopping hands the engine every recorded byte and the byte count in one
        // OnUpdateRecordData call, with no wait.
        GAMEActivity.StopRawRecord();
        Engine.Call data = Engine.last("OnUpdateRecordData");
        assertArrayEquals(pcm, (byte[]) data.arg(0));
        assertEquals(pcm.length, data.arg(1));
        // After stopping, a further frame sends no amplitude.
        int amplitudes = Engine.calls("OnUpdateRecordAmplitude").size();
        game.frame();
        assertEquals(amplitudes, Engine.calls("OnUpdateRecordAmplitude").size());

        // Playing the bytes back puts the recorder in eS_Play, and stopping returns it to eS_None.
        GAMEActivity.PlayRawRecord(pcm, pcm.length);
        assertEquals(PlayerRecorder.EState.eS_Play, raw.getState());
        GAMEActivity.StopPlayRawRecord();
        assertEquals(PlayerRecorder.EState.eS_None, raw.getState());
    }

    @Test
    public void speechIsTurnedIntoTextOrAnErrorWhenThereIsNoAudio() throws Exception {
        GameHarness game = GameHarness.start();
        // The transcript is queued before the audio is given; it reaches the engine and is also
        // shown as a toast.
        SpeechRecognizer.queueTranscript("meet at the castle");
        byte[] audio = new byte[3200];
        Arrays.fill(audio, (byte) 7);
        GAMEActivity.TransferToText(audio);
        game.idle();
        assertEquals("meet at the castle", Engine.last("OnUpdateRecordRecognizeResult").arg(0));
        assertEquals("meet at the castle", ShadowToast.getTextOfLatestToast());

        // Audio whose bytes are all zero is reported as the eREC_ZeroAudio error.
        GAMEActivity.TransferToText(new byte[3200]);
        game.idle();
        assertEquals(GAMEActivity.ERecordRecognizeError.eREC_ZeroAudio.getValue(), Engine.last("OnRecognizeError").arg(0));
    }

    @Test
    public void recognizerListensToTheMicrophone() throws Exception {
        byte[] voice = new byte[3200];
        Arrays.fill(voice, (byte) 3);
        microphoneHears(voice);
        GameHarness game = GameHarness.start();
        SpeechRecognizer.queueTranscript("hello");
        // Here the audio comes from the fed microphone rather than from a byte array.
        game.activity.OnStartRecordRecognizer();
        game.idle();
        assertEquals("hello", Engine.last("OnUpdateRecordRecognizeResult").arg(0));
    }

    /**
     * Asks the game to play a movie and builds the PlayVideoActivity it started, failing if a
     * different screen or none was started.
     */
    private static ActivityController<PlayVideoActivity> openMovie(GameHarness game, String name) {
        GAMEActivity.PlayMovie(name, 0);
        return GameHarness.follow(game.activity, PlayVideoActivity.class);
    }

    /**
     * The movie screen must have finished itself; its result code and data are then handed back to
     * the game activity, as the system would on return.
     */
    private static void deliver(GameHarness game, ActivityController<PlayVideoActivity> movie) {
        Activity played = movie.get();
        assertTrue(played.isFinishing());
        shadowOf(game.activity).receiveResult(movie.getIntent(), shadowOf(played).getResultCode(), shadowOf(played).getResultIntent());
    }

    @Test
    public void movieFromThePatchFolderPlayedToTheEndOrSkipped() throws Exception {
        GameHarness game = GameHarness.start();
        // The movie is looked for in the mobilepack folder under RESOURCE_PATH and played by its
        // absolute path.
        File movie = new File(FileHandler.RESOURCE_PATH + "mobilepack/", "op.mp4");
        movie.createNewFile();

        ActivityController<PlayVideoActivity> played = openMovie(game, "op.mp4");
        VideoView video = played.get().m_kVideoView;
        assertEquals(movie.getAbsolutePath(), shadowOf(video).getVideoPath());
        // Playing to the end gives result 1.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        deliver(game, played);
        assertEquals(1, Engine.last("SetPlayMovieResult").arg(0));

        ActivityController<PlayVideoActivity> skipped = openMovie(game, "op.mp4");
        long now = SystemClock.uptimeMillis();
        // A touch released on the video skips it, giving result 0.
        skipped.get().m_kVideoView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        deliver(game, skipped);
        assertEquals(0, Engine.last("SetPlayMovieResult").arg(0));

        // A movie that does not exist still opens the screen, which finishes at once with result
        // 0.
        ActivityController<PlayVideoActivity> missing = openMovie(game, "none.mp4");
        deliver(game, missing);
        assertEquals(0, Engine.last("SetPlayMovieResult").arg(0));
        // One result per movie, three in all.
        assertEquals(3, Engine.calls("SetPlayMovieResult").size());
    }
}
