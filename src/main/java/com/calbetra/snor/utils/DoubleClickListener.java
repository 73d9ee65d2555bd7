package com.calbetra.snor.utils;

import android.view.View;

/**
 * Reports a click as double when it comes under 300 ms after the previous one, else as single.
 */
public abstract class DoubleClickListener implements View.OnClickListener {

    long lastClickTime = 0;

    public abstract void onSingleClick(View v);

    public abstract void onDoubleClick(View v);

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if  (clickTime - lastClickTime < 300)
            onDoubleClick(v);
        else onSingleClick(v);
        // Set on every click, so each double is preceded by a single.
        lastClickTime = clickTime;
    }
}
