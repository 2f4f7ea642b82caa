/*
 * Records voice through a RecordingSampler and lets the user pause and resume it. The user can
 * play the result back as a WAV with MediaPlayer, trim it between two draggable markers, play the
 * trimmed raw PCM through AudioTrack, and upload the WAV with a short text message. A RecordState
 * field picks what each button click does, and onClick moves it between INITIAL, RECORDING,
 * PAUSED, PLAYING and EDITING. All audio files share the base path in outputFile and differ only
 * by RecordingSampler's extension constants; getFile prefers the trimmed PCM over the full one, so
 * trims build on each other. On Android M and later the sampler is created only once storage and
 * microphone permissions are granted, and a main-thread Handler drives the recording second count
 * and the playback position text.
 */
package com.sollavo.v2.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.PageModel;
import com.sollavo.core.push.GcmRegisterUtils;
import com.sollavo.core.requests.RecordedFilesUploader;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.view.visualizer.AmplitudeSelector;
import com.sollavo.v2.view.visualizer.EditMarkerView;
import com.sollavo.v2.view.visualizer.RecordingSampler;
import com.sollavo.v2.view.visualizer.VisualizerView;
import com.bralevio.v2.rc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own listener for audio focus changes, view clicks, marker drags and volume reports;
 * onAudioFocusChange and onCalculateVolume have empty bodies, so focus loss and volume reports
 * change nothing here.
 */
