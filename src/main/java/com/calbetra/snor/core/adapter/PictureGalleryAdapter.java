/*
 * Lists the gallery's files and folders, one FileItemView per item, replacing the whole list at
 * once through replaceItems. Rows come from this class rather than from the base single-choice
 * layout, and each one starts unhighlighted.
 */
package com.calbetra.snor.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbetra.snor.view.Items.FileItem;
import com.calbetra.snor.view.Items.FileItemView;

import java.util.List;

/**
 * The folders and images of the folder open in the gallery, one FileItemView each.
 */
public class PictureGalleryAdapter extends TextListAdapter<FileItem> {

    /**
     * Kept to build FileItemView rows directly, since the inflater held by the base class is not
     * used here.
     */
    private final Context context;

    public PictureGalleryAdapter(Context context) {
        super(LayoutInflater.from(context));
        this.context = context;
    }

    @Override
    protected String text(FileItem item) {
        return item.getName();
    }

    public void updateItems(List<FileItem> files) {
        replaceItems(files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Does not call the base getView, so text() is not used for rows; the cast holds because
        // this adapter creates only FileItemView rows.
        FileItemView row = convertView != null ? (FileItemView) convertView : new FileItemView(context);
        row.setItem(items.get(position));
        // Clears any highlight left on a recycled row; VideoGalleryAdapter sets it again
        // afterwards for its selected positions.
        row.setItemSelected(false);
        return row;
    }
}
