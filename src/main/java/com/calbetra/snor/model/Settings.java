/*
 * Holds one settings record of media locations, a test pressure, offsets, timing and identity
 * values, with defaults fixed at construction and plain accessors that store whatever they are
 * given without checks.
 */
package com.calbetra.snor.model;

public class Settings {
    /**
     * Starts at -2 here, but the constructor runs after the field initializers and replaces it
     * with -1, so every new instance reports -1.
     */
    private double testPressure = -2;
    /**
     * Both media defaults point inside the app's own package resources; the folder default is the
     * exact string MediaCounter treats as the built-in folder of ten images.
     */
    private String videoUri = "android.resource://com.calbetra.snor/raw/nature";
    private int id;
    private int user;
    private long position = 0L;
    private String rawFolder = "android.resource://com.calbetra.snor/raw";
    private int level;
    private int mode = 0;
    /**
     * The cast keeps only the low 32 bits of System.nanoTime(), so the default seed can be
     * negative and differs between instances.
     */
    private int seed = (int) System.nanoTime();
    /**
     * These offsets, the start time and the series have no initializer and start at 0.
     */
    private int startOffset;
    private int endOffset;
    private long startTime;
    private long series;

    public Settings() {
        testPressure = -1;
    }

    public int getId() {
        return id;
    }

    public void setTestPressure(double value) {
        testPressure = value;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPosition(long value) {
        this.position = value;
    }

    public void setVideoUri(String value) {
        this.videoUri = value;
    }

    public int getUser() {
        return user;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public void setStartTime(long value) {
        this.startTime = value;
    }

    public void setRawFolder(String value) {
        this.rawFolder = value;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setSeries(long value) {
        this.series = value;
    }

    public double getTestPressure() {
        return testPressure;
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

    public long getSeries() {
        return series;
    }
}
