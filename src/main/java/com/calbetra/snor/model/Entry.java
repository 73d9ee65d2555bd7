package com.calbetra.snor.model;

/**
 * Same shape as Reading without a unit; name starts null, value and index at 0, and index can only
 * be set.
 */
public class Entry {

    private String name;
    private int value;
    private int index;

    public int getValue() {
        return value;
    }

    public void setIndex(int value) {
        this.index = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getName() {
        return name;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
