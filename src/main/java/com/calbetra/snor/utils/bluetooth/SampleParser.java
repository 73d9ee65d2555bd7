/*
 * Turns raw 16-bit readings into 10-bit samples. Readings whose high byte exceeds 3, and jumps
 * outside the AppState.maxDelta/maxRise window, are replaced by the last accepted sample.
 */
package com.calbetra.snor.utils.bluetooth;

import com.calbetra.snor.utils.AppState;

public class SampleParser {

    private int lastSample;


    public int filter(int data) {
        // Warm-up lasts until packetLimit*8 flagged readings have been seen, 16 with the defaults,
        // because only flagged readings raise the shared static counter.
        if (AppState.packetCount < AppState.packetLimit * 8) {
            if ((data & 0xFF00) >> 8 > 3) {
                AppState.packetCount++;
                return data;
            }
            data &= 1023;
            this.lastSample = data;
            return data;
        } else if ((data & 0xFF00) >> 8 > 3) {
            data = this.lastSample;
            this.lastSample = data >= 0 ? data : 0;
            return this.lastSample;
        } else {
            data &= 1023;
            // With lastSample 500 and maxRise 256, a reading of 760 is at least 756, so 500 is
            // returned.
            if (data <= this.lastSample - AppState.maxDelta || data >= this.lastSample + AppState.maxRise) {
                data = this.lastSample;
                return data >= 0 ? data : 0;
            } else {
                this.lastSample = data >= 0 ? data : 0;
                return this.lastSample;
            }
        }
    }

}
