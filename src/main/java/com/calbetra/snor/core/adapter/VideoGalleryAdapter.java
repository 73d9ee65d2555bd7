package com.calbetra.snor.core.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calbetra.snor.view.Items.FileItem;
import com.calbetra.snor.view.Items.FileItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The folders and videos of the folder open in the gallery; the rows at selectedPositions are
 * highlighted. Positions belong to the list shown, so new items clear them.
 */
public class VideoGalleryAdapter extends PictureGalleryAdapter {

    public List<Integer> selectedPositions = new ArrayList<>();

    public VideoGalleryAdapter(Context context) {
        super(context);
    }

    @Override
    public void updateItems(List<FileItem> items) {
        selectedPositions.clear();
        super.updateItems(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItemView row = (FileItemView) super.getView(position, convertView, parent);
        row.setItemSelected(selectedPositions.contains(position));
        return row;
    }
}
