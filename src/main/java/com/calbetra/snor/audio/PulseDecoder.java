package com.calbetra.snor.audio;

import android.util.Log;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Decodes SNOR sound into packages of bytes.
 */
class PulseDecoder implements SampleProcessor {

    private static final String TAG = PulseDecoder.class.getName();
    /**
     * Edges found so far; after each chunk the unprocessed ones are moved to the front, and
     * bitCount counts the used slots.
     */
    private Sample[] bits;
    private int bitCount;
    private short[] samples;
    private int sampleCount;
    private int position;
    /**
     * Edges below this index came from earlier chunks, so their sample indexes belong to an older
     * buffer.
     */
    private int prevBoundary;
    private FrameListener frameListener;
    private EventListener listener;
    private int threshold;
    /**
     * Bits seen past the stop bit; trackSilence weighs each one as three signal positions.
     */
    private int extraBits;
    /**
     * Consecutive silent positions, carried from one call to the next.
     */
    private int silentRun;
    /**
     * Samples since the last edge at the end of the previous chunk, so edge spacing continues
     * across chunks.
     */
    private int tailOffset;
    /**
     * Searching calls counted since the preamble was last found or the message last shown.
     */
    private int pauseCount = 0;
    /**
     * Once all 16 bytes are filled, decodeBits hands them to frameListener.
     */
    private final byte[] frameBuffer = new byte[16];
    private int frameLength = 0;
    private boolean seekingStart = true;
    private final IirFilter filter = new IirFilter();
    /**
     * Kept across chunks so highs and lows keep alternating over chunk boundaries.
     */
    private boolean expectHigh = true;
    /**
     * Once set, samples are filtered on push and pulse analysis is skipped; reset leaves it
     * unchanged.
     */
    private boolean filterEnabled = false;
    List<Pulse> pulses;
    /**
     * Seventeen amplitude bands of 2000 each, refilled by computeThreshold.
     */
    List<List<Pulse>> pulseGroups;

    /**
     * One threshold crossing: value -1 for rising, 1 for falling, its sample index within its
     * chunk, and the samples since the previous crossing.
     */
    private static class Sample {

        private byte value;

        private int index = -1;

        private int duration = 0;

        public Sample() {

        }

        public int getIndex() {
            return index;
        }

        public void setValue(byte value) {
            this.value = value;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public byte getValue() {
            return value;
        }

        public void setDuration(int value) {
            this.duration = value;
        }

        public int getDuration() {
            return this.duration;
        }

        @Override
        public String toString() {

            return String.format("%1$d: %2$d(%3$d)", this.value, this.index, this.duration);
        }
    }

    // Stores the edge value, its sample index and duration into the next free slot of bits.
    private void addEdge(int index, byte edge, int duration) {

        // The caller must leave a free slot. Edges are at least 6 samples apart, so a chunk of
        // 11025 samples adds at most 1838 of the 3675 slots allocate makes.
        this.bits[this.bitCount].setValue(edge);
        this.bits[this.bitCount].setIndex(index);
        this.bits[this.bitCount].setDuration(duration);

        this.bitCount++;
    }

    private void log(String message) {
        Log.i("Tracer0", this.getClass().getSimpleName() + " " + message);
    }

    /**
     * A run of samples on one slope, with its extremes on each side of zero.
     */
    private static class Pulse {

        /**
         * positive is left alone; the idle state sets it before the pulse is used again.
         */
        public void reset() {
            this.minLow = 0;
            this.maxHigh = 0;
            this.length = 0;
            this.startIndex = 0;
        }

        /**
         * The smaller side of the swing: maxHigh 5000 with minLow -4000 gives 4000.
         */
        public int peakAmplitude() {
            return this.maxHigh > -this.minLow ? -this.minLow : this.maxHigh;
        }

        public boolean positive;

        public int startIndex;

        public int minLow;

        public int maxHigh;

        public int length;
    }

