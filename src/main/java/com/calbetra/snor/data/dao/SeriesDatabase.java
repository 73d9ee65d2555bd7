package com.calbetra.snor.data.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calbetra.snor.model.Measurement;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one SQLite database, and its result rows: one Measurement per cycle. A result row
 * belongs to a user through the id of the series row that it carries.
 * Each call opens the database and closes it again.
 */
public class SeriesDatabase extends SQLiteOpenHelper {

    public SeriesDatabase(Context context) {
        super(context, "snor.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE series (_id INTEGER PRIMARY KEY AUTOINCREMENT, user INTEGER,"
                + " series INTEGER, level INTEGER, pressure REAL, start_time INTEGER,"
                + " raw_folder TEXT, video_uri TEXT, mode INTEGER, position INTEGER)");
        db.execSQL("CREATE TABLE results (_id INTEGER PRIMARY KEY AUTOINCREMENT, series_row INTEGER,"
                + " type INTEGER, average INTEGER, percent INTEGER, cycle INTEGER, series INTEGER)");
        db.execSQL("CREATE TABLE videos (_id INTEGER PRIMARY KEY AUTOINCREMENT, user INTEGER, name TEXT)");
        db.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY AUTOINCREMENT, user INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Stores one cycle's result: its series row id, type (1 bars, 2 movie), average, percent,
     * cycle and series.
     */
    public void insert(Measurement measurement) {
        ContentValues values = new ContentValues();
        values.put("series_row", measurement.getSeriesRow());
        values.put("type", measurement.getType());
        values.put("average", measurement.getAverage());
        values.put("percent", measurement.getPercent());
        values.put("cycle", measurement.getCycle());
        values.put("series", measurement.getSeries());
        getWritableDatabase().insert("results", null, values);
        close();
    }

    /**
     * Number of result rows of the type stored for the user's series.
     */
    public int countMeasurements(int user, int series, int type) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM results r"
                + " JOIN series s ON r.series_row = s._id"
                + " WHERE s.user = ? AND r.series = ? AND r.type = ?", args(user, series, type));
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
            close();
        }
    }

    /**
     * The result rows of the type stored for the user's series, by cycle.
     */
    public List<Measurement> getMeasurements(int user, int series, int type) {
        List<Measurement> measurements = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT r.series_row, r.average, r.percent, r.cycle"
                + " FROM results r JOIN series s ON r.series_row = s._id"
                + " WHERE s.user = ? AND r.series = ? AND r.type = ? ORDER BY r.cycle", args(user, series, type));
        try {
            while (cursor.moveToNext()) {
                Measurement measurement = new Measurement();
                measurement.setSeriesRow(cursor.getInt(0));
                measurement.setType(type);
                measurement.setAverage(cursor.getInt(1));
                measurement.setPercent(cursor.getInt(2));
                measurement.setCycle(cursor.getInt(3));
                measurement.setSeries(series);
                measurements.add(measurement);
            }
        } finally {
            cursor.close();
            close();
        }
        return measurements;
    }

    static String[] args(Object... values) {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * The names stored for the user in a name table (videos or folders), oldest first.
     */
    List<String> names(String table, int user) {
        List<String> names = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table, new String[]{"name"}, "user = ?",
                args(user), null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
            close();
        }
        return names;
    }

    void addName(String table, int user, String name) {
        ContentValues values = new ContentValues();
        values.put("user", user);
        values.put("name", name);
        getWritableDatabase().insert(table, null, values);
        close();
    }

    void deleteName(String table, String name) {
        getWritableDatabase().delete(table, "name = ?", args(name));
        close();
    }
}
