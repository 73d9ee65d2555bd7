/*
 * A gallery row that shows an entry's name in black, in bold when the entry is a directory, with a
 * light blue background while selected.
 */
package com.calbetra.snor.view.Items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A gallery row: the name of a file or folder (folders in bold), highlighted while selected.
 */
public class FileItemView extends TextView {

    public FileItemView(Context context) {
        super(context);
        // Turns 14 dp into pixels using the screen density.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setTextSize(18);
        setTextColor(Color.BLACK);
    }

    public void setItem(FileItem item) {
        setText(item.getName());
        // The typeface is set in both cases because a recycled row may still be bold from a
        // folder.
        setTypeface(null, item.isDirectory() ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setItemSelected(boolean selected) {
        // Uses the same highlight color as the device list.
        setBackgroundColor(selected ? Color.rgb(200, 230, 255) : Color.TRANSPARENT);
    }
}
