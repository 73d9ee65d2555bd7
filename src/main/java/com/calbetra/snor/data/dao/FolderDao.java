/*
 * Builds each user's image folder list from the bundled raw resources folder plus the paths stored
 * in the folders table, and adds or removes stored paths through SeriesDatabase.
 */
package com.calbetra.snor.data.dao;

import android.content.Context;

import com.calbetra.snor.model.Entry;

import java.util.ArrayList;
import java.util.List;

/**
 * Each user's image folders, held as Entries (value = user, name = path). Every user's list
 * starts with the bundled images.
 */
public class FolderDao {

    /**
     * Never stored in the table, so it heads every user's list and delete cannot remove it.
     */
    private static final String DEFAULT_FOLDER = "android.resource://com.calbetra.snor/raw";

    private final SeriesDatabase database;

    public FolderDao(Context context) {
        database = new SeriesDatabase(context);
    }

    public List<Entry> getFolders(int user) {
        List<Entry> folders = new ArrayList<>();
        folders.add(entry(user, DEFAULT_FOLDER));
        // Paths come back oldest first, because names() orders them by _id.
        for (String name : database.names("folders", user)) {
            folders.add(entry(user, name));
        }
        return folders;
    }

    private static Entry entry(int user, String name) {
        Entry entry = new Entry();
        entry.setUser(user);
        entry.setName(name);
        return entry;
    }

    public void insert(Entry entry) {
        database.addName("folders", entry.getUser(), entry.getName());
    }

    public void delete(String name) {
        // Deletes by name only, so rows with this path are removed for every user.
        database.deleteName("folders", name);
    }
}
