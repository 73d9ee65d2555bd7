package com.calbetra.snor.audio;

// IIR filter of order 6 with fixed coefficients, applied sample by sample.
public class IirFilter {

    // Feed-forward coefficients.
    private static final float[] numerator = {0.0008664255f, 0f, -0.0025992766f, 0f, 0.0025992766f, 0f, -0.0008664255f};
    // Feedback coefficients.
    private static final float[] denominator = {1.0f, -5.465357f, 12.579896f, -15.607861f, 11.009013f, -4.186186f, 0.6705879f};
    // Previous inputs.
    private float[] xHistory = new float[numerator.length];
    // Previous outputs.
    private float[] yHistory = new float[denominator.length];

    // Filters one 16 bit sample and returns the filtered sample.
    public short filter(final short input) {


        // Positive and negative inputs scale separately, so both -32768 and 32767 map to magnitude
        // 1.
        float xPrime;
        if (input >= 0) {
            // Scale positive values by 1 / 32767.
            xPrime = input * 3.051851e-5f;

        } else {
            // Scale negative values by 1 / 32768.
            xPrime = input * (1.0f / 32768.0f);
        }

        // Shifts both histories one step; slot k then holds the value from k samples back.
        for (int i = xHistory.length-1; i > 0; i--) {
            xHistory[i] = xHistory[i - 1];
            yHistory[i] = yHistory[i - 1];
        }

        // The histories persist across calls, so one instance must see one continuous stream.
        xHistory[0] = xPrime;
        // x[n] * b_0
        yHistory[0] = xPrime * numerator[0];

        // Add the weighted previous inputs and subtract the weighted previous outputs.
        for (int i = 1; i <= 6; i++) {
            // b[k] * x[n-k] - a[k] * y[n-k]
            float aggregate = numerator[i] * xHistory[i] - denominator[i] * yHistory[i];
            yHistory[0] += aggregate;
        }

        // Scales back with the same split as the input.
        return (short)(yHistory[0] >= 0.0f ? yHistory[0] * 32767f : yHistory[0] * 32768f);
    }
}
