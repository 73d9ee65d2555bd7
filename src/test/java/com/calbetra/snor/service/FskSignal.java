package com.calbetra.snor.service;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test helper: the sensor's signal on the headset socket. Each level goes out as a two-byte
 * little-endian packet of serial frames (start bit, 8 data bits LSB first, stop bit) at 300
 * baud, in phase-continuous FSK at 44.1 kHz: 1200 Hz marks, 2200 Hz spaces, idle at mark.
 */
public class FskSignal implements ShadowAudioRecord.AudioRecordSource {

    private static final int RATE = 44100;
    private static final int SAMPLES_PER_BIT = 147;

    private final short[] signal;
    private int position;
    private double phase;
    private int length;

    public FskSignal(int... levels) {
        signal = new short[RATE * 3];
        tone(true, RATE / 2);
        for (int level : levels) {
            frame(level & 0xFF);
            frame(level >> 8);
            tone(true, 30 * SAMPLES_PER_BIT);
        }
    }

    private void frame(int value) {
        tone(false, SAMPLES_PER_BIT);
        for (int bit = 0; bit < 8; bit++) {
            tone(((value >> bit) & 1) == 1, SAMPLES_PER_BIT);
        }
        tone(true, SAMPLES_PER_BIT);
    }

    private void tone(boolean mark, int samples) {
        double step = 2 * Math.PI * (mark ? 1200 : 2200) / RATE;
        for (int i = 0; i < samples; i++) {
            signal[length++] = (short) (16000 * Math.sin(phase));
            phase += step;
        }
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = 0; i < sizeInShorts; i++) {
            audioData[offsetInShorts + i] = position < length ? signal[position++] : 0;
        }
        return sizeInShorts;
    }
}
