/*
 * Captures 16-bit mono 44.1 kHz microphone audio, feeds peak levels to a linked VisualizerView,
 * and writes raw samples to a .pcm file that becomes a .wav on stop. A background thread loops on
 * AudioRecord.read into the shared recordedBytes buffer and appends to the file only while
 * mIsRecording is set. A Timer samples that same buffer every mSamplingInterval ms and pushes its
 * peak to the view and the volume listener. Callers need setPath, initFile and link before
 * recording starts, then stopRecording or release; generateWaveFromRecorded redraws the waveform
 * of a saved file.
 */
package com.sollavo.v2.view.visualizer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingSampler {

    public static final String TEMP_EXTENSION = ".temp";
    public static final String PCM_TEMP_EXTENSION = "_temp.pcm";
    public static final String WAV_EXTENSION = ".wav";
    public static final String PCM_EXTENSION = ".pcm";

    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_BPP = 16;
    private static final int RECORDING_SAMPLE_RATE = 44100;

    /**
     * Period in milliseconds of the sampling Timer; it is read only when startRecording schedules
     * the task, so a change applies from the next start.
     */
    private int mSamplingInterval;
    private int mBufSize;
    /**
     * The reader thread fills this buffer and the Timer task reads it on another thread, measuring
     * whatever it holds at that moment.
     */
    private byte[] recordedBytes  ;
    /**
     * mIsListening keeps the reader thread looping; mIsRecording decides whether the audio read is
     * also written to the file. Both are read on the reader thread.
     */
    private volatile boolean mIsListening;
    private volatile boolean mIsRecording;
    private boolean isInitialized;
    private Timer mTimer;
    private AudioRecord mAudioRecord;
    private VisualizerView mVisualizerView;
    private CalculateVolumeListener mVolumeListener;
    /**
     * Base path without extension; the .pcm and .wav names are built by appending an extension to
     * it.
     */
    String bytesContainerPath;
    private Thread recorder;
    private FileOutputStream outputStreamWriter;

    public RecordingSampler() {
        mSamplingInterval = 40;
       initAudioRecord();
    }



    public void link(VisualizerView visualizerView) {
        mVisualizerView = visualizerView;
    }

    public void setVolumeListener(CalculateVolumeListener volumeListener) {
        mVolumeListener = volumeListener;
    }

    public void setSamplingInterval(int samplingInterval) {
        mSamplingInterval = samplingInterval;
    }

    public boolean isRecording() {
        return mIsRecording;
    }

    /**
     * Also forwards the flag to the view so new columns take the recording color, so link must
     * have been called first.
     */
    public void setIsRecording(boolean isRecording) {
        mIsRecording = isRecording;
        mVisualizerView.setIsRecording(isRecording);
    }

    /**
     * Uses exactly the platform's minimum buffer size for both AudioRecord and recordedBytes. A
     * non-positive size is an error code from getMinBufferSize, and a recorder not in
     * STATE_INITIALIZED cannot record; either case leaves isInitialized false, and startRecording
     * expects a working recorder.
     */
    private void initAudioRecord() {
        try {
            int bufSize = AudioRecord.getMinBufferSize(RECORDING_SAMPLE_RATE,RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
            if (bufSize <= 0) {
                isInitialized = false;
                return;
            }
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORDING_SAMPLE_RATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING, bufSize);

            if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mBufSize = bufSize;
                recordedBytes = new byte[mBufSize];
                isInitialized = true;
            } else {
                isInitialized = false;
            }
        } catch (final Exception e) {
            isInitialized = false;
            Log.e("VoiceRecorder", "Cannot initialize the AudioRecord", e);
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /*GENERATE FILE NAME*/
    private String generateFile(String filePath, String extension){
        return filePath + extension;
    }

    /**
     * Opens bytesContainerPath + .pcm for writing, truncating any existing file, after creating
     * missing parent directories. setPath must come first, and the reader thread writes to this
     * stream once mIsRecording is true.
     */
    public void initFile() throws FileNotFoundException {
        File mFile = new File(generateFile(bytesContainerPath, PCM_EXTENSION));

        if (!mFile.getParentFile().exists()) {
            mFile.getParentFile().mkdirs();
        }
        outputStreamWriter = new FileOutputStream(mFile);
    }

    public void setPath(String path){
        this.bytesContainerPath = path;
    }

    /**
     * A fresh Timer is needed each time because a cancelled Timer cannot schedule again.
     * mIsListening is set before the thread starts, or its loop would end at once.
     */
    public void startRecording() {
        mTimer = new Timer();
        mAudioRecord.startRecording();
        mIsListening = true;
        startRecorderThread();
    }

    /**
     * Returns at once only when neither listening nor recording is active; mIsRecording itself is
     * left unchanged here.
     */
    public void stopRecording() {
        if(!mIsListening && !mIsRecording){
            return;
        }
        mIsListening = false;
        if (mTimer != null) {
            mTimer.cancel();
        }
        // The reader thread ends after its current read; once it has, nothing writes to the .pcm
        // file and the microphone can stop until the next startRecording.
        try {
            if (recorder != null) {
                recorder.join();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        mAudioRecord.stop();
        // One final zero-amplitude column is pushed after audio stops, drawn at the minimum bar
        // height.
        mVisualizerView.receive(0);
        try {
            if(outputStreamWriter != null) {
                // Flushing first puts every written byte into the file that the WAV copy reads.
                // The .pcm stream stays open, so recording after a restart appends to it and the
                // next stop converts the whole file.
                outputStreamWriter.flush();
                writeWaveAudioFile(generateFile(bytesContainerPath, PCM_EXTENSION));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same output file as stopRecording, so calling it after a stop replaces that WAV.
     */
    public void getCutWavAudio(String pcmFileName) throws IOException {
        writeWaveAudioFile(pcmFileName);
    }


    /**
     * Treats the given file as raw PCM and writes bytesContainerPath + ".wav" as a 44-byte header
     * followed by a verbatim copy. The output name never depends on pcmFileName, and an empty
     * source writes nothing.
     */
    private void writeWaveAudioFile(String pcmFileName) throws IOException {

        FileInputStream in = new FileInputStream(new File(pcmFileName));
        getCountOfBytes(in);
        // counting consumed the stream, rewind before copying the data
        in.getChannel().position(0);

        if (in.getChannel().size() > 0) {

            FileOutputStream wavFileStream = new FileOutputStream(new File(generateFile(bytesContainerPath, WAV_EXTENSION)));
            // Lengths come from the file's size on disk. For example, an 88,200-byte PCM file
            // gives a data length of 88,200 and a RIFF length of 88,236, which is one second of
            // audio.
            getWaveFileHeader(wavFileStream, in.getChannel().size());
            byte[] data = new byte[1024]; // creating byte array to store audio data
            int len;
            while ((len = in.read(data)) != -1) {
                wavFileStream.write(data, 0, len);
            }
            wavFileStream.flush();
            wavFileStream.close();
        }
        in.close();
    }

    /**
     * Sums the bytes read in 1024-byte blocks until end of stream and leaves the stream positioned
     * at its end.
     */
    private int getCountOfBytes(FileInputStream fin) throws IOException {
        int len = 0;
        byte[] data = new byte[1024]; // creating byte array to store audio data

        int read;
        while ((read = fin.read(data)) != -1) {
            len += read;
        }
        return len;
    }

    /**
     * Rebuilds the waveform from bytesContainerPath + extension by splitting the file into one
     * chunk per view column and pushing each chunk's peak. An empty file leaves the view unchanged.
     */
    public void generateWaveFromRecorded(String extension) throws IOException {
        FileInputStream in = new FileInputStream(new File(generateFile(bytesContainerPath, extension)));
        // The view must already have a width, since a column count of 0 makes the division below
        // throw ArithmeticException.
        long countBlocks = mVisualizerView.getAmplitydeListSize();
        long streamSize = in.getChannel().size();

        if(streamSize == 0){
            in.close();
            return;
        }

        // For example, a 441,044-byte file over 216 columns gives 2,041 bytes, which is trimmed to
        // 2,040 so that each chunk holds whole 16-bit samples.
        int buffSize =  (int)(streamSize / countBlocks);
        if(buffSize % 2 != 0){
            --buffSize;
        }
        byte[] chunkBuf = new byte[buffSize];

        // Marks the view as recording so the pushed columns get the accent color; the flag stays
        // set after this method returns.
        mVisualizerView.setIsRecording(true);

        // skip header
        in.skip(44);
        // A file with fewer bytes than columns gives a chunk size of 0, which reads nothing, so
        // no column is pushed. The last chunk may be short, and only its bytes are measured.
        int read;
        while ((read = in.read(chunkBuf)) > 0) {
            int amplitude = getMaxAmplitude(chunkBuf, read);
            mVisualizerView.receive(amplitude);
        }
        in.close();
    }



    //PCM to WAVE
    private void getWaveFileHeader(FileOutputStream wavFileStream, long totalAudioLen) throws IOException {
        // The RIFF size field counts everything after its own 8 bytes: the 36 remaining header
        // bytes plus the audio data.
        long totalDataLen = totalAudioLen + 36;
        long longSampleRate = RECORDING_SAMPLE_RATE;
        int channels = 1;
        // Bytes per second: 16 bits × 44,100 Hz × 1 channel / 8 = 88,200.
        long byteRate = RECORDER_BPP * RECORDING_SAMPLE_RATE * channels / 8;
        byte[] audioDataHeaderValue = new byte[44];

        audioDataHeaderValue[0] = 'R'; // RIFF
        audioDataHeaderValue[1] = 'I';
        audioDataHeaderValue[2] = 'F';
        audioDataHeaderValue[3] = 'F';
        // Multi-byte fields are written little-endian, lowest byte first, as the WAV format
        // requires.
        audioDataHeaderValue[4] = (byte) (totalDataLen & 0xff);
        audioDataHeaderValue[5] = (byte) ((totalDataLen >> 8) & 0xff);
        audioDataHeaderValue[6] = (byte) ((totalDataLen >> 16) & 0xff);
        audioDataHeaderValue[7] = (byte) ((totalDataLen >> 24) & 0xff);
        audioDataHeaderValue[8] = 'W';// WAVEfmt
        audioDataHeaderValue[9] = 'A';
        audioDataHeaderValue[10] = 'V';
        audioDataHeaderValue[11] = 'E';
        audioDataHeaderValue[12] = 'f';// 'fmt '
        audioDataHeaderValue[13] = 'm';
        audioDataHeaderValue[14] = 't';
        audioDataHeaderValue[15] = ' ';
        audioDataHeaderValue[16] = 16;//Subchunk1Size For PCM. This is the size of the rest of the Subchunk which follows this number.
        audioDataHeaderValue[17] = 0;
        audioDataHeaderValue[18] = 0;
        audioDataHeaderValue[19] = 0;
        audioDataHeaderValue[20] = 1;// Audio format (1 is PCM)
        audioDataHeaderValue[21] = 0;
        audioDataHeaderValue[22] = (byte) channels;// Channels count
        audioDataHeaderValue[23] = 0;
        // 44,100 is 0x0000AC44, so these four bytes are 0x44, 0xAC, 0x00, 0x00.
        audioDataHeaderValue[24] = (byte) longSampleRate;// SampleRate
        audioDataHeaderValue[25] = (byte) (longSampleRate >> 8);
        audioDataHeaderValue[26] = (byte) (longSampleRate >> 16);
        audioDataHeaderValue[27] = (byte) (longSampleRate >> 24);
        audioDataHeaderValue[28] = (byte) (byteRate & 0xff);
        audioDataHeaderValue[29] = (byte) ((byteRate >> 8) & 0xff);
        audioDataHeaderValue[30] = (byte) ((byteRate >> 16) & 0xff);
        audioDataHeaderValue[31] = (byte) ((byteRate >> 24) & 0xff);
        // Block align is the number of bytes per sample frame: 1 × 16 / 8 = 2.
        audioDataHeaderValue[32] = (byte) (channels * RECORDER_BPP / 8);// block align
        audioDataHeaderValue[33] = 0;
        audioDataHeaderValue[34] = RECORDER_BPP;// bits per sample
        audioDataHeaderValue[35] = 0;
        audioDataHeaderValue[36] = 'd';
        audioDataHeaderValue[37] = 'a';
        audioDataHeaderValue[38] = 't';
        audioDataHeaderValue[39] = 'a';
        // Only the low 32 bits of the audio length fit in this field.
        audioDataHeaderValue[40] = (byte) (totalAudioLen & 0xff);
        audioDataHeaderValue[41] = (byte) ((totalAudioLen >> 8) & 0xff);
        audioDataHeaderValue[42] = (byte) ((totalAudioLen >> 16) & 0xff);
        audioDataHeaderValue[43] = (byte) ((totalAudioLen >> 24) & 0xff);

        wavFileStream.write(audioDataHeaderValue, 0, 44);
    }


    /**
     * The thread runs at background priority and checks mIsListening only between reads, so a stop
     * takes effect after the current read returns.
     */
    private void startRecorderThread() {
        recorder = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                while (mIsListening) {
                    final int read = mAudioRecord.read(recordedBytes, 0, mBufSize);
                    try {
                        // Audio read while listening but not recording is dropped, so the view
                        // keeps moving without the file growing. A negative read is an error code
                        // and holds no audio.
                        if(mIsRecording && read > 0) {
                            outputStreamWriter.write(recordedBytes, 0, read);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("VoiceRecorder", "Cannot write data to .pcm file");
                    }
                }

            }
        });

        recorder.start();
        Log.d("VoiceRecorder", "Started thread to listen the voice");
        // The Timer starts right after the thread, so its first tick at delay 0 may measure a
        // buffer that still holds zeros or the previous session's audio.
        runRecording();
    }

    private void runRecording() {
        mTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // Measures the whole buffer regardless of how many bytes the last read
                        // returned. It runs on the Timer's thread, which is why receive hands its
                        // work to the main thread.
                        int amplitude = getMaxAmplitude(recordedBytes, mBufSize);
                        mVisualizerView.receive(amplitude);
                        if(mVolumeListener != null) {
                            mVolumeListener.onCalculateVolume(amplitude);
                        }
                    }
                }, 0 , mSamplingInterval );
    }

    /**
     * Treats the first size bytes as little-endian 16-bit samples and returns the largest
     * magnitude, ignoring an odd trailing byte. Example: bytes 0x00, 0x80 form -32768, whose
     * absolute value 32768 is the largest possible result.
     */
    private int getMaxAmplitude(byte[] buffer, int size) {
        int amplitude = 0;
        short[] shorts = new short[size / 2];
        // turn little endian byte pairs into shorts
        for ( int i = 0; i < shorts.length; i += 1 ) {
            shorts[i] = getShort(buffer[i*2], buffer[2*i+1]);
        }

        // find the largest absolute sample value
        for ( int i = 0; i < shorts.length; i++ ) {
            if(Math.abs(shorts[i]) > amplitude) {
                amplitude = Math.abs(shorts[i]);
            }
        }

        return amplitude;
    }

    public int getAudioEncoder(){
        return RECORDER_AUDIO_ENCODING;
    }

    public int getBPP(){
        return RECORDER_BPP;
    }

    public int getChanel(){
        return RECORDER_CHANNELS;
    }

    public int getSamplerate(){
        return RECORDING_SAMPLE_RATE;
    }

    public int getBufferSize(){
        return mBufSize;
    }

    /**
     * Stops capture, closes the .pcm stream, deletes the .pcm file so that only a .wav already
     * written remains, then frees the microphone. After this mAudioRecord is null, so a new
     * RecordingSampler is needed to record again.
     */
    public void release(){
        stopRecording();
        try {
            if(outputStreamWriter != null) {
                outputStreamWriter.close();
            }
            File mFile = new File(generateFile(bytesContainerPath, PCM_EXTENSION));
            if(mFile.exists()) {
                mFile.delete();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        if(mAudioRecord != null) {
            mAudioRecord.release();
        }
        mAudioRecord = null;
        mTimer = null;
    }

    private short getShort(byte argB1, byte argB2) {
        // The low byte is masked to stop sign extension, while the high byte's sign carries into
        // the short. For example, 0xFF, 0xFF gives -1, and 0x34, 0x12 gives 0x1234.
        return (short)((argB1 & 0xff) | (argB2 << 8));
    }

    /**
     * Receives each sampled peak, from 0 to 32768, on the Timer thread rather than the main
     * thread.
     */
    public interface CalculateVolumeListener {
        void onCalculateVolume(int volume);
    }
}
