/*
 * Runs audio capture as a RecordingLoop. onStart opens a mono 16-bit AudioRecord at 44100 Hz,
 * prepares the WAV format and a little-endian buffer, and then calls the subclass hook configure
 * before recording starts. Each onStep reads up to readBuffer.length samples and hands them to the
 * SampleProcessor, so configure must install one with setProcessor. onStop stops the recorder and
 * releases it.
 */
package com.calbetra.snor.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;

public abstract class AudioRecorder extends RecordingLoop {
    private WavFormat format;
    private AudioRecord recorder;
    private File outputFile;
    private LittleEndianBuffer buffer;
    private final short[] readBuffer;
    private SampleProcessor processor;
    private LevelListener levelListener;

    private static final String TAG = AudioRecorder.class.getName();
    private static final int Hz = 44100;
    private static final int minBufferSize = AudioRecord.getMinBufferSize(Hz, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);



    /**
     * The window length fixes how many samples each step reads and pushes to the processor at
     * once.
     */
    public AudioRecorder(int skippingWindowLength) {

        this.readBuffer = new short[skippingWindowLength];
    }

    protected abstract void configure();

    @Override
    protected void onStart() {

        // The buffer size is in bytes, two per 16-bit sample, and is never below the platform
        // minimum; a window of 11025 samples asks for 22050 bytes.
        final int bufferSize = this.readBuffer.length * 2 > minBufferSize ? this.readBuffer.length * 2 : minBufferSize;

        this.recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, Hz, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        this.format = new WavFormat();
        this.format.setBitsPerSample(16);
        this.format.setChannels(1);
        this.format.setSampleRate(Hz);

        this.buffer = new LittleEndianBuffer();

        this.configure();

        this.recorder.startRecording();
    }

    protected void setProcessor(SampleProcessor processor) {
        this.processor = processor;
    }

    public void setLevelListener(final LevelListener listener) {
        this.levelListener = listener;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    @Override
    protected void onStep() {

        int readSamples = this.recorder.read(this.readBuffer, 0, this.readBuffer.length);

        // AudioRecord.read returns zero or a negative error code when nothing was read, so only
        // positive counts reach the processor.
        if (readSamples > 0) {
            this.processor.pushSamples(this.readBuffer, 0, readSamples);
            this.processor.process();
        }
    }

    protected LevelListener getLevelListener() {
        return this.levelListener;
    }

    @Override
    protected void onStop() {
        this.recorder.stop();
        this.recorder.release();
    }
}
