/*
 * Holds the timing and size values BollardLayout reads, plus the context and FrameLayout it draws
 * into; context and layout start null and must be set before that layout is configured. duration,
 * window, delay and timeout have only getters, so they keep their defaults.
 */
package com.calbetra.snor.utils;

import android.content.Context;
import android.widget.FrameLayout;

public class DisplayConfig {

    private int span = 53;
    private int duration = 5000;
    private int window = 680;

    private int delay = 1000;
    private int timeout = 3000;
    // real bollards number
    private int bollards = 5;
    // additional (invisible) bollards to make right shift
    private int gap = 5;

    private FrameLayout layout;
    private Context context;

    public Context getContext() {
        return context;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLayout(FrameLayout layout) {
        this.layout = layout;
    }

    public FrameLayout getLayout() {
        return layout;
    }

    public void setBollards(int bollards) {
        this.bollards = bollards;
    }

    public int getSpan() {
        return span;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public int getDuration() {
        return duration;
    }

    public int getWindow() {
        return window;
    }

    public int getBollards() {
        return bollards;
    }

    public int getDelay() {
        return delay;
    }

    public int getTimeout() {
        return timeout;
    }

    /**
     * With the default timeout of 3000 this gives 24; integer division drops any remainder.
     */
    public int getStepCount() {
        return timeout / 125;
    }

    /**
     * Counts the extra gap bollards too, 5 + 5 = 10 by default.
     */
    public int getTotalBollards() {
        return gap + bollards;
    }
}