    // onBit receives a string resource id of a message to show, onFrame receives decoded bytes.
    public interface EventListener {
        void onBit(int bit);
        /**
         * data stays the decoder's buffer and is reused after the call; length counts the valid
         * bytes.
         */
        void onFrame(byte[] data, int length);
    }

    /**
     * data is the decoder's own buffer, reused for later frames, so copy what must be kept.
     */
    public interface FrameListener {
        void onOverflow(byte[] data, int length);
    }

    // Extends the pulse by one sample and tracks its highest positive value.
    private static void extendPositive(Pulse pulse, int value) {

        pulse.length += 1;

        if (value >= 0) {

            if (pulse.maxHigh < value) {
                pulse.maxHigh = value;
            }
        }
    }

    // Skips bits until the start of a package is found.
    private void seekPreamble(int startIndex) {

        this.position = startIndex;

        // While searching, a run of signal positions must cover 2205 samples, 50 ms at 44100 Hz;
        // once found, later calls only refresh the connected state.
        if (this.seekingStart) {

            this.log("skipToPackageStart");

            int pauseCeeling = 0;
            int pauseSamples = 0;

            for (; this.position < this.bitCount; ++this.position) {

                // Preamble starts as bunch of tones or pauses stacked against
                // each other.
                if (this.hasSignal()) {

                    pauseSamples += this.bits[this.position].getDuration();

                    if (pauseSamples > pauseCeeling) {
                        pauseCeeling = pauseSamples;
                    }

                    // Stop once the marks add up to enough samples.
                    if (pauseSamples >= 2205) {

                        this.seekingStart = false;

                        break;
                    }
                } else {
                    // A silent position breaks the run, so the counted samples must be
                    // consecutive.
                    pauseSamples = 0;
                }
            }

            // Incremented on every searching call, including the one whose loop found the
            // preamble.
            this.pauseCount += 1;

            // Only display message after repeatedly failing to detect it.
            if (this.pauseCount >= 25) {

                if (this.listener != null) {
                    this.listener.onBit(R.string.reconnect_device_msg);
                }

                this.pauseCount = 0;
            }


            // Reported as disconnected on each searching call.
            this.getSettings().setConnected(false);

            Log.v(TAG, String.format("Max found puase mark samples: %d", pauseCeeling));
        } else {

            this.pauseCount = 0;
            this.getSettings().setConnected(true);
        }

        this.trackSilence();                // Skip trailing part of preamble.
    }

    // Extends the pulse by one sample and tracks its lowest negative value.
    private static void extendNegative(Pulse pulse, int value) {

        pulse.length += 1;

        if (value < 0) {

            if (pulse.minLow > value) {
                pulse.minLow = value;
            }
        }
    }

