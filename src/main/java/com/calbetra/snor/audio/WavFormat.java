/*
 * Holds the PCM format of a recording (bits per sample, channel count and sample rate), each field
 * written through its own setter, which takes any value without checks.
 */
package com.calbetra.snor.audio;

/**
 * Describes the PCM format of a recording.
 */
public class WavFormat {
    private int bitsPerSample;
    private int channels;
    private int sampleRate;

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
