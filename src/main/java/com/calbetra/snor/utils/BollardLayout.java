/*
 * Lays out bollard bars and their label views in a FrameLayout taken from a DisplayConfig, and
 * turns that pixel geometry into timing bands in span * 1000 units. configure must run first,
 * since it stores the config, computes every bound and creates the views. The isIn...Band checks
 * then wrap a step count by one bar-plus-gap period of 2 * barWidth and compare it with those
 * bounds.
 */
package com.calbetra.snor.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calbetra.snor.R;

public class BollardLayout {

    private int cycleSlots;
    private int zeroOffset;
    private int barWidth;
    private int lowerBound;
    private int upperBound;

    private int firstMark;
    private int secondMark;
    private int windowLength;

    private int slotWidth;

    private TextView[] labels;

    private DisplayConfig config;

    public int getWindowLength() {
        return windowLength;
    }

    /**
     * The layout should already be measured, since getWidth() returns 0 before layout; each call
     * adds a fresh set of bars and labels without removing earlier ones.
     */
    public void configure(DisplayConfig config){
        this.config = config;

        FrameLayout displayLayout = config.getLayout();
        int totalWidth = displayLayout.getWidth();

        int scale = 8;
        // a cycle holds eight slots per unit of span
        cycleSlots = scale * config.getSpan();

        slotWidth = totalWidth / cycleSlots;

        int timeoutSlots = 125;
        windowLength = timeoutSlots;

        // width of a single bar in pixels
        int barCycleWidth = (int) Math.round((double) totalWidth * (config.getDuration() / 1000) / config.getSpan());
        // space left of the first bar
        int freeSpace = totalWidth - config.getTotalBollards() * barCycleWidth;

        // offset to the zero bar and bar width, scaled from pixels to span * 1000 units
        zeroOffset = (int) ((double) freeSpace * config.getSpan() * 1000.0 / totalWidth);
        // Continuing the example, zeroOffset = 60 * 53000 / 1060 = 3000 and barWidth = 100 * 53000
        // / 1060 = 5000.
        barWidth = (int) ((double) barCycleWidth * config.getSpan() * 1000.0 / totalWidth);

        // With the defaults, lowerBound = 3000 - 680 = 2320, upperBound = 7800, firstMark = 4000
        // and secondMark = 7000.
        lowerBound = zeroOffset - config.getWindow();
        upperBound = zeroOffset + barWidth - 200;

        firstMark = zeroOffset + config.getDelay();
        secondMark = firstMark + config.getTimeout();

        // Only the real bollards get views; the extra gap bollards only widen the free space
        // computed above.
        labels = new TextView[config.getBollards()];

        Context context = config.getContext();
        int x = freeSpace;

        for (int n = 0; n < config.getBollards(); n++) {
            View bar = new View(context);
            bar.setVisibility(View.GONE);
            displayLayout.addView(bar);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bar.getLayoutParams();
            params.width = barCycleWidth;
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            params.setMarginStart(x);
            bar.setBackgroundColor(context.getResources().getColor(R.color.bollardColor));

            bar.setVisibility(View.VISIBLE);

            // Add label
            labels[n] = new TextView(context);
            displayLayout.addView(labels[n]);
            FrameLayout.LayoutParams labelParams = (FrameLayout.LayoutParams) labels[n].getLayoutParams();
            labelParams.width = barCycleWidth;
            labelParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            labelParams.setMarginStart(x);

            labels[n].setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            int color = context.getResources().getColor(R.color.bollardPressureLabel);
            labels[n].setTextColor(color);

            // Bars sit every two bar widths, leaving a bar-wide gap between them: at 60, 260, 460
            // and so on in the example.
            x += 2 * barCycleWidth;
        }
    }

    public boolean isInZeroBand(int steps) {
        // Steps wrap by 2 * barWidth, 10000 in the example, so step 13100 becomes 3100 and lies in
        // the zero band [3000, 3125).
        return (steps % (barWidth * 2)) >= zeroOffset && (steps % (barWidth * 2)) < zeroOffset + windowLength;
    }

    public boolean isInFirstBand(int steps) {
        return (steps % (barWidth * 2)) >= firstMark && (steps % (barWidth * 2)) < secondMark;
    }

    public boolean isInSecondBand(int steps) {
        return (steps % (barWidth * 2)) >= secondMark && (steps % (barWidth * 2)) < secondMark + windowLength;
    }

    public boolean isInLowerBand(int steps) {
        return (steps % (barWidth * 2)) >= lowerBound && (steps % (barWidth * 2)) < lowerBound + windowLength;
    }

    public boolean isInUpperBand(int steps) {
        return (steps % (barWidth * 2)) >= upperBound && (steps % (barWidth * 2)) < upperBound + windowLength;
    }

    public int getCycleSlots() {
        return cycleSlots;
    }

    public DisplayConfig getConfig() {
        return config;
    }

    public TextView[] getLabels() {
        return labels;
    }
}
