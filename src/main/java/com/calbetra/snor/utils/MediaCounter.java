/*
 * Counts image files for a media folder: the built-in resource folder counts as 10, any other path
 * is scanned for files ending .jpg or .png, case-sensitively, and -1 comes back when it cannot be
 * listed.
 */
package com.calbetra.snor.utils;

import java.io.File;
import java.util.Objects;

public class MediaCounter {
    public static int countMediaFiles(String uri){
        int count = 0;
        if (Objects.equals(uri, "android.resource://com.calbetra.snor/raw")) {
            count = 10;
        } else {
            File dir = new File(uri);
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    String name = f.getName();
                    if (f.isFile() && (name.endsWith(".jpg") || name.endsWith(".png"))) {
                        count++;
                    }
                }
            } else {
                // -1 tells a missing or unreadable folder apart from an empty one.
                count = -1;
            }
        }
        return count;
    }
}
