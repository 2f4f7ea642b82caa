/*
 * Drives RecordVoiceActivity through recording, pause and resume, playback, cutting, deleting,
 * sending and denied permissions, with Robolectric standing in for the microphone, media player
 * and audio track. The microphone source feeds a fixed square wave a few milliseconds at a time,
 * so the activity's real recording thread produces data while the test sleeps; the test then
 * drains the main looper to see the UI results. Recordings use the activity's outputFile base with
 * .pcm and .wav suffixes, and many checks read the WAV header back against the data. Every test
 * opens the activity through open, and close tears it down.
 */
package com.sollavo.v2.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.net.Uri;
import android.widget.EditText;

import backend.UploadServer;

import com.bralevio.v2.rc.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordVoiceActivityTest {

    /**
     * Kept so close can take the activity down after each test; it stays null when a test never
     * opened one.
     */
    private ActivityController<RecordVoiceActivity> controller;
    private RecordVoiceActivity activity;
    /**
     * Written on the test thread and read on the recording thread, hence volatile; the source
     * clears it after failing exactly one read.
     */
    private volatile boolean failNextRecordedRead;

    @Before
    public void feedTheMicrophone() {
        // Samples of a 441 Hz square wave, a few milliseconds of them per read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // The failure only fires while recording, so reads made before recording starts do
                // not use it up.
                if (failNextRecordedRead && activity.recordingSampler.isRecording()) {
                    failNextRecordedRead = false;
                    return AudioRecord.ERROR_INVALID_OPERATION;
                }
                // Writes little-endian 16-bit samples, flipping between +12000 and -12000 every
                // 200 bytes (100 samples) counted from the start of the buffer; the i + 1 bound
                // leaves an odd trailing byte untouched.
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    short sample = (short) ((i / 200) % 2 == 0 ? 12000 : -12000);
                    audioData[i] = (byte) sample;
                    audioData[i + 1] = (byte) (sample >> 8);
                }
                try {
                    // The sleep paces the reads like a real device, so the recording thread does
                    // not spin and the file grows with the time slept.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Every read reports the full requested size.
                return sizeInBytes;
            }
        });
        // Every media source reports a 5000 ms duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
    }

    @After
    public void close() {
        if (controller != null) {
            // Moves the activity through pause and stop before destroy, in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    private void open(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so they are already in place when
        // it starts.
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(RecordVoiceActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each click is followed by a looper drain, so the UI updates it posted are visible to the
     * next check.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * About 300 ms of real time is recorded by the background thread while the main looper stays
     * paused.
     */
    private void recordAndPause() throws InterruptedException {
        click(R.id.record_button_container);
        Thread.sleep(300);
        click(R.id.record_button_container);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Returns the resource id the drawable was created from, so icons are compared by id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private File wav() {
        // outputFile is a base path; the .wav and .pcm files sit beside each other.
        return new File(activity.outputFile + ".wav");
    }

    /**
     * Reads a little-endian 32-bit int, the byte order of WAV header fields; bytes 0x44 0xAC 0x00
     * 0x00 give 44100.
     */
    private static int intAt(File file, int offset) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[4];
            in.seek(offset);
            in.readFully(b);
            return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
        }
    }

    /**
     * Down at x 4, then move and up at 4 + by, all in the marker's own frame; the marker adds its
     * getX() before reporting, so it is moved by `by` pixels.
     */
    private static void drag(View marker, float by) {
        long now = SystemClock.uptimeMillis();
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 4, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 4 + by, 10, 0));
        marker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 4 + by, 10, 0));
    }

    /** Plays the selection to its end and returns the number of bytes the track was given. */
    private int playSelection() throws InterruptedException {
        // The icon switching to pause shows playback began; 300 ms of real time lets the track
        // thread finish the selection.
        activity.findViewById(R.id.play_edited).performClick();
        assertEquals(R.drawable.pause_tool, icon(R.id.play_edited));
        Thread.sleep(300);
        idle();
        assertEquals(R.drawable.play_tool, icon(R.id.play_edited));
        assertEquals("the track is released", AudioTrack.STATE_UNINITIALIZED, activity.audioTrack.getState());
        // The playback head counts 16-bit mono frames of two bytes each, so the position is
        // doubled to give bytes.
        return activity.audioTrack.getPlaybackHeadPosition() * 2;
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void recordAndPauseLeavesAWavWhoseHeaderDescribesTheData() throws Exception {
        open(true);
        assertEquals("Send a shout-out", activity.getSupportActionBar().getTitle());
        recordAndPause();
        File wav = wav();
        // The WAV header takes 44 bytes, so a longer file holds audio data.
        assertTrue(wav.length() > 44);
        // Offset 40 holds the data chunk size, offset 4 the RIFF size (file length minus 8), and
        // offset 24 the sample rate.
        assertEquals(wav.length() - 44, intAt(wav, 40));
        assertEquals(wav.length() - 8, intAt(wav, 4));
        assertEquals(44100, intAt(wav, 24));
        // Block align is a 16-bit field, so the mask drops the two bytes of the next field; mono
        // 16-bit gives 1 × 2 = 2.
        assertEquals("block align of mono 16-bit", 2, intAt(wav, 32) & 0xffff);
        assertEquals("Tap to resume", text(R.id.start_record_info));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttons_container).getVisibility());
        Canvas canvas = new Canvas();
        activity.findViewById(R.id.visualizer_container).draw(canvas);
        // Drawing the visualizer must paint lines, which shows the recorded samples reached it.
        assertTrue(shadowOf(canvas).getLinePaintHistoryCount() > 0);
    }

    @Test
    public void resumeAddsToTheRecordingAndStopsItselfAfterThirtySeconds() throws Exception {
        open(true);
        recordAndPause();
        long first = wav().length();
        // Arms one failed read for the resumed recording; the checks after it show the failure was
        // consumed and recording went on.
        failNextRecordedRead = true;
        click(R.id.record_button_container);
        assertEquals("Tap to pause", text(R.id.start_record_info));
        // After real time for the thread to write data, 29 s of looper time leaves recording
        // running; 5 s more passes the 30 s limit.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals("Tap to pause", text(R.id.start_record_info));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Tap to resume", text(R.id.start_record_info));
        assertFalse("a read failed while recording", failNextRecordedRead);
        assertTrue("recording goes on after the failed read", wav().length() > first);
    }

    @Test
    public void leavingTheScreenPausesTheRecording() throws Exception {
        open(true);
        click(R.id.record_button_container);
        Thread.sleep(200);
        // Stopping without destroying pauses the recording and keeps the WAV; start and resume
        // then bring the activity back so close can tear it down.
        controller.pause().stop();
        assertEquals("Tap to resume", text(R.id.start_record_info));
        assertTrue(wav().exists());
        controller.start().resume();
    }

    @Test
    public void playbackTogglesAndShowsThePosition() throws Exception {
        open(true);
        recordAndPause();
        click(R.id.play_recorded);
        // 20 ms of looper time lets the player pass its 10 ms preparation delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(R.drawable.pause_tool, icon(R.id.play_recorded));
        // 00:05 is the 5000 ms duration the media info provider reports.
        assertEquals("00:00 / 00:05", text(R.id.record_header_time));
        click(R.id.play_recorded);
        assertEquals(R.drawable.play_tool, icon(R.id.play_recorded));
    }

    @Test
    public void aCutPlaysAndKeepsOnlyTheSelection() throws Exception {
        open(true);
        recordAndPause();
        click(R.id.cut_record);
        assertEquals("Apply", text(R.id.button_send_record));
        View left = activity.findViewById(R.id.left_cuter);
        View right = activity.findViewById(R.id.right_cuter);
        // The left marker moves to the middle of the waveform and the right marker back by a
        // quarter of its width.
        int width = activity.findViewById(R.id.visualizer).getWidth();
        drag(left, width / 2f);
        assertEquals(width / 2f, left.getX(), 0.01);
        drag(right, -width / 4f);
        long recorded = new File(activity.outputFile + ".pcm").length();
        // Integer percent of the width trimmed on the right; width 400 with the right marker
        // ending at 300 gives (400 - 300) * 100 / 400 = 25.
        int removePercents = (width - ((int) right.getX() + right.getWidth())) * 100 / width;
        // Start and stop are 16-bit sample indexes: with 40,000 PCM bytes and 25% trimmed, start =
        // round(40,000 * 50 / 100 / 2) = 10,000 and stop = (40,000 - 10,000) / 2 = 15,000.
        long start = Math.round(recorded * 50f / 100 / 2);
        long stop = (recorded - Math.round(removePercents * recorded / 100f)) / 2;
        // The preview length follows the activity's rounding; in the example it is (15,000 / 2 -
        // 10,001 / 2) * 4 = (7,500 - 5,000) * 4 = 10,000 bytes, two bytes for each of the 5,000
        // selected samples.
        assertEquals("the preview plays the selection", (stop / 2 - (start + 1) / 2) * 4, playSelection());
        click(R.id.button_send_record);
        long after = wav().length();
        // Applying keeps samples from start to stop, two bytes each, behind the 44-byte header:
        // 10,000 data bytes in the example.
        assertEquals("only the selection is kept", (stop - start) * 2, after - 44);
        assertEquals(after - 44, intAt(wav(), 40));
        assertEquals("Next", text(R.id.button_send_record));
        click(R.id.cut_record);
        // A new cut starts with the markers at both ends, so its preview plays all the data.
        assertEquals("the markers are back at the ends", after - 44, playSelection());
        click(R.id.button_send_record);
        // Applying an untouched cut leaves the file length unchanged.
        assertEquals(after, wav().length());
    }

    @Test
    public void cancellingACutKeepsTheRecording() throws Exception {
        open(true);
        recordAndPause();
        long before = wav().length();
        click(R.id.cut_record);
        // In cut mode the delete button cancels the cut after confirmation, and its label goes
        // back to Delete.
        click(R.id.button_delete_record);
        confirm();
        assertEquals(before, wav().length());
        assertEquals("Delete", text(R.id.button_delete_record));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.left_cuter).getVisibility());
    }

    @Test
    public void deleteRemovesTheFilesAndStartsAFreshSession() throws Exception {
        open(true);
        recordAndPause();
        String oldBase = activity.outputFile;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(R.id.button_delete_record);
        confirm();
        assertFalse(new File(oldBase + ".wav").exists());
        assertFalse(new File(oldBase + ".pcm").exists());
        assertEquals("Tap to start recording", text(R.id.start_record_info));
        assertEquals("00:00", text(R.id.record_header_time));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttons_container).getVisibility());
    }

    @Test
    public void sendUploadsTheShoutOutAndStartsAFreshSession() throws Exception {
        File received = Files.createTempDirectory("shoutouts").toFile();
        // The server listens on the port of the app's upload_url resource, so the activity's real
        // upload reaches it.
        HttpServer server = UploadServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.upload_url)).getPort(), received);
        try {
            open(true);
            recordAndPause();
            click(R.id.button_send_record);
            ((EditText) activity.findViewById(R.id.message_to_send)).setText("Hello");
            // The counter shows the typed length against the 50-character limit.
            assertEquals("5 / 50", text(R.id.characters_counter));
            click(R.id.send_button_container);
            assertEquals(View.VISIBLE, activity.findViewById(R.id.send_progress).getVisibility());
            // Polls up to 200 times, 50 ms apart (about 10 s), draining the looper each time,
            // until the upload's toast appears.
            for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("Your shout-out was sent", ShadowToast.getTextOfLatestToast());
            assertEquals(R.drawable.ic_done_white_24dp, icon(R.id.sender_button));
            // The server names the message file after the recording, with a "1-" prefix and a .txt
            // suffix.
            assertEquals("Hello", new String(Files.readAllBytes(new File(received, "1-" + wav().getName() + ".txt").toPath()), "UTF-8"));
            // Two seconds of looper time let the activity reset to a new session after the
            // success.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals("Tap to start recording", text(R.id.start_record_info));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.record_screen_container).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void deniedPermissionsDisableRecording() {
        // With the rationale flag set, an explanation dialog is expected first, and confirming it
        // leads to the permission request.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        open(false);
        confirm();
        assertFalse(activity.findViewById(R.id.record_button_container).isEnabled());
        // All three permissions are requested together in one request.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        // -1 is PackageManager.PERMISSION_DENIED, so a denied microphone keeps recording disabled.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{-1});
        assertFalse(activity.findViewById(R.id.record_button_container).isEnabled());
    }
}
