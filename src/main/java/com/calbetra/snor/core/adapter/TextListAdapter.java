/*
 * Base for the list adapters: it keeps the items in its own list, reports the list's size and
 * positions to the ListView, and draws each item as a reused single-choice row showing the text
 * that subclasses derive. Every change to the list is followed by notifyDataSetChanged so the list
 * redraws.
 */
package com.calbetra.snor.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Items listed one single-choice row each, by a text of theirs.
 */
public abstract class TextListAdapter<T> extends BaseAdapter {

    /**
     * Subclasses change this list directly and must call notifyDataSetChanged after doing so.
     */
    protected final List<T> items = new ArrayList<>();
    private final LayoutInflater inflater;

    protected TextListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    protected abstract String text(T item);

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    protected void replaceItems(List<T> newItems) {
        items.clear();
        // Copies the elements, so later changes to the list that was passed in do not reach the
        // adapter.
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        // A position outside 0..size-1 throws IndexOutOfBoundsException.
        items.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id shifts when rows above it are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because the platform's simple_list_item_single_choice layout is a
        // CheckedTextView.
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        row.setText(text(items.get(position)));
        return row;
    }
}
