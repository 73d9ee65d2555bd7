/*
 * Builds each user's video list from the bundled nature video plus the names stored in the videos
 * table, and adds or removes stored names through SeriesDatabase.
 */
package com.calbetra.snor.data.dao;

import android.content.Context;

import com.calbetra.snor.model.Reading;

import java.util.ArrayList;
import java.util.List;

/**
 * Each user's videos, held as Readings (value = user, name = path or link). Every user's list
 * starts with the bundled video.
 */
public class FilmRepository {

    /**
     * Never stored in the table, so it heads every user's list and delete cannot remove it.
     */
    private static final String DEFAULT_VIDEO = "android.resource://com.calbetra.snor/raw/nature";

    private final SeriesDatabase database;

    public FilmRepository(Context context) {
        database = new SeriesDatabase(context);
    }

    public List<Reading> getVideos(int user) {
        List<Reading> videos = new ArrayList<>();
        videos.add(reading(user, DEFAULT_VIDEO));
        // Names come back oldest first, because names() orders them by _id.
        for (String name : database.names("videos", user)) {
            videos.add(reading(user, name));
        }
        return videos;
    }

    private static Reading reading(int user, String name) {
        Reading reading = new Reading();
        reading.setUser(user);
        reading.setName(name);
        return reading;
    }

    public void insert(Reading reading) {
        database.addName("videos", reading.getUser(), reading.getName());
    }

    public void delete(String name) {
        // Deletes by name only, so rows with this name are removed for every user.
        database.deleteName("videos", name);
    }
}
