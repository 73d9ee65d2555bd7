package com.calbetra.snor.model;

public class Settings {
    /**
     * Field initializers run before the constructor body, so this -2 is always replaced by -1 when
     * an instance is built.
     */
    private double scale = -2;
    private String videoUri = "android.resource://com.calbetra.snor/raw/nature";
    private int width;
    private int height;
    private long position = 0L;
    /**
     * This default is the exact string MediaCounter.countMediaFiles treats as the bundled folder,
     * which it counts as 10 images.
     */
    private String rawFolder = "android.resource://com.calbetra.snor/raw";
    private int channels;
    private int mode = 0;
    /**
     * Low 32 bits of the nanosecond timer, so the seed differs between instances and may be
     * negative.
     */
    private int seed = (int) System.nanoTime();
    private int startOffset;
    private int endOffset;
    private long startTime;
    private long endTime;

    public Settings() {
        scale = -1;
    }

    public int getWidth() {
        return width;
    }

    public void setScale(double value) {
        scale = value;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setPosition(long value) {
        this.position = value;
    }

    public void setVideoUri(String value) {
        this.videoUri = value;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setStartTime(long value) {
        this.startTime = value;
    }

    public void setRawFolder(String value) {
        this.rawFolder = value;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setEndTime(long value) {
        this.endTime = value;
    }

    public double getScale() {
        return scale;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public String getVideoUri() {
        return videoUri;
    }

    public void setStartOffset(int value) {
        this.startOffset = value;
    }

    public long getPosition() {
        return position;
    }

    public void setEndOffset(int value) {
        this.endOffset = value;
    }

    public String getRawFolder() {
        return rawFolder;
    }

    public void setSeed(int value) {
        this.seed = value;
    }

    public int getMode() {
        return mode;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public int getSeed() {
        return seed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
