package com.calbetra.snor.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calbetra.snor.model.Settings;

/**
 * One series row per (user, series), held as a Settings: its row id, user, series, level, test
 * pressure (-1 none, -2 not saved), start time, image folder, video, mode (slide index) and
 * position (video position).
 */
public class FilmCleaner {

    private final SeriesDatabase database;

    public FilmCleaner(Context context) {
        database = new SeriesDatabase(context);
    }

    /**
     * The user's row for the series, or null when there is none.
     */
    public Settings find(int user, int series) {
        Cursor cursor = database.getReadableDatabase().query("series", null,
                "user = ? AND series = ?", SeriesDatabase.args(user, series), null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Settings settings = new Settings();
            settings.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
            settings.setUser(cursor.getInt(cursor.getColumnIndexOrThrow("user")));
            settings.setSeries(cursor.getLong(cursor.getColumnIndexOrThrow("series")));
            settings.setLevel(cursor.getInt(cursor.getColumnIndexOrThrow("level")));
            settings.setTestPressure(cursor.getDouble(cursor.getColumnIndexOrThrow("pressure")));
            settings.setStartTime(cursor.getLong(cursor.getColumnIndexOrThrow("start_time")));
            settings.setRawFolder(cursor.getString(cursor.getColumnIndexOrThrow("raw_folder")));
            settings.setVideoUri(cursor.getString(cursor.getColumnIndexOrThrow("video_uri")));
            settings.setMode(cursor.getInt(cursor.getColumnIndexOrThrow("mode")));
            settings.setPosition(cursor.getLong(cursor.getColumnIndexOrThrow("position")));
            return settings;
        } finally {
            cursor.close();
            database.close();
        }
    }

    /**
     * Writes the series row of the record's user and series, in place when it exists, so the
     * results that carry its id stay with it.
     */
    public void saveSession(Settings record) {
        ContentValues values = mediaValues(record);
        values.put("user", record.getUser());
        values.put("series", record.getSeries());
        values.put("level", record.getLevel());
        values.put("pressure", record.getTestPressure());
        values.put("start_time", record.getStartTime());
        Settings old = find(record.getUser(), (int) record.getSeries());
        if (old == null) {
            database.getWritableDatabase().insert("series", null, values);
            database.close();
        } else {
            update(old.getId(), values);
        }
    }

    /**
     * Writes the media fields of the row with this id: video, position, mode and image folder.
     * The test result and the rest of the row stay.
     */
    public void update(int id, Settings settings) {
        update(id, mediaValues(settings));
    }

    private void update(int id, ContentValues values) {
        database.getWritableDatabase().update("series", values, "_id = ?", SeriesDatabase.args(id));
        database.close();
    }

    private static ContentValues mediaValues(Settings settings) {
        ContentValues values = new ContentValues();
        values.put("video_uri", settings.getVideoUri());
        values.put("position", settings.getPosition());
        values.put("mode", settings.getMode());
        values.put("raw_folder", settings.getRawFolder());
        return values;
    }
}