public class RecordVoiceActivity extends TrackableActivity
    implements AudioManager.OnAudioFocusChangeListener, View.OnClickListener, EditMarkerView.EditMarkerListener, RecordingSampler
    .CalculateVolumeListener
{

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other code are ignored.
     */
    private static final int    PERMISSION_REQUEST_CODE = 111222;
    public static final  String TAG                     = "VoiceRecorder";
    RecordingSampler        recordingSampler;
    Handler                 timeTicker;
    Runnable                ticker;
    /**
     * Current step of the record, play and edit flow; onClick reads it to pick the action for the
     * record, play, delete and next buttons.
     */
    RecordState             recordState              = RecordState.INITIAL;
    /**
     * Checked by the recording tick before it counts a second and reschedules itself, so setting
     * it ends the one-second loop at its next run even if that run is still queued.
     */
    boolean                 shouldStopTimer          = false;
    /**
     * True while MediaPlayer playback runs; the playback tick keeps rescheduling itself only while
     * this is set.
     */
    private boolean         isPlayingRecord          = false;
    /**
     * Set on the UI thread and read by the background thread in playEditedFile after each buffer,
     * so clearing it stops trimmed playback.
     */
    private boolean         isPlayingCut             = false;
    /**
     * Read in onPrepared: true starts playback as soon as the player is ready, false only prepares
     * it and shows the duration, as after applying a trim.
     */
    private boolean         autoPlay                 = true;
    /**
     * Set when the system asks for a permission rationale; while set, askForPermission shows the
     * rationale dialog instead of requesting, and only the dialog's positive button clears it.
     */
    private boolean         showRationale            = false;
    /**
     * Marker positions in pixels. The Start values hold a marker's x when a drag begins, the Delta
     * values hold marker x minus touch x so the marker keeps its grab point, and the Stop values
     * are the current trim bounds that calculateStartPlayPosition and calculateStopPlayPosition
     * read.
     */
    float                   xLeftStart;
    float                   xLeftStop;
    float                   xLeftDelta;
    float                   xRightStart;
    float                   xRightStop;
    float                   xRightDelta;
    // UI
    RelativeLayout  recordButton;
    RelativeLayout  senderButton;
    ImageView       recordIcon;
    TextView        recordTime;
    ImageView       editRecordButton;
    TextView        hintText;
    VisualizerView  visualizerView;
    Button          buttonDelete;
    Button          buttonNext;
    LinearLayout    buttonsContainer;
    ImageView       playRecordButton;
    ImageView       playEditedButton;
    RelativeLayout  recordScreenContainer;
    View            recordingSenderContainer;
    EditMarkerView  leftSideCuter;
    EditMarkerView  rightSideCuter;
    EditText        message;
    TextView        charactersCounter;
    AudioTrack      audioTrack;
    MediaPlayer     mediaPlayer;
    /**
     * Receives both trim bounds through setDrawRect, tagged LEFT or RIGHT, and is cleared when
     * editing ends or recording restarts.
     */
    AmplitudeSelector leftSelector;
    // params
    long         startRecordTime;
    /**
     * Base path without extension, from generatePath; every recorded, trimmed and WAV file is this
     * path plus a RecordingSampler extension, and restartRecording replaces it.
     */
    String       outputFile;

    /**
     * Runs when prepareAsync finishes. With autoPlay it marks the state PLAYING, starts the 200 ms
     * position tick, starts the player and shows the pause icon; either way it writes the position
     * text once, so a prepared but idle player still shows its duration.
     */
    MediaPlayer.OnPreparedListener onPrepearedListener = new MediaPlayer.OnPreparedListener()
    {
        @Override
        public void onPrepared(MediaPlayer mp)
        {
            if (autoPlay)
            {
                recordState = RecordState.PLAYING;
                isPlayingRecord = true;
                startTimer(false, 200);
                getPlayer().start();
                setPlayRecordButtonIcon(playRecordButton, R.drawable.pause_tool);
            }
            playerPositionUpdater();
        }
    };
    /**
     * Playback reached the end: the state returns to PAUSED with the play icon, and clearing
     * isPlayingRecord makes the position tick stop rescheduling at its next run. The player is
     * kept, and the next play tap prepares a fresh one.
     */
    MediaPlayer.OnCompletionListener onComplationListener = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            abandonAudioFocus();
            recordState = RecordState.PAUSED;
            setPlayRecordButtonIcon(playRecordButton, R.drawable.play_tool);
            isPlayingRecord = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // set content view
        setContentView(R.layout.activity_record_voice);
        // Only views and state are set up here; the sampler needs permissions, so it is created
        // from onStart or from the permission callback.
        initControls();
        recordState = RecordState.INITIAL;
        isPlayingRecord = isPlayingCut = false;
        autoPlay = true;
        shouldStopTimer = false;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // From Android M, permissions are granted at runtime; initVoiceListener runs here only
        // when askForPermission reports nothing left to ask, otherwise onRequestPermissionsResult
        // or the rationale dialog carries the flow on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (askForPermission(true))
            {
                initVoiceListener();
            }
        } else
        {
            // Before M the manifest permissions are granted at install, so the sampler is set up
            // directly. initVoiceListener returns early when a sampler exists, so repeated onStart
            // calls keep the same recording.
            initVoiceListener();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.d(TAG, "RecordVoiceActivity on Stop called. Record state is " + recordState);
        // Leaving the screen freezes the session: an active recording is paused, focus is dropped,
        // the recording tick is stopped and the waveform with the paused controls is shown.
        // Nothing happens if the sampler was never created, as when permissions are missing.
        if (recordingSampler != null)
        {
            if (recordState == RecordState.RECORDING)
            {
                Log.d(TAG, "In RECORDING state. Pause recording");
                pauseRecording();
            }
            Log.d(TAG, "Abandon audio focus");
            abandonAudioFocus();
            Log.d(TAG, "Abandon audio focus- SUCCESS");
            shouldStopTimer = true;
            // During MediaPlayer playback the tick is kept so the position text keeps updating;
            // shouldStopTimer only affects the recording branch of the tick.
            if (recordState != RecordState.PLAYING && ticker != null)
            {
                Log.d(TAG, "Remove timer's callback");
                timeTicker.removeCallbacks(ticker);
            }
            Log.d(TAG, "Display amplitude");
            // displayRecordedAmplitude ends by setting PAUSED, so the activity leaves onStop in
            // PAUSED whatever its earlier state, INITIAL and PLAYING included.
            displayRecordedAmplitude(false);
            Log.d(TAG, "Display amplitude - SUCCESS");
            // The player is released only when the activity is finishing; a stop followed by a
            // restart keeps it.
            if (isFinishing())
            {
                Log.d(TAG, "activity is finishing. Clear all objects.");
                releasePlayer();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Releases the sampler and deletes the current recording's files; setting the field to
        // null turns the later pause, resume and start helpers into no-ops.
        if (recordingSampler != null)
        {
            Logger.logD(TAG + "onDestroy. Release recordSampler and set it null");
            recordingSampler.release();
            removeAllRecordedFiles();
        }
        recordingSampler = null;
        super.onDestroy();
    }

    /**
     * Returns true only when nothing is missing, so the caller can set up the sampler at once. It
     * returns false when a request was sent, whose answer comes to onRequestPermissionsResult, or
     * when the rationale dialog is shown. The first attempt leaves out permissions that need a
     * rationale; once the user accepts the dialog, the second attempt asks for every missing one.
     * Example: a microphone permission denied once before and a storage permission never asked
     * lead to the dialog, and storage is not requested yet.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean askForPermission(boolean firstAttempt)
    {
        List<String> permissionsToAsk;
        if (firstAttempt)
        {
            permissionsToAsk = getPermissionsToAskWithRationale();
        } else
        {
            permissionsToAsk = getPermissionsToAsk();
        }
        boolean result = false;
        // showRationale wins over a non-empty list, so permissions collected in the same pass wait
        // until the dialog is accepted.
        if (permissionsToAsk.size() > 0 && !showRationale)
        {
            result = callPermissionsRequest(permissionsToAsk);
        } else if (showRationale)
        {
            result = false;
            showRationaleDialog();
        } else
        {
            result = true;
        }
        return result;
    }

    /**
     * Copies the list into the array that requestPermissions needs. On M and later it returns
     * false because the grant arrives later through onRequestPermissionsResult; below M it returns
     * true, as nothing is asked at runtime there.
     */
    private boolean callPermissionsRequest(List<String> permissions)
    {
        String[] permissionsArray = new String[permissions.size()];
        int i = 0;
        for (String p : permissions)
        {
            permissionsArray[i] = p;
            i++;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            requestPermissions(permissionsArray, PERMISSION_REQUEST_CODE);
            return false;
        }
        return true;
    }

    /**
     * For each of the three permissions not yet granted, either adds it to the request list or,
     * when the system wants a rationale for it, leaves it out and raises showRationale. The flag
     * is not cleared here, so one earlier rationale keeps the dialog path active until the
     * dialog's positive button resets it.
     */
    private List<String> getPermissionsToAskWithRationale()
    {
        List<String> permissions = new ArrayList<>();
        if (!checkWriteExternalPermission())
        {
            if (!showWriteExternalRationale())
            {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else
            {
                showRationale = true;
            }
        }
        if (!checkReadExternalPermission())
        {
            if (!showReadExternalRationale())
            {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            } else
            {
                showRationale = true;
            }
        }
        if (!checkRecordAudioPermission())
        {
            if (!showRecordAudioRationale())
            {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            } else
            {
                showRationale = true;
            }
        }
        return permissions;
    }

    /**
     * Lists every permission still missing without looking at rationales; used once the user has
     * seen the rationale dialog.
     */
    private List<String> getPermissionsToAsk()
    {
        List<String> permissions = new ArrayList<>();
        if (!checkWriteExternalPermission())
        {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!checkReadExternalPermission())
        {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!checkRecordAudioPermission())
        {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        return permissions;
    }

    /**
     * The positive button disables recording until a permission result enables it again, clears
     * showRationale and asks again with the full list. The dialog is shown only when
     * GcmRegisterUtils.checkForLiveActivity returns true; otherwise no dialog and no request
     * follow.
     */
    private void showRationaleDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_title);
        String message = LocaleUtils.getInstance().getString(R.string.not_all_permissions_granted_message);
        builder.setTitle(title);
        builder.setMessage(message);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    recordButton.setEnabled(false);
                    showRationale = false;
                    askForPermission(false);
                }
                dialog.dismiss();
            }
        };
        builder.setPositiveButton(LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button), listener);
        if (GcmRegisterUtils.checkForLiveActivity(this))
        {
            builder.show();
        }
    }

    /**
     * True when storage write access is granted; the read and microphone checks below follow the
     * same pattern.
     */
    private boolean checkWriteExternalPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkReadExternalPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkRecordAudioPermission()
    {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each of these returns the system's rationale hint, which is true when the user denied the
     * permission before without choosing not to be asked again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean showWriteExternalRationale()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean showReadExternalRationale()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean showRecordAudioRationale()
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Every permission in the batch must be granted to start the sampler; one denial, or an
        // empty result from an interrupted request, leaves the record button disabled.
        switch (requestCode)
        {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0)
                {
                    boolean allGranted = true;
                    for (int i = 0; i < grantResults.length; i++)
                    {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
                        {
                            allGranted = false;
                            break;
                        }
                    }
                    if (allGranted)
                    {
                        // Enabling the button undoes the disable done when the rationale dialog
                        // was accepted.
                        initVoiceListener();
                        recordButton.setEnabled(true);
                    } else
                    {
                        recordButton.setEnabled(false);
                    }
                } else
                {
                    recordButton.setEnabled(false);
                }
                break;
        }
    }

    private void initControls()
    {
        // Binds views and listeners. The Handler made here belongs to the main thread, so every
        // ticker Runnable posted to it runs on the UI thread.
        recordIcon = (ImageView) findViewById(R.id.record_button);
        recordTime = (TextView) findViewById(R.id.record_header_time);
        timeTicker = new Handler();
        hintText = (TextView) findViewById(R.id.start_record_info);
        visualizerView = (VisualizerView) findViewById(R.id.visualizer);
        buttonsContainer = (LinearLayout) findViewById(R.id.buttons_container);
        buttonDelete = (Button) findViewById(R.id.button_delete_record);
        buttonDelete.setOnClickListener(this);
        buttonNext = (Button) findViewById(R.id.button_send_record);
        buttonNext.setOnClickListener(this);
        recordButton = (RelativeLayout) findViewById(R.id.record_button_container);
        recordButton.setOnClickListener(this);
        senderButton = (RelativeLayout) findViewById(R.id.send_button_container);
        senderButton.setOnClickListener(this);
        message = (EditText) findViewById(R.id.message_to_send);
        charactersCounter = (TextView) findViewById(R.id.characters_counter);
        playRecordButton = (ImageView) findViewById(R.id.play_recorded);
        playRecordButton.setOnClickListener(this);
        playEditedButton = (ImageView) findViewById(R.id.play_edited);
        playEditedButton.setOnClickListener(this);
        editRecordButton = (ImageView) findViewById(R.id.cut_record);
        editRecordButton.setOnClickListener(this);
        recordScreenContainer = (RelativeLayout) findViewById(R.id.record_screen_container);
        recordingSenderContainer = findViewById(R.id.recording_sender);
        leftSideCuter = (EditMarkerView) findViewById(R.id.left_cuter);
        leftSideCuter.setOnTouchListener(this);
        rightSideCuter = (EditMarkerView) findViewById(R.id.right_cuter);
        rightSideCuter.setOnTouchListener(this);
        leftSelector = (AmplitudeSelector) findViewById(R.id.left_selector);
        setLocalization();
    }

    private void initVoiceListener()
    {
        // Creates the sampler once per activity with a fresh output path, a sampling interval of
        // 100, the visualizer and the file path; initFile failures are only printed. In INITIAL
        // state the sampler is started, but its recording flag is set only by this class's
        // startRecording on the first record tap. If the sampler reports it is not initialized, a
        // toast is shown and the screen closes.
        if (recordingSampler == null)
        {
            Logger.logD(TAG + " initVoiceListener. init recordingSampler");
            outputFile = generatePath();

            recordingSampler = new RecordingSampler();
            if (recordingSampler.isInitialized())
            {
                recordingSampler.setVolumeListener(this);
                recordingSampler.setSamplingInterval(100);
                recordingSampler.link(visualizerView);
                recordingSampler.setPath(outputFile);
                try
                {
                    recordingSampler.initFile();
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                if (recordState == RecordState.INITIAL)
                {
                    recordingSampler.startRecording();
                }
            } else
            {
                Log.e(TAG, "Cannot start recording. Audio recorder isn't initialized");
                String message = LocaleUtils.getInstance().getString(R.string.shoutout_not_available);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void setLocalization()
    {
        String tapToStart = LocaleUtils.getInstance().getString(R.string.caption_tap_to_start);
        hintText.setText(tapToStart);
    }

    /**
     * Creates the player on first use and again after releasePlayer, with a partial wake lock that
     * keeps the CPU awake during playback; it never returns null.
     */
    private MediaPlayer getPlayer()
    {
        if (mediaPlayer == null)
        {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }
        return mediaPlayer;
    }

    /**
     * Stores the dragged marker's x and its offset from the touch x, and snapshots the other
     * marker's x as the bound for this drag. Example: a marker at 120 touched at 130 gives a delta
     * of -10, so a later offset of 200 puts the marker at 190.
     */
    @Override
    public void markerTouchStart(EditMarkerView editMarkerView, float x)
    {
        if (editMarkerView == leftSideCuter)
        {
            xLeftStart = editMarkerView.getX();
            xLeftDelta = xLeftStart - x;
            xRightStop = rightSideCuter.getX();
        } else
        {
            xRightStart = editMarkerView.getX();
            xRightDelta = xRightStart - x;
            xLeftStop = leftSideCuter.getX();
        }
    }

    @Override
    public void markerTouchMove(EditMarkerView editMarkerView, float offset)
    {
        if (editMarkerView == leftSideCuter)
        {
            // The left marker is clamped between 0 and the right marker's snapshot x minus the
            // right marker's width; its x becomes the trim start for the selector, the visualizer
            // and calculateStartPlayPosition.
            xLeftStop = offset + xLeftDelta;
            if (xLeftStop < 0)
            {
                xLeftStop = 0;
            }
            if (xLeftStop > (xRightStop - rightSideCuter.getWidth()))
            {
                xLeftStop = xRightStop - rightSideCuter.getWidth();
            }
            editMarkerView.setX(xLeftStop);
            leftSelector.setDrawRect(xLeftStop, AmplitudeSelector.LEFT);
            visualizerView.setLeftOffset((int) xLeftStop);
        } else
        {
            // The right marker is clamped between the left marker's right edge and the
            // visualizer's right edge minus its own width. Example: visualizer right at 1000,
            // marker width 50 and a drag to 980 give x 950.
            xRightStop = offset + xRightDelta;
            if (xRightStop < xLeftStop + leftSideCuter.getWidth())
            {
                xRightStop = xLeftStop + leftSideCuter.getWidth();
            }
            if (xRightStop > (visualizerView.getRight() - rightSideCuter.getWidth()))
            {
                xRightStop = visualizerView.getRight() - rightSideCuter.getWidth();
            }
            editMarkerView.setX(xRightStop);
            // From here on xRightStop holds the right edge rather than the x, so the example above
            // gives 1000, which is what the selector and visualizer receive.
            xRightStop += rightSideCuter.getWidth();

            leftSelector.setDrawRect(xRightStop, AmplitudeSelector.RIGHT);
            visualizerView.setRightOffset((int) xRightStop);
        }
    }

    /**
     * Nothing is done on release; the positions stored while moving are read when the trim is
     * played or applied.
     */
    @Override
    public void markerTouchEnd(EditMarkerView editMarkerView)
    {

    }

    /**
     * Turns the left marker's share of the visualizer width into a 16-bit sample index by halving
     * the byte share. Example: width 1000 and xLeftStop 250 give 25%; of 48000 bytes that is 12000
     * bytes, returned as 6000. A marker at 0 returns 0, meaning no trim at the start.
     */
    private int calculateStartPlayPosition(int fileLength)
    {
        if (xLeftStop > 0)
        {
            float removePercents = xLeftStop * 100 / visualizerView.getWidth();
            return Math.round(fileLength * removePercents / 100 / 2);
        }
        return 0;
    }

    /**
     * Returns the sample index where the trimmed audio ends, or 0 when there is nothing to cut on
     * the right; callers read 0 as play or copy to the end.
     */
    private int calculateStopPlayPosition(int fileLength)
    {
        if (xRightStop > 0)
        {
            // The offset is measured from the right marker's right edge, which xRightStop holds only
            // after a drag of that marker, so the marker's own x is used. Example: width 1000,
            // marker x 700, marker width 50 gives offset 250, so 25%. Of 48000 bytes, 12000 are
            // removed, giving (48000 - 12000) / 2 = 18000.
            int selectedOffset = visualizerView.getWidth() - ((int) rightSideCuter.getX() + rightSideCuter.getWidth());
            // Integer division truncates the percentage, so an offset under 1% of the width, such
            // as 9 pixels of 1000, gives 0 and counts as no right trim.
            int removePercents = selectedOffset * 100 / visualizerView.getWidth();
            int numberOfBytesRemoved = Math.round((float) removePercents * fileLength / 100);
            if (numberOfBytesRemoved > 0)
            {
                return ((fileLength - numberOfBytesRemoved) / 2);
            } else
            { // no selection in the right side.
                return 0;
            }
        }
        return 0;
    }

    /**
     * Builds one Runnable, stores it in ticker so it can be removed later, and posts it after the
     * given delay. With isRecording it counts seconds once a second until shouldStopTimer is set
     * or the limit is passed; otherwise it refreshes the playback position every millisSecond
     * while isPlayingRecord holds. Each call replaces ticker, so only the latest one can be
     * removed.
     */
    private void startTimer(final boolean isRecording, final int millisSecond)
    {
        ticker = new Runnable()
        {
            public void run()
            {
                if (isRecording)
                {
                    // Ticks that find the count at 0 to 30 raise it to 1 to 31, so the text stops
                    // at 00:31. The next tick, about 32 seconds in, sees 31 and clicks the record
                    // button, which pauses because the state is RECORDING; that tick does not post
                    // again.
                    if (startRecordTime <= 30)
                    {
                        if (!shouldStopTimer)
                        {
                            startRecordTime += 1;
                            // The digits 00 are literal text in a SimpleDateFormat pattern, so
                            // only the seconds field comes from the date; 7 seconds shows 00:07.
                            String recordTimeText =
                                new SimpleDateFormat("00:ss", Locale.getDefault()).format(new Date(startRecordTime * 1000));
                            recordTime.setText(recordTimeText);
                            timeTicker.postDelayed(this, 1000);
                        }
                    } else
                    {
                        // runOnUiThread runs the click at once here, as the Handler already
                        // belongs to the main thread.
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                recordButton.callOnClick();
                            }
                        });
                    }
                } else
                {
                    // Once playback ends or is stopped, isPlayingRecord is false and the tick
                    // drops out without posting again.
                    if (isPlayingRecord)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                playerPositionUpdater();
                            }
                        });
                        timeTicker.postDelayed(this, millisSecond);
                    }
                }
            }
        };
        timeTicker.postDelayed(ticker, millisSecond);
    }

    /**
     * Shows the player's current and total seconds as two 00:SS values. The pattern pads a single
     * digit with 0: under 10 seconds total both values are padded, otherwise only a position under
     * 10. Example: 5 of 25 shows 00:05 / 00:25. getPlayer creates a player if none exists.
     */
    private void playerPositionUpdater()
    {
        if (getPlayer() != null)
        {
            String position = "00:%1$d / 00:%2$d";
            int currentSeconds = getPlayer().getCurrentPosition() / 1000;
            int duration = Math.round(getPlayer().getDuration() / 1000);
            if (duration < 10)
            {
                position = "00:0%1$d / 00:0%2$d";
            } else
            {
                if (currentSeconds < 10)
                {
                    position = "00:0%1$d / 00:%2$d";
                }
            }
            recordTime.setText(String.format(Locale.getDefault(), position, currentSeconds, duration));
        }
    }

    /**
     * Returns a base path without extension: a folder named after the package in the public Music
     * directory, created if absent, plus the current time in milliseconds as the file name, so
     * each new session gets a new name.
     */
    private String generatePath()
    {
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
        File dir = new File(path + "/" + this.getPackageName());
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        return dir.getAbsolutePath() + "/" + System.currentTimeMillis();
    }

    /**
     * Tints the drawable in place by multiplying its colors with the given color, and returns the
     * same instance.
     */
    public Drawable getDrawableInColor(Drawable drawableInput, int color)
    {
        drawableInput.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        return drawableInput;
    }

    /**
     * The mic icon is white when idle and uses the accentDark color while recording.
     */
    private void setMicIconFilter(boolean colored)
    {
        int color = Color.WHITE;
        if (colored)
        {
            color = ContextCompat.getColor(this, R.color.accentDark);
        }
        Drawable original = ContextCompat.getDrawable(this, R.drawable.ic_mic);
        Drawable colorized = getDrawableInColor(original, color);
        recordIcon.setImageDrawable(colorized);
    }

    /**
     * Sets the hint and shows or hides the button row, play and cut buttons together; INVISIBLE,
     * as used while recording, keeps their space in the layout.
     */
    private void setControlsVisibility(String hintTxt, int visibility)
    {
        hintText.setText(hintTxt);
        buttonsContainer.setVisibility(visibility);
        playRecordButton.setVisibility(visibility);
        editRecordButton.setVisibility(visibility);
    }

    @Override
    public void onCalculateVolume(int amplitude)
    {

    }

    private void setPlayRecordButtonIcon(ImageView button, int drawableId)
    {
        Drawable iconPlay = ContextCompat.getDrawable(this, drawableId);
        button.setImageDrawable(iconPlay);
    }

    /**
     * Listeners are removed first so a late prepared or completion callback cannot reach this
     * player after release. Because getPlayer creates a player when none exists, calling this with
     * no player creates one and releases it at once; afterwards the field is null and the next
     * getPlayer call starts fresh.
     */
    private void releasePlayer()
    {
        getPlayer().setOnCompletionListener(null);
        getPlayer().setOnPreparedListener(null);
        if (getPlayer().isPlaying())
        {
            getPlayer().stop();
        }
        getPlayer().release();
        mediaPlayer = null;
    }

    private AudioManager getAudioManager()
    {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Asks for focus on the music stream, exclusive and transient from KitKat on; the result of
     * the request is not checked.
     */
    private void requestAudioFocus()
    {
        int focusDuration = AudioManager.AUDIOFOCUS_GAIN;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            focusDuration = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        }
        getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusDuration);
    }

    private void abandonAudioFocus()
    {
        getAudioManager().abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange)
    {

    }

    @Override
    public void onClick(final View v)
    {
        switch (v.getId())
        {
            // Record button state machine. INITIAL turns on recording, resets the second count and
            // starts the one-second tick; RECORDING pauses and shows the waveform, which sets
            // PAUSED; PAUSED resumes with the count kept. In PLAYING or EDITING a tap does
            // nothing. Any exception is logged and the rest of that branch is skipped.
            case R.id.record_button_container: {
                try
                {
                    switch (recordState)
                    {
                        case INITIAL:
                            // The sampler already runs since initVoiceListener or
                            // restartRecording, so this only sets its recording flag.
                            startRecording();
                            requestAudioFocus();
                            shouldStopTimer = false;
                            startRecordTime = 0L;
                            startTimer(true, 1000);
                            recordState = RecordState.RECORDING;
                            recordButton.setVisibility(View.VISIBLE);
                            recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_record_on));
                            setControlsVisibility(LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause), View.INVISIBLE);
                            setMicIconFilter(true);
                            break;
                        case RECORDING:
                            pauseRecording();
                            abandonAudioFocus();
                            shouldStopTimer = true;
                            if (ticker != null)
                            {
                                timeTicker.removeCallbacks(ticker);
                            }
                            displayRecordedAmplitude(false);
                            break;
                        case PAUSED:
                            resumeRecording();
                            requestAudioFocus();
                            shouldStopTimer = false;
                            startTimer(true, 1000);
                            recordState = RecordState.RECORDING;
                            recordButton.setVisibility(View.VISIBLE);
                            recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_record_on));
                            setControlsVisibility(LocaleUtils.getInstance().getString(R.string.caption_tap_to_pause), View.INVISIBLE);
                            setMicIconFilter(true);
                            // Deleting the trimmed PCM makes getFile fall back to the full PCM, so
                            // after resuming, trimmed playback and later trims start from the
                            // whole recording.
                            File temp = new File(outputFile + RecordingSampler.PCM_TEMP_EXTENSION);
                            temp.delete();
                            break;
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    Log.e(TAG, "Oops, something happened, when record button was pressed", e);
                }
                break;
            }
            case R.id.play_recorded: {
                try
                {
                    // PLAYING stops playback by releasing the player; PAUSED prepares a fresh
                    // player, and onPrepared starts it because autoPlay is set. Other states
                    // ignore the tap.
                    switch (this.recordState)
                    {
                        case PLAYING:
                            abandonAudioFocus();
                            isPlayingRecord = false;
                            this.recordState = RecordState.PAUSED;
                            setPlayRecordButtonIcon(playRecordButton, R.drawable.play_tool);
                            releasePlayer();
                            break;

                        case PAUSED:
                            autoPlay = true;
                            requestAudioFocus();
                            preparePlayerToPlay();
                            break;
                    }
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
                break;
            }
            case R.id.send_button_container:
                // Sends the WAV with the typed message, leading and trailing spaces removed.
                sendEditedFileToServer(message.getText().toString().trim());
                break;

            case R.id.button_delete_record:
                // The same button cancels a trim in EDITING and deletes the recording otherwise;
                // showCutScreen and displayRecordedAmplitude swap its label to match.
                if (recordState == RecordState.EDITING)
                {
                    cancelChanges();
                } else
                {
                    deleteRecordedFile();
                }
                break;

            case R.id.button_send_record:
                if (recordState == RecordState.EDITING)
                {
                    // Writes the trimmed audio first, then rebuilds the waveform with makeBackup
                    // true, which also prepares the player without starting it.
                    applyFileChanges();
                    displayRecordedAmplitude(true);
                } else
                {
                    openSenderScreen();
                }
                break;

            case R.id.cut_record:
                showCutScreen();
                break;

            case R.id.play_edited:
                // Stopping only clears the flag; the playing thread checks it after each buffer
                // and resets the icon itself when it finishes.
                if (isPlayingCut)
                {
                    isPlayingCut = false;
                } else
                {
                    isPlayingCut = true;
                    setPlayRecordButtonIcon(playEditedButton, R.drawable.pause_tool);
                    // AudioTrack writes in stream mode block, so trimmed playback runs on its own
                    // background-priority thread to keep the UI responsive.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                            playEditedFile();
                        }
                    }).start();
                }
                break;
        }
    }

    /**
     * Asks before dropping the trim. Yes calls displayRecordedAmplitude, which in EDITING hides
     * and resets the markers, restores the normal buttons and returns to PAUSED; no trimmed file
     * is written, as only applyFileChanges does that.
     */
    private void cancelChanges()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        displayRecordedAmplitude(false);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                }
            }
        };
        String title = LocaleUtils.getInstance().getString(R.string.dialog_cancel_message);
        String positiveButton = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
        String negativeButton = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
        builder.setTitle(title);
        builder.setPositiveButton(positiveButton, listener);
        builder.setNegativeButton(negativeButton, listener);
        if (GcmRegisterUtils.checkForLiveActivity(this))
        {
            builder.show();
        }
    }

    /**
     * Puts the screen into its paused look and rebuilds the waveform. Coming from EDITING it also
     * moves the markers back to the edges, hides them, restores the record buttons and their
     * labels and clears the selection. makeBackup chooses the WAV extension for
     * generateWaveFromRecorded and then prepares the player without autoplay; otherwise the PCM
     * extension is used. The state ends as PAUSED even if generation throws.
     */
    private void displayRecordedAmplitude(boolean makeBackup)
    {
        recordButton.setBackground(ContextCompat.getDrawable(this, R.drawable.btn_record_off));
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_mic);
        recordIcon.setImageDrawable(icon);
        setMicIconFilter(false);
        setControlsVisibility(LocaleUtils.getInstance().getString(R.string.caption_tap_to_resume), View.VISIBLE);
        if (recordState == RecordState.EDITING)
        {
            leftSideCuter.setVisibility(View.INVISIBLE);
            // Only xLeftStop is reset; the right marker is moved back to the far right, where
            // calculateStopPlayPosition's offset is 0 and it returns 0.
            leftSideCuter.setX(0);
            xLeftStop = 0;
            rightSideCuter.setVisibility(View.INVISIBLE);
            rightSideCuter.setX(visualizerView.getWidth() - rightSideCuter.getWidth());
            findViewById(R.id.start_record_info).setVisibility(View.VISIBLE);
            findViewById(R.id.record_buttons_container).setVisibility(View.VISIBLE);
            findViewById(R.id.edit_button_container).setVisibility(View.INVISIBLE);
            String nextButtonTitle = LocaleUtils.getInstance().getString(R.string.action_next_record_step);
            buttonNext.setText(nextButtonTitle);
            String cancelButtonTitle = LocaleUtils.getInstance().getString(R.string.action_delete_record);
            buttonDelete.setText(cancelButtonTitle);
            leftSelector.clear();
            visualizerView.clearOffsets();
        }
        try
        {
            String fileType = makeBackup ? RecordingSampler.WAV_EXTENSION : RecordingSampler.PCM_EXTENSION;
            recordingSampler.generateWaveFromRecorded(fileType);
            if (makeBackup)
            {
                autoPlay = false;
                preparePlayerToPlay();
            }
        } catch (IOException e)
        {
            Log.e(TAG, "Display amplitude error: ", e);
        }
        recordState = RecordState.PAUSED;
    }

    private void preparePlayerToPlay() throws IOException
    {
        // Starts from a new player because a MediaPlayer accepts a data source only in its idle
        // state; the WAV is prepared asynchronously and onPrepared decides whether to play.
        releasePlayer();
        getPlayer().setDataSource(outputFile + RecordingSampler.WAV_EXTENSION);
        getPlayer().prepareAsync();
        getPlayer().setOnPreparedListener(onPrepearedListener);
        getPlayer().setOnCompletionListener(onComplationListener);
    }

    private void showCutScreen()
    {
        // Enters EDITING: shows both markers, hides the hint and record buttons, shows the edit
        // row, and relabels next and delete as apply and cancel, which onClick routes by this
        // state.
        recordState = RecordState.EDITING;
        leftSideCuter.setVisibility(View.VISIBLE);
        rightSideCuter.setVisibility(View.VISIBLE);
        findViewById(R.id.start_record_info).setVisibility(View.INVISIBLE);
        findViewById(R.id.record_buttons_container).setVisibility(View.INVISIBLE);
        findViewById(R.id.edit_button_container).setVisibility(View.VISIBLE);
        String applyButtonTitle = LocaleUtils.getInstance().getString(R.string.action_apply_editing);
        buttonNext.setText(applyButtonTitle);
        String cancelButtonTitle = LocaleUtils.getInstance().getString(R.string.action_cancel_editing);
        buttonDelete.setText(cancelButtonTitle);
    }

    private void deleteRecordedFile()
    {
        // On confirmation, clears the waveform, deletes the files of the current path and starts a
        // new recording with a new path; the sampler itself is kept.
        String message = LocaleUtils.getInstance().getString(R.string.message_delete_record);
        String positiveButton = LocaleUtils.getInstance().getString(R.string.dialog_positive_button);
        String negativeButton = LocaleUtils.getInstance().getString(R.string.dialog_negative_button);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (which == DialogInterface.BUTTON_POSITIVE)
                {
                    visualizerView.clear();
                    removeAllRecordedFiles();
                    restartRecording();
                }
                dialog.dismiss();
            }
        };
        AlertDialog.Builder builder =
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(positiveButton, listener).setNegativeButton(
                negativeButton, listener);
        if (GcmRegisterUtils.checkForLiveActivity(this))
        {
            builder.show();
        }
    }

    private void removeAllRecordedFiles()
    {
        // Deletes the WAV, full PCM and trimmed PCM of the current path; a missing file only makes
        // delete return false. The TEMP_EXTENSION file is removed by applyFileChanges instead.
        new File(outputFile + RecordingSampler.WAV_EXTENSION).delete();
        Log.d(TAG, "deleting result = " + new File(outputFile + RecordingSampler.PCM_EXTENSION).delete());
        new File(outputFile + RecordingSampler.PCM_TEMP_EXTENSION).delete();
    }

    private void openSenderScreen()
    {
        // Swaps the recording panel for the message panel, forces the keyboard up when the message
        // field takes focus, and starts a counter against a 50-character display limit.
        recordScreenContainer.setVisibility(View.GONE);
        recordingSenderContainer.setVisibility(View.VISIBLE);
        if (message.requestFocus())
        {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        charactersCounter.setText(String.format(Locale.getDefault(), "%1$d / %2$d", 0, 50));
        message.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The counter updates only up to 50 characters; longer text leaves it at its last
                // value.
                if (s.length() <= 50 && s.length() >= 0)
                {
                    charactersCounter.setText(String.format(Locale.getDefault(), "%1$d / %2$d", s.length(), 50));
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });
    }

    private void sendEditedFileToServer(String message)
    {
        // Uploads the current WAV with the message, and the callbacks go through runOnUiThread
        // before touching views. On success a done icon replaces the spinner and, two seconds
        // later, the files are deleted and a new recording starts; on failure only a toast
        // appears.
        RecordedFilesUploader uploader = new RecordedFilesUploader(outputFile + RecordingSampler.WAV_EXTENSION, message);
        uploader.setOnResponseListener(new RecordedFilesUploader.OnResponseListener()
        {
            @Override
            public void onSuccess()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String message = LocaleUtils.getInstance().getString(R.string.uploader_success_response);
                        Toast.makeText(RecordVoiceActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        ((ImageView) findViewById(R.id.sender_button)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                            R.drawable.ic_done_white_24dp));
                        findViewById(R.id.sender_button).setVisibility(View.VISIBLE);
                        findViewById(R.id.send_progress).setVisibility(View.INVISIBLE);
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeAllRecordedFiles();
                                restartRecording();
                            }
                        }, 2000L);
                    }
                });
            }

            @Override
            public void onFailure()
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String message = LocaleUtils.getInstance().getString(R.string.uploader_failure_response);
                        Toast.makeText(RecordVoiceActivity.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        uploader.send();
        ProgressBar progress = (ProgressBar) findViewById(R.id.send_progress);
        // mutate gives the spinner drawable its own state, so the white tint does not spread to
        // other users of the same drawable.
        progress.getIndeterminateDrawable()
            .mutate()
            .setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
        progress.setVisibility(View.VISIBLE);
        // The send button stays hidden while the spinner shows; the success callback shows it
        // again.
        findViewById(R.id.sender_button).setVisibility(View.INVISIBLE);
    }

    private File getFile()
    {
        // Picks the source for trimming and trimmed playback: the trimmed PCM if it exists, else
        // the full PCM. Because applyFileChanges writes its result to the trimmed PCM, each trim
        // cuts the result of the previous one.
        File resultFile = new File(outputFile + RecordingSampler.PCM_TEMP_EXTENSION);
        if (!resultFile.exists())
        {
            resultFile = new File(outputFile + RecordingSampler.PCM_EXTENSION);
        }
        return resultFile;
    }

    private void playEditedFile()
    {
        try
        {
            // Streams the raw PCM between the markers to an AudioTrack, using the sampler's rate
            // and encoder in mono and reading buffers of the minimum size. bytesToSkip and
            // availableBytesToRead hold sample indexes here, not bytes, matching the counter in
            // the loop. Example: 48000 bytes with 25% cut on each side give 6000 and 18000.
            int sampleRate = recordingSampler.getSamplerate();
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, recordingSampler
                .getAudioEncoder());
            FileInputStream inputStream = new FileInputStream(getFile());
            int bytesAvailableToRead = (int) inputStream.getChannel().size();
            int bytesToSkip = calculateStartPlayPosition(bytesAvailableToRead);
            // The start is rounded up to an even index and the stop below is rounded down.
            if (bytesToSkip % 2 == 1)
            {
                bytesToSkip++;
            }
            int availableBytesToRead = calculateStopPlayPosition(bytesAvailableToRead);
            if (availableBytesToRead % 2 == 1)
            {
                availableBytesToRead--;
            }
            audioTrack =
                new AudioTrack(AudioManager.STREAM_MUSIC, recordingSampler.getSamplerate(), AudioFormat.CHANNEL_OUT_MONO, recordingSampler
                    .getAudioEncoder(), minBufferSize, AudioTrack.MODE_STREAM);
            audioTrack.play();
            byte[] bytes = new byte[minBufferSize];

            int bytesTotalRead = 0;
            boolean isSkippedAll = false;
            boolean isReadAll = false;
            int read;
            while ((read = inputStream.read(bytes)) != -1)
            {
                int start = 0;
                int end = read;
                // Counts 16-bit samples, not bytes, so it can be compared with the sample
                // positions from calculateStartPlayPosition and calculateStopPlayPosition. The last
                // buffer of the file counts only what read() returned.
                bytesTotalRead += read / 2; // convert byte to short
                // On the first buffer that reaches the start, its leading part is skipped by
                // turning the sample overshoot into a byte offset. Example: 640-sample buffers of
                // 1280 bytes reach 6400 after ten reads; a start of 6000 gives offset 1280 - 400 *
                // 2 = 480, and 800 bytes are written.
                if ((bytesTotalRead >= bytesToSkip) && !isSkippedAll)
                {
                    if (bytesToSkip > 0)
                    {
                        start = read - (bytesTotalRead - bytesToSkip) * 2; // convert short offset to bytes
                    }
                    // end is the length passed to AudioTrack.write, not an index.
                    end = read - start;
                    isSkippedAll = true;
                } else if (availableBytesToRead > 0 && bytesTotalRead >= availableBytesToRead)
                {
                    // The overshoot is in samples, so it is doubled to give bytes.
                    end = read - (bytesTotalRead - availableBytesToRead) * 2;
                    // Example: with 1280-byte buffers the stop of 18000 is passed at 18560, so
                    // 1280 - 560 * 2 = 160 bytes of the last buffer are played.
                    isReadAll = true;
                }
                if (isSkippedAll)
                {
                    audioTrack.write(bytes, start, end);
                }
                if (isReadAll)
                {
                    break;
                }
                // Checked after each write, so a stop request takes effect within one buffer.
                if (!isPlayingCut)
                {
                    break;
                }
            }
            // The track is released and the play icon reset on the UI thread, whether the loop
            // ended at the stop point, at end of file or by request.
            audioTrack.release();
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setPlayRecordButtonIcon(playEditedButton, R.drawable.play_tool);
                    isPlayingCut = false;
                }
            });
            inputStream.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void applyFileChanges()
    {
        try
        {
            // Copies the bytes between the markers from getFile into the TEMP file, copies that
            // over the trimmed PCM, and hands the trimmed PCM path to getCutWavAudio before
            // deleting TEMP. Any IOException is printed and the remaining steps are skipped.
            FileInputStream inputStream = new FileInputStream(getFile());
            File tempFile = new File(outputFile + RecordingSampler.TEMP_EXTENSION);
            FileOutputStream outputStream = new FileOutputStream(tempFile);
            int bytesAvailable = (int) inputStream.getChannel().size();
            int bytesToSkip = calculateStartPlayPosition(bytesAvailable) * 2; // convert it to byte
            if (bytesToSkip % 2 == 1)
            {
                bytesToSkip++;
            }
            int availableBytesToRead = calculateStopPlayPosition(bytesAvailable) * 2;  // convert it to bytes
            if (availableBytesToRead % 2 == 1)
            {
                availableBytesToRead--;
            }
            byte[] bitData = new byte[5 * 1024];

            int bytesTotalRead = 0;
            boolean isSkippedAll = false;
            boolean isReadAll = false;
            int read;
            while ((read = inputStream.read(bitData)) != -1)
            {
                int start = 0;
                int end = read;
                // Unlike playEditedFile, this counts bytes. With 5 KiB buffers the running total
                // is 5120, 10240, 15360, and so on; the last buffer of the file adds only what
                // read() returned, so no stale bytes are written after the audio.
                bytesTotalRead += read;
                if ((bytesTotalRead >= bytesToSkip) && !isSkippedAll)
                {
                    if (bytesToSkip > 0)
                    {
                        // Example: a start of 12000 bytes with 5120-byte reads is passed at 15360,
                        // so writing starts at offset 5120 - 3360 = 1760 and 3360 bytes are
                        // written, as a length for FileOutputStream.write.
                        start = read - (bytesTotalRead - bytesToSkip);
                    }
                    end = read - start;
                    isSkippedAll = true;
                } else if (availableBytesToRead > 0 && bytesTotalRead >= availableBytesToRead)
                {
                    // Example: a stop of 36000 bytes is passed at 40960, so only 5120 - 4960 = 160
                    // bytes of that buffer are written, ending the output at byte 36000.
                    end = read - (bytesTotalRead - availableBytesToRead);
                    if (end < 0)
                    {
                        end = read;
                    }
                    isReadAll = true;
                }
                if (isSkippedAll)
                {
                    outputStream.write(bitData, start, end);
                }
                if (isReadAll)
                {
                    break;
                }
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            // The output stream is closed before copyTempFiles reads TEMP, and TEMP is deleted
            // only after the trimmed PCM has been written and passed to the sampler.
            copyTempFiles();
            recordingSampler.getCutWavAudio(outputFile + RecordingSampler.PCM_TEMP_EXTENSION);
            tempFile.delete();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private void copyTempFiles() throws IOException
    {
        // Replaces the trimmed PCM with TEMP's contents, reading TEMP into one array the size of
        // the file; any existing destination is deleted first.
        File src = new File(outputFile + RecordingSampler.TEMP_EXTENSION);
        FileInputStream fis = new FileInputStream(src);
        File dst = new File(outputFile + RecordingSampler.PCM_TEMP_EXTENSION);
        if (dst.exists())
        {
            dst.delete();
        }
        FileOutputStream fos = new FileOutputStream(new File(outputFile + RecordingSampler.PCM_TEMP_EXTENSION));
        byte[] temp = new byte[(int) fis.getChannel().size()];
        fis.read(temp);
        fos.write(temp);
        fos.flush();
        fos.close();
        fis.close();
    }

    @Override
    protected void onContentViewSet()
    {
        super.onContentViewSet();
        // Sets the toolbar title from the page model once the content view is in place.
        setToolbarTitle(getToolbarTitle());
    }

    private void restartRecording()
    {
        // Starts a fresh session with a new base path, so the old file names are not reused; it
        // returns early with a log if the sampler is gone. The waveform is cleared, the sampler's
        // file re-initialised, the time text and controls reset to the start layout, and the
        // sampler started with its recording flag off in INITIAL, so the next record tap begins
        // recording.
        if (recordingSampler == null)
        {
            Logger.logE(TAG + " restartRecording. recordingSampler is null for some reason");
            return;
        }
        outputFile = generatePath();
        visualizerView.clear();
        recordingSampler.setPath(outputFile);
        try
        {
            recordingSampler.initFile();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        recordTime.setText(LocaleUtils.getInstance().getString(R.string.caption_record_time));
        setControlsVisibility(LocaleUtils.getInstance().getString(R.string.caption_tap_to_start), View.INVISIBLE);
        leftSideCuter.setVisibility(View.GONE);
        rightSideCuter.setVisibility(View.GONE);
        recordScreenContainer.setVisibility(View.VISIBLE);
        recordingSenderContainer.setVisibility(View.GONE);
        findViewById(R.id.record_buttons_container).setVisibility(View.VISIBLE);
        findViewById(R.id.edit_button_container).setVisibility(View.INVISIBLE);
        recordingSampler.setIsRecording(false);
        recordingSampler.startRecording();
        leftSelector.clear();
        recordState = RecordState.INITIAL;
    }

    /**
     * Page type used to look up the toolbar title; a subclass can override it to show another
     * page's title.
     */
    protected PageModel.Type getDrawerItemType()
    {
        return PageModel.Type.RECORD;
    }

    /**
     * Looks up the page of that type in the stored features model; the title is empty when the
     * model or the page is missing.
     */
    protected String getToolbarTitle()
    {
        PageModel page = null;
        PageModel.Type drawerItemType = getDrawerItemType();
        if (SollavoDataStore.getInstance().getFeaturesModel() != null)
        {
            page = SollavoDataStore.getInstance().getFeaturesModel().getPageModel(drawerItemType);
        }
        if (page != null)
        {
            return page.getTitle(this);
        }
        return "";
    }

    /**
     * Only clears the sampler's recording flag and leaves the sampler running, unlike
     * pauseRecording.
     */
    private void stopRecording()
    {
        if (recordingSampler != null)
        {
            recordingSampler.setIsRecording(false);
        }
    }

    /**
     * Clears the flag before stopping the sampler; resumeRecording uses the opposite order,
     * starting the sampler before setting the flag.
     */
    private void pauseRecording()
    {
        if (recordingSampler != null)
        {
            recordingSampler.setIsRecording(false);
            recordingSampler.stopRecording();
        }
    }

    private void resumeRecording()
    {
        if (recordingSampler != null)
        {
            recordingSampler.startRecording();
            recordingSampler.setIsRecording(true);
        }
    }

    /**
     * Only sets the flag, as the sampler was started earlier by initVoiceListener or
     * restartRecording; all four helpers do nothing once onDestroy has nulled the sampler.
     */
    private void startRecording()
    {
        if (recordingSampler != null)
        {
            recordingSampler.setIsRecording(true);
        }
    }

    /**
     * INITIAL goes to RECORDING on the first tap, and RECORDING and PAUSED alternate on later
     * taps. PAUSED goes to PLAYING when MediaPlayer starts and back when it stops. The cut button
     * sets EDITING, and displayRecordedAmplitude returns it to PAUSED.
     */
    private enum RecordState
    {
        INITIAL,
        RECORDING,
        PLAYING,
        PAUSED,
        EDITING
    }
}
