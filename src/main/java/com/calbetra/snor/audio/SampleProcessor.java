/*
 * Consumer of audio chunks: pushSamples loads a chunk, and process then handles it.
 */
package com.calbetra.snor.audio;

public interface SampleProcessor {
    public void pushSamples(short[] source, int offset, int length);
    public void process();
}
