/*
 * Immutable record of a gallery entry: its path, its display name and whether it is a directory,
 * all fixed at construction.
 */
package com.calbetra.snor.view.Items;

/**
 * A file or folder listed in the gallery.
 */
public class FileItem {
    private final String path;
    private final String name;
    private final boolean directory;

    public FileItem(String path, String name, boolean directory) {
        this.path = path;
        this.name = name;
        this.directory = directory;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }
}