    // Splits the samples into rising and falling pulses and keeps those
    // with sufficient amplitude.
    private void findPulses() {

        // State of the automata that manages pulse discovery.
        final int idle = 0;
        final int positivePulse = 1;
        final int negativePulse = 2;

        // Kept pulses are stored by reference, so a new object replaces each one added; rejected
        // pulses are reset and reused.
        PulseDecoder.Pulse pulse = new PulseDecoder.Pulse();
        this.pulses.clear();

        int state = idle;
        int ignoredSamples = 0;

        // Previous sample, used to measure the slope.
        short prev = this.samples[0];
        // Starts at 1 because each step compares against the previous sample; with fewer than two
        // samples nothing is found.
        for (int sampleIndex = 1; sampleIndex < this.sampleCount; ++sampleIndex) {

            short current = this.samples[sampleIndex];

            // Based on  previous and current data manage discovery state
            switch (state) {
                case idle:

                    // Start discovery at any first notable slope.
                    pulse.startIndex = sampleIndex - 1;
                    pulse.length = 1;

                    // 327 is about 1% of 32767; smaller steps count as flat.
                    if (current > prev && current - prev >= 327) {

                        if (prev < 0) {
                            pulse.minLow = prev;
                        }

                        if (current >= 0) {
                            pulse.maxHigh = current;
                        }

                        pulse.positive = true;
                        state = positivePulse;
                        prev = current;

                    } else if (current < prev && prev - current >= 327) {

                        if (current < 0) {
                            pulse.minLow = current;
                        }

                        if (prev >= 0) {
                            pulse.maxHigh = prev;
                        }

                        pulse.positive = false;
                        state = negativePulse;
                        prev = current;

                    } else {

                        // Keep idling further until slope is actually changing.
                        prev = current;
                    }

                    break;

                case positivePulse:

                    if (Math.abs(current - prev) >= 327) {

                        // Some slope change detected.
                        if (current < prev) {

                            // Only pulses reaching 3200 both above and below zero are kept.
                            if (pulse.maxHigh >= 3200
                                    && pulse.minLow <= -3200) {
                                this.pulses.add(pulse);
                                pulse = new PulseDecoder.Pulse();
                            } else {
                                pulse.reset();
                            }

                            --sampleIndex;           // Don't skip already checked sample.
                            state = idle;
                            ignoredSamples = 0;

                        } else {

                            // Current is still increasing, until it drops.
                            extendPositive(pulse, current);
                            ignoredSamples = 0;
                            prev = current;
                        }

                    } else {

                        // Three flat steps in a row end the pulse; one or two are taken as
                        // glitches and included.
                        if (++ignoredSamples == 3) {

                            if (pulse.maxHigh >= 3200
                                    && pulse.minLow <= -3200) {
                                pulse.length -= 3;         // Remove 3 ignored samples at the tail.
                                this.pulses.add(pulse);
                                pulse = new PulseDecoder.Pulse();
                            } else {
                                pulse.reset();
                            }

                            // Flat steps at 10, 11 and 12 set the index to 9, so the loop resumes
                            // at 10 with prev taken from 9. The index stays at least 1, since
                            // three samples followed the pulse start.
                            sampleIndex -= 3;        // Let the idle state redo analysis on rejected samples.
                            prev = this.samples[sampleIndex];
                            state = idle;
                            ignoredSamples = 0;

                        } else {

                            // Keep ignoring if possibly (false sample injected).
                            extendPositive(pulse, current);
                            prev = current;
                        }
                    }
                    break;

                case negativePulse:

                    // Logic here is mirrored against positivePulse.
                    if (Math.abs(current - prev) >= 327) {

                        if (current > prev) {

                            if (pulse.maxHigh >= 3200
                                    && pulse.minLow <= -3200) {
                                this.pulses.add(pulse);
                                pulse = new PulseDecoder.Pulse();
                            } else {
                                pulse.reset();
                            }

                            --sampleIndex;
                            state = idle;
                            ignoredSamples = 0;

                        } else {

                            extendNegative(pulse, current);
                            prev = current;
                            ignoredSamples = 0;
                        }

                    } else {

                        if (++ignoredSamples == 3) {

                            // Roll back 3 extra samples at tail.
                            if (pulse.maxHigh >= 3200
                                    && pulse.minLow <= -3200) {
                                pulse.length -= 3;
                                this.pulses.add(pulse);
                                pulse = new PulseDecoder.Pulse();
                            } else {
                                pulse.reset();
                            }

                            // Let the idle state redo analysis on rejected samples.
                            sampleIndex -= 3;
                            prev = this.samples[sampleIndex];
                            state = idle;
                            ignoredSamples = 0;

                        } else {

                            extendNegative(pulse, current);
                            prev = current;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Derives the detection threshold from this chunk's pulses. Peak amplitudes are banded by
     * 2000, bands are taken largest first until they hold 80% of the pulses, and their mean
     * amplitude picks the mode.
     */
    private void computeThreshold() {

        for (int groupIndex = 0; groupIndex < this.pulseGroups.size(); ++groupIndex) {
            // Bands are emptied and refilled by amplitude on each call, so the order left by the
            // last sort does not matter.
            this.pulseGroups.get(groupIndex).clear();
        }

        for (PulseDecoder.Pulse pulse : this.pulses) {

            // Assign into group with fixed step of amplitudes.
            final int peakAmplitude = pulse.peakAmplitude();
            // Peaks never exceed 32767, so the band index is at most 16.
            final int groupIndex = peakAmplitude / 2000;

            this.pulseGroups.get(groupIndex).add(pulse);
        }

        Collections.sort(this.pulseGroups, new Comparator<List<Pulse>>() {

            public int compareBySize(List<Pulse> o1, List<Pulse> o2) {

                int difference = o1.size() - o2.size();

                // Larger bands come first; equal sizes keep their order, since Collections.sort is
                // stable.
                return difference > 0 ? -1 : difference == 0 ? 0 : 1;
            }

            @Override
            public int compare(List<Pulse> o1, List<Pulse> o2) {
                return this.compareBySize(o1, o2);
            }
        });

        int totalPulses = 0;
        // Truncated: 7 pulses give a target of 5, and one pulse gives a target of 0.
        int targetPulses = (int) (this.pulses.size() * 0.8);
        int greatestGroup;

        for (greatestGroup = 0; greatestGroup < this.pulseGroups.size(); ++greatestGroup) {

            totalPulses += this.pulseGroups.get(greatestGroup).size();

            if (totalPulses >= targetPulses) {
                break;
            }
        }

        long amplitudeSum = 0;

        for (int groupIndex = 0; groupIndex <= greatestGroup; ++groupIndex) {

            for (PulseDecoder.Pulse pulse : this.pulseGroups.get(groupIndex)) {
                amplitudeSum += pulse.peakAmplitude();
            }
        }

        // pulses is non-empty here and the first band after sorting is the largest, so totalPulses
        // is at least 1.
        this.threshold = (int) ((float) amplitudeSum / totalPulses);

        // 13106.8 is 40% of 32767.
        if (this.threshold >= 13106.800000000001) {

            this.threshold = 6000;

        } else if (this.threshold < 3200) {

            // Disable signal detection.
            this.threshold = 0;

        } else {

            // Normal decoding enabled.
            this.threshold = 3600;
            this.filterEnabled = true;

            // The current chunk was pushed unfiltered, so it is filtered here before edges are
            // detected.
            this.applyFilter();
        }
    }

    // Applies digital filter to samples in place.
    private void applyFilter() {

        // The filter keeps state between samples, so each sample must pass through it once and in
        // order.
        for (int index = 0; index < this.sampleCount; ++index) {
            this.samples[index] = this.filter.filter(this.samples[index]);
        }
    }

    // Records an edge each time the signal crosses the threshold in the expected direction.
    private void detectEdges() {

        // With tailOffset 24, an edge at index 10 gets duration 34.
        int edgeIndex = -this.tailOffset;

        for (int sampleIndex = 0; sampleIndex < this.sampleCount; ++sampleIndex) {

            short sampleValue = this.samples[sampleIndex];

            if (expectHigh) {
                // An edge needs at least 6 samples since the previous one.
                if (sampleValue >= this.threshold && sampleIndex - edgeIndex >= 6) {
                    // (byte) 0xFF is -1.
                    this.addEdge(sampleIndex, (byte) 0xFF, sampleIndex - edgeIndex);
                    expectHigh = false;
                    edgeIndex = sampleIndex;
                }
            } else {
                if (sampleValue <= -this.threshold && sampleIndex - edgeIndex >= 6) {
                    this.addEdge(sampleIndex, (byte)1, sampleIndex - edgeIndex);
                    expectHigh = true;
                    edgeIndex = sampleIndex;
                }
            }
        }

        // Allow borders for next fragment to be detected back.
        this.tailOffset = this.sampleCount - edgeIndex - 1;
    }

    /**
     * Turns edges into frames. Edges left after the last complete frame stay at the front of bits
     * for the next chunk.
     */
    private void decodeBits() {

        this.seekPreamble(0);

        while (this.position < this.bitCount) {

            int currentPosition = this.position;

            try {
                // The edges ran out inside a frame; it is decoded again from its start once more
                // edges arrive.
                this.decodeFrame();
            } catch (BufferUnderflowException e) {

                // Revert position to where new data will be appended.
                this.position = currentPosition;
                break;
            } catch (DecodeException e) {

                Log.v(TAG, "data bits error", e);
                this.frameLength = 0;
                this.seekingStart = true;
                // On a bad start or stop bit, the partial buffer is discarded and the preamble is
                // searched from here.
                this.seekPreamble(this.position);
            }

            // A full buffer is handed over before the next frame writes past its end.
            if (this.frameLength == this.frameBuffer.length) {

                this.flushOverflow();
            }

            this.trackSilence();
        }

        // Move unprocessed bits to the beginning of array.
        if (this.position < this.bitCount) {

            int remainingBits = this.bitCount - this.position;

            for (int from = this.position, to = 0; to < remainingBits; ++from, ++to) {
                // Sample indexes still refer to the old chunk; prevBoundary makes decodeFrame use
                // durations for these instead.
                this.bits[to].setIndex(this.bits[from].getIndex());
                this.bits[to].setValue(this.bits[from].getValue());
                this.bits[to].setDuration(this.bits[from].getDuration());
            }

            this.bitCount = remainingBits;

        } else {
            this.bitCount = 0;
        }
    }

    // Skip trailing part of current data portion and handle end of
    // transmission.
    private void trackSilence() {

        // Fifteen signal positions in a row end the package and emit any pending bytes; six silent
        // ones step back and stop. Each extra bit counts as three signal positions, so extraBits 5
        // starts at 15.
        int silence = this.silentRun;
        int leadingZeros = this.extraBits * 3;

        for (; this.position < this.bitCount; ++this.position) {

            if (this.hasSignal()) {

                leadingZeros += 1;
                silence = 0;

                if (leadingZeros >= 15) {

                    // Package is ended.
                    silence = 0;
                    this.extraBits = 0;

                    if (this.frameLength > 0) {
                        this.emitFrame();
                    }
                }
            } else {

                leadingZeros = 0;
                this.extraBits = 0;
                silence += 1;

                // Silence reaching 6 at position 20 steps back to 15, the first silent position,
                // which decodeFrame then reads as a pause.
                if (silence == 6) {

                    // Return back to leading pause, in case data was wrongly
                    // detected as just high edge (with large period of noise
                    // that looks like real pause).
                    this.position -= silence - 1;

                    if (this.position < 0) {
                        this.position = 0;
                    }

                    // Silence is counted anew after stepping back.
                    silence = 0;

                    break;
                }
            }
        }

        this.silentRun = silence;
    }

    /**
     * A position is signal when its gap and the next add up to 28 samples or more, or the next two
     * do; gaps of 10 and 18 qualify. The last position never is.
     */
    private boolean hasSignal() {

        boolean signal =
                this.position < this.bitCount - 1 && (this.bits[this.position].getDuration()
                        + this.bits[this.position + 1].getDuration() >= 28
                        || this.position < this.bitCount - 2 && this.bits[this.position + 1].getDuration()
                        + this.bits[this.position + 2].getDuration() >= 28);

        return signal;
    }

    private ConnectionManager getSettings() {
        return ConnectionManager.getInstance();
    }

    // Decodes one serial frame: a start bit (pause), 8 data bits and a stop bit (tone).
    private void decodeFrame() throws DecodeException {

        boolean finished = false;
        // Minimum count of positions without signal that form a bit.
        final int PAUSE_BORDER = 6;
        // Minimum count of positions with signal that form a bit.
        final int TONE_BORDER = 3;
        int bitIndex = 0;               // Bit currently being decoded, including leading and trailing.
        int pauseBits = 0;              // Number of consecutive positions without signal.
        int toneBits = 0;               // Number of consecutive positions with signal.

        for (; this.position < this.bitCount; ++this.position) {

            if (this.hasSignal()) {

                if (pauseBits > 0) {
                    finished = true;             // Positive edge closes bit 0.

                } else {
                    ++toneBits;
                }

            } else {

                if (toneBits > 0) {
                    finished = true;             // Negative edge closes bit 1.

                } else {
                    ++pauseBits;
                }
            }

            // Wait until a level change or the end of data.
            if (!finished && this.position != this.bitCount - 1) {
                continue;
            }

            // Tone when pauses are at most 1.75 times the tone run: 4 tone and 7 pause positions
            // still count as tone.
            boolean toneLevel = 4 * pauseBits <= 7 * toneBits;

            // Shorter runs add no bit and leave the counters as they are.
            if (pauseBits >= PAUSE_BORDER || toneBits >= TONE_BORDER) {

                if (bitIndex == 0 && toneLevel) {
                    throw new DecodeException("Wrong start bit");
                }

                if (bitIndex == 9 && !toneLevel) {
                    throw new DecodeException("Wrong stop bit");
                }

                if (bitIndex == 0) {
                    // frameLength is below 16 here because decodeBits flushes a full buffer after
                    // every frame.
                    this.frameBuffer[this.frameLength] = 0;
                }

                // For a pause the span is measured over the pause positions.
                if (!toneLevel) {
                    toneBits = pauseBits;
                }

                // Calculate sum of all classified samples in consequent span.
                int classifiedSamples;

                // Span reaches into bits kept from previous chunks: sum their durations.
                if (this.prevBoundary > 0 && this.prevBoundary >= this.position - toneBits) {

                    classifiedSamples = 0;
                    // Walks back toneBits positions from the current one.
                    for (int j = 0, k = this.position; j < toneBits; ++j, --k) {
                        classifiedSamples += this.bits[k].getDuration();
                    }

                } else {

                    // Span lies within the current chunk: use sample indexes.
                    toneBits -= 1;
                    // Edges at indexes 100, 120 and 140, the first lasting 20, give 140 - 100 + 20
                    // + 1 = 61 samples.
                    int secondEdge = this.position - toneBits;
                    Sample second = this.bits[secondEdge];

                    classifiedSamples = this.bits[this.position].getIndex()
                            - second.getIndex() + second.getDuration() + 1;

                }

                // Round the span to a count of bits, at least one.
                int bitsPass = classifiedSamples / 147;

                // 147 samples per bit is 300 bits per second at 44100 Hz. Remainders of 73 or more
                // round up, so 370 samples give 3 bits and 50 give 1.
                if (classifiedSamples % 147 >= 73) {

                    bitsPass += 1;

                } else if (bitsPass == 0) {

                    bitsPass = 1;
                }

                // Skip leading bit without applying anything.
                if (bitIndex == 0 && bitsPass > 1) {
                    // A long start pause also carries data zeros: it uses up the start bit and
                    // continues with data bits.
                    bitIndex += 1;
                    bitsPass -= 1;
                }

                final boolean satisfied;

                // Bits beyond the frame are remembered as extra bits.
                if (bitIndex + bitsPass > 10) {

                    // bitIndex 8 with 20 bits leaves 18 extra bits, enough to end the package, and
                    // clips the run to 2 so it stops at the stop bit.
                    this.extraBits = bitIndex + bitsPass - 10;
                    satisfied = this.extraBits >= 15;
                    bitsPass = 10 - bitIndex;

                } else {
                    this.extraBits = 0;
                    satisfied = false;
                }

                if (bitIndex > 0 && bitIndex < 9) {

                    // Data bits 1 to 8 fill byte bits 0 to 7, least significant first.
                    for (int j = 1, k = bitIndex; j <= bitsPass && k < 9; ++j, ++k) {

                        if (toneLevel) {
                            this.frameBuffer[this.frameLength] = (byte) (this.frameBuffer[this.frameLength]
                                    | 1 << k - 1);
                        } else {
                            this.frameBuffer[this.frameLength] = (byte) (this.frameBuffer[this.frameLength]
                                    & ~(1 << k - 1));
                        }
                    }

                    // Advances to the run's last bit; the common step below adds the final one.
                    bitIndex += bitsPass - 1;
                }

                if (bitIndex == 9) {

                    if (!toneLevel) {
                        throw new DecodeException("Wrong stop bit");
                    }

                    // The byte is complete; the next frame writes the following slot.
                    this.frameLength += 1;

                    if (satisfied) {
                        // Enough extra bits means the transmission ended right after this byte.
                        this.emitFrame();
                    }

                    break;
                }

                bitIndex += 1;
                pauseBits = 0;
                toneBits = 0;
                finished = false;

            } else {
                finished = false;
            }

            if (this.position == this.bitCount - 1) {

                // Running out mid-frame rolls back to the frame start; with nothing begun, the
                // call just returns.
                if (bitIndex > 0 || pauseBits > 0) {
                    throw new BufferUnderflowException();
                }
            }
        }
    }

    private void flushOverflow() {

        if (this.frameListener != null) {
            this.frameListener.onOverflow(this.frameBuffer, this.frameLength);
        }

        this.frameLength = 0;
        Log.v(TAG, "data overflow");
    }

    private void emitFrame() {

        // The buffer is reused; listeners must copy what they keep.
        if (this.listener != null) {
            this.listener.onFrame(this.frameBuffer, this.frameLength);
        }

        this.frameLength = 0;
    }

    // Decodes the samples pushed last.
    @Override
    public void process() {

        // Until the filter is enabled, every chunk is analysed for amplitude. A chunk without
        // usable pulses is skipped, and a weak one clears the state.
        if (!this.filterEnabled) {

            this.findPulses();

            if (this.pulses.isEmpty()) {
                return;
            }

            this.computeThreshold();

            if (threshold == 0) {
                this.reset();
                return;
            }

        } else {
            // With filtered samples, any value from 1 up counts as a high crossing and from -1
            // down as a low one.
            this.threshold = 1;
        }

        if (this.bitCount >= this.bits.length / 2) {
            Log.v(TAG, "Too much previous levels");
        }

        this.prevBoundary = this.bitCount;        // Bits before this index came from previous chunks.

        this.detectEdges();
        this.decodeBits();
    }

    @Override
    public void pushSamples(short[] buffer, int offset, int count) {

        // Copy new samples to the start of the sample buffer.
        System.arraycopy(buffer, offset, this.samples, 0, count);
        this.sampleCount = count;

        // The chunk that turns the filter on is filtered in computeThreshold instead.
        if (this.filterEnabled) {
            this.applyFilter();
        }
    }

    /**
     * Must run before the first push. Edge slots number a third of the sample count.
     */
    public void allocate(int maxCountOfSamples) {

        this.samples = new short[maxCountOfSamples];
        this.sampleCount = 0;

        this.bits = new Sample[samples.length / 3];
        this.bitCount = 0;

        for (int bitIndex = 0; bitIndex < this.bits.length; ++bitIndex) {
            bits[bitIndex] = new Sample();
        }

        this.pulses = new ArrayList<>(sampleCount / 36);
        // 17 bands of 2000 cover peak amplitudes up to 32767.
        this.pulseGroups = new ArrayList<>(17);

        for (int groupIndex = 0; groupIndex < 17; ++groupIndex) {
            this.pulseGroups.add(new ArrayList<PulseDecoder.Pulse>());
        }
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    // Removes previous unprocessed data.
    public void reset() {
        // Leaves filterEnabled, threshold, pauseCount and the filter history unchanged.
        this.bitCount = 0;
        this.position = 0;
        this.frameLength = 0;
        this.sampleCount = 0;
        this.prevBoundary = 0;
        this.silentRun = 0;
        this.extraBits = 0;
        this.seekingStart = true;
        this.expectHigh = true;

        this.tailOffset = 0;
    }
}
