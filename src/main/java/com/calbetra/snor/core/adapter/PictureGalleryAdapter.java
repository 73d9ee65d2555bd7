package com.calbetra.snor.core.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.calbetra.snor.view.Items.FileItem;
import com.calbetra.snor.view.Items.FileItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders and images of the folder open in the gallery, one FileItemView each.
 */
public class PictureGalleryAdapter extends BaseAdapter {

    private final Context context;
    private List<FileItem> items = new ArrayList<>();

    public PictureGalleryAdapter(Context context) {
        this.context = context;
    }

    public void updateItems(List<FileItem> items) {
        this.items = items;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemView row = convertView != null ? (FileItemView) convertView : new FileItemView(context);
        row.setItem(items.get(position));
        row.setItemSelected(false);
        return row;
    }
}
