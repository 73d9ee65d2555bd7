package com.calbetra.snor.audio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PulseDecoderTest {

    /**
     * A swing from -4000 to 4000 that ends in three flat steps, then a fall to 0 and on to -4000,
     * each level held flat: only the first swing reaches 3200 on both sides of zero.
     */
    @Test
    public void flatStepsEndEveryPulse() {
        short[] samples = new short[80];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i < 20 ? -4000 : i < 40 ? 4000 : i < 60 ? 0 : -4000);
        }
        PulseDecoder decoder = new PulseDecoder();
        decoder.allocate(samples.length);
        decoder.pushSamples(samples, 0, samples.length);
        decoder.process();
        assertEquals(1, decoder.pulses.size());
    }
}
