/*
 * Installs a PulseDecoder as the sample processor and passes decoder events on to the optional
 * LevelListener. Each onBit value goes to onLevel. A frame of one or two bytes is turned into an
 * integer for onValue. Overflowed data is dropped.
 */
package com.calbetra.snor.audio;

public class DecodingRecorder extends AudioRecorder implements PulseDecoder.FrameListener, PulseDecoder.EventListener {
    private static final String TAG = DecodingRecorder.class.getName();
    private Marker marker;
    public DecodingRecorder() {
        // The read length matches the decoder's 11025-sample allocation, since pushSamples copies
        // each read into that array.
        super(11025);
    }

    // Creates the decoder and connects it to this recorder.
    @Override
    protected void configure(){
        PulseDecoder decoder = new PulseDecoder();
        this.marker = new DefaultMarker();
        decoder.allocate(11025);
        decoder.setListener (this);
        decoder.setFrameListener (this);
        this.setProcessor(decoder);
    }

    @Override
    public void onBit(int level) {
        if (this.getLevelListener() != null) this.getLevelListener().onLevel(level);
    }

    @Override
    public void onOverflow(byte[] data, int length) {

    }

    @Override
    public void onFrame(byte[] data, int length) {

        // Frames longer than two bytes are not reported.
        if (length < 3) {

            // Linearize data bytes into integer (up to 2 bytes).
            int extracted = 0;
            for (int i = 0; i < length; ++i) {
                // Bytes are little-endian, so data {0x34, 0x12} yields 0x1234, which is 4660;
                // masking with 0xFF stops sign extension.
                extracted |= (data[i] & 0xFF) << (8*i);
            }

            if (this.getLevelListener() != null) this.getLevelListener().onValue(extracted);
        }
    }
}
