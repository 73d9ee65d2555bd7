/*
 * Lists folder paths in single-choice rows whose text is the path itself, and lets callers look a
 * path up by equality to find or select its row.
 */
package com.calbetra.snor.core.adapter;

import android.view.LayoutInflater;

/**
 * The user's image folders, one single-choice row each.
 */
public class FolderAdapter extends TextListAdapter<String> {

    public FolderAdapter(LayoutInflater inflater) {
        super(inflater);
    }

    @Override
    protected String text(String path) {
        return path;
    }

    public void add(String path) {
        // There is no duplicate check, so callers use contains first if a path must appear only
        // once.
        items.add(path);
        notifyDataSetChanged();
    }

    public String getPath(int position) {
        return items.get(position);
    }

    public boolean contains(String path) {
        return items.contains(path);
    }

    public int indexOf(String path) {
        // Returns -1 when the path is absent.
        return items.indexOf(path);
    }
}
