package com.pierfrancescosoffritti.youtubeplayer;

/**
 * Stand-in for the YouTube player's listener: the app overrides what it needs.
 */
public abstract class AbstractYouTubeListener {

    public void onReady() {
    }

    public void onStateChange(int state) {
    }

    public void onCurrentSecond(float second) {
    }

    public void onError(int error) {
    }

    public void onLog(String log) {
    }
}
