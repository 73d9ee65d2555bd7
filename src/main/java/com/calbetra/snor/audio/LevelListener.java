/*
 * Receives integers from decoded frames through onValue and decoder notices through onLevel.
 */
package com.calbetra.snor.audio;

public interface LevelListener {
    public void onValue(int value);

    public void onLevel(int level);
}
