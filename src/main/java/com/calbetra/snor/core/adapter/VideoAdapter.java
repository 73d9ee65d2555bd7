package com.calbetra.snor.core.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calbetra.snor.model.Reading;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's videos (files and links), one single-choice row each, matched by name.
 */
public class VideoAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<Reading> videos = new ArrayList<>();

    public VideoAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setItems(List<Reading> items) {
        videos.clear();
        videos.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        videos.clear();
        notifyDataSetChanged();
    }

    public void remove(int position) {
        videos.remove(position);
        notifyDataSetChanged();
    }

    public Reading getItemAt(int position) {
        return videos.get(position);
    }

    public int indexOf(String name) {
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(String name) {
        return indexOf(name) >= 0;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public Object getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        row.setText(videos.get(position).getName());
        return row;
    }
}
