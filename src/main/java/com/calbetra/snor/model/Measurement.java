/*
 * Holds seven integer values of one measurement, each starting at 0, set and read through plain
 * accessors with no checks or derived values, so any int, negatives included, is kept as given.
 */
package com.calbetra.snor.model;

public class Measurement {
    private int seriesRow;
    private int cursor;
    private int type;
    private int average;
    private int cycle;
    private int series;
    private int percent;

    public int getSeriesRow() {
        return seriesRow;
    }

    /**
     * The cursor value can be set but has no getter, so it cannot be read back through this class.
     */
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getType() {
        return type;
    }

    public void setSeriesRow(int seriesRow) {
        this.seriesRow = seriesRow;
    }

    public int getAverage() {
        return average;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPercent() {
        return percent;
    }

    public void setAverage(int average) {
        this.average = average;
    }

    public int getCycle() {
        return cycle;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }


    public int getSeries() {
        return series;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public void setSeries(int series) {
        this.series = series;
    }

}
