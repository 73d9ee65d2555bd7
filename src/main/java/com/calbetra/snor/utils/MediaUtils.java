/*
 * Supplies media for the app: the ten built-in image resource ids, or the absolute paths of image
 * or video files in a folder chosen by file suffix, plus small string helpers for URIs.
 */
package com.calbetra.snor.utils;

import com.calbetra.snor.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class MediaUtils {

    /**
     * Ids come back in order, image1 to image10.
     */
    public static List<Integer> getDefaultImageIds() {
        List<Integer> list = new ArrayList<>();
        list.add(R.raw.image1);
        list.add(R.raw.image2);
        list.add(R.raw.image3);
        list.add(R.raw.image4);
        list.add(R.raw.image5);
        list.add(R.raw.image6);
        list.add(R.raw.image7);
        list.add(R.raw.image8);
        list.add(R.raw.image9);
        list.add(R.raw.image10);
        return list;
    }

    /**
     * Returns null when the folder cannot be listed, because listFiles then returns null and the
     * loop's NullPointerException is caught; an empty list means the folder has no matching files.
     */
    public static List<String> listMediaFiles(String folderPath, boolean video) {
        List<String> list = new ArrayList<>();

        FileFilter filter;
        if (video) filter = new VideoFileFilter();
        else filter = new ImageFileFilter();
        File[] files;

        try {
            files = new File(folderPath).listFiles(filter);
            for (File file : files) {
                // The filters also accept directories, so they are dropped here, and subfolders
                // are not searched.
                if (!file.isDirectory()) {
                    list.add(file.getAbsolutePath());
                }
            }
        } catch (NullPointerException ex) {
            list = null;
        }

        return list;
    }

    public static class VideoFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory() || isVideoName(pathname.getAbsolutePath());
        }

    };

    public static class ImageFileFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory() || isImageName(pathname.getAbsolutePath());
        }

    };


    public static boolean isUrl(String uri) {
        // Only lowercase scheme prefixes match.
        return uri.startsWith("https://")  || uri.startsWith("http://");
    }

    public static String extractParamValue(String videoUri) {

        // Takes everything after the first '=', so 'watch?v=abc' gives 'abc'; with no '=' indexOf
        // returns -1 and the whole string comes back.
        return videoUri.substring(videoUri.indexOf("=")+1, videoUri.length());
    }

    /**
     * Suffix checks are case-sensitive, so 'a.JPG' does not match.
     */
    private static boolean isImageName(String videoUri) {
        return videoUri.endsWith(".jpg") || videoUri.endsWith(".png");
    }

    private static boolean isVideoName(String videoUri) {
        return videoUri.endsWith(".avi") || videoUri.endsWith(".mp4") || videoUri.endsWith(".mkv")
                || videoUri.endsWith(".3gp") || videoUri.endsWith(".wmv") || videoUri.endsWith(".aaf")
                || videoUri.endsWith(".asf") || videoUri.endsWith(".bik") || videoUri.endsWith(".cpk")
                || videoUri.endsWith(".flv") || videoUri.endsWith(".mov") || videoUri.endsWith(".mpeg")
                || videoUri.endsWith(".mxf") || videoUri.endsWith(".nut") || videoUri.endsWith(".nsv")
                || videoUri.endsWith(".gt") || videoUri.endsWith(".smk") || videoUri.endsWith(".vivo");
    }
}
