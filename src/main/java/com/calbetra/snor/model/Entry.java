package com.calbetra.snor.model;

/**
 * Same shape as Reading without a unit; name starts null, user and index at 0, and index can only
 * be set.
 */
public class Entry {

    private String name;
    private int user;
    private int index;

    public int getUser() {
        return user;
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

    public void setUser(int user) {
        this.user = user;
    }
}
