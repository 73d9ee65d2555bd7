package com.calbetra.snor.model;

/**
 * Plain holder; name and unit start as null, user and index at 0. The index can be set but not
 * read back.
 */
public class Reading {

    private String name;
    private String unit;
    private int user;
    private int index;

    public int getUser() {
        return user;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String value) {
        name = value;
    }

    public String getName() {
        return name;
    }

    public void setUser(int user) {
        this.user = user;
    }

    public void setUnit(String value) {
        this.unit = value;
    }

    public String getUnit() {
        return unit;
    }
}
