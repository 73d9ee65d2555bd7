package com.calbetra.snor.model;

/**
 * Plain value holder with no checks: every field starts at 0 and any int, negative included, is
 * stored as given. Cursor has a setter but no getter.
 */
public class Measurement {
    private int pressure;
    private int cursor;
    private int count;
    private int offset;
    private int limit;
    private int total;
    private int width;

    public int getPressure() {
        return pressure;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public int getCount() {
        return count;
    }

    public void setPressure(int pressure) {
        this.pressure = pressure;
    }

    public int getOffset() {
        return offset;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getWidth() {
        return width;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setWidth(int width) {
        this.width = width;
    }


    public int getTotal() {
        return total;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setTotal(int total) {
        this.total = total;
    }

}
