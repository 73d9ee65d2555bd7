/*
 * Lists video entries in single-choice rows by their names and finds a row by an exact match on
 * the name.
 */
package com.calbetra.snor.core.adapter;

import android.view.LayoutInflater;

import com.calbetra.snor.model.Reading;

import java.util.List;

/**
 * The user's videos (files and links), one single-choice row each, matched by name.
 */
public class VideoAdapter extends TextListAdapter<Reading> {

    public VideoAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    protected String text(Reading video) {
        return video.getName();
    }

    public void setItems(List<Reading> videos) {
        replaceItems(videos);
    }

    public Reading getItemAt(int position) {
        return items.get(position);
    }

    public int indexOf(String name) {
        // Linear scan; the first equal name wins, and -1 means no match; an item whose name is
        // null throws NullPointerException here.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(String name) {
        return indexOf(name) >= 0;
    }
}
