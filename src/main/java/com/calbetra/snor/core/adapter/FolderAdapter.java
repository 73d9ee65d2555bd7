package com.calbetra.snor.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's image folders, one single-choice row each.
 */
public class FolderAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<String> paths = new ArrayList<>();

    public FolderAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void add(String path) {
        paths.add(path);
        notifyDataSetChanged();
    }

    public void remove(int position) {
        paths.remove(position);
        notifyDataSetChanged();
    }

    public String getPath(int position) {
        return paths.get(position);
    }

    public boolean contains(String path) {
        return paths.contains(path);
    }

    public int indexOf(String path) {
        return paths.indexOf(path);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        row.setText(paths.get(position));
        return row;
    }
}
