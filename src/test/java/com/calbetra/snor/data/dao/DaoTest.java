/*
 * Checks the data access classes against Robolectric's application database: saving and finding
 * test settings per user and series, partial media updates, counting measurements, and the
 * per-user video and folder lists.
 */
package com.calbetra.snor.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.calbetra.snor.model.Entry;
import com.calbetra.snor.model.Measurement;
import com.calbetra.snor.model.Reading;
import com.calbetra.snor.model.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a test Settings row with the level fixed at 2, so only user, series and pressure vary
     * between calls.
     */
    private static Settings test(int user, int series, double pressure) {
        Settings record = new Settings();
        record.setUser(user);
        record.setSeries(series);
        record.setLevel(2);
        record.setTestPressure(pressure);
        return record;
    }

    /**
     * Builds a measurement tied to a Settings row id, with average 120 and percent 60 fixed, so
     * callers vary only the row, type, cycle and series.
     */
    private static Measurement result(int seriesRow, int type, int cycle, int series) {
        Measurement m = new Measurement();
        m.setSeriesRow(seriesRow);
        m.setType(type);
        m.setAverage(120);
        m.setPercent(60);
        m.setCycle(cycle);
        m.setSeries(series);
        return m;
    }

    @Test
    public void savedTestIsFoundAgainAndSurvivesMediaUpdates() {
        FilmCleaner seriesDao = new FilmCleaner(context);
        // The first lookup must be null, so the save below is what creates the row; user 2 in the
        // same series must still find nothing after it.
        assertNull(seriesDao.find(1, 1));
        seriesDao.saveSession(test(1, 1, 250.0));
        Settings found = seriesDao.find(1, 1);
        assertEquals(250.0, found.getTestPressure(), 0);
        assertEquals(2, found.getLevel());
        assertNull(seriesDao.find(2, 1));

        // The media screen's teardown writes a fresh Settings with only its media fields.
        Settings media = new Settings();
        media.setVideoUri("/sdcard/Movies/a.mp4");
        media.setPosition(4200L);
        // The update is keyed by row id, and the assertions that follow show that fields left
        // unset on the media object keep their stored values, such as the 250.0 pressure.
        seriesDao.update(found.getId(), media);
        Settings after = seriesDao.find(1, 1);
        assertEquals(250.0, after.getTestPressure(), 0);
        assertEquals(4200L, after.getPosition());
        assertEquals("/sdcard/Movies/a.mp4", after.getVideoUri());

        // Repeating the test rewrites the same row, so results keep pointing at it.
        seriesDao.saveSession(test(1, 1, 300.0));
        assertEquals(found.getId(), seriesDao.find(1, 1).getId());
        assertEquals(300.0, seriesDao.find(1, 1).getTestPressure(), 0);
    }

    @Test
    public void measurementsCountForTheirOwnUsersSeriesAndType() {
        FilmCleaner seriesDao = new FilmCleaner(context);
        SeriesDatabase results = new SeriesDatabase(context);
        seriesDao.saveSession(test(1, 3, 200.0));
        seriesDao.saveSession(test(2, 3, 210.0));
        // The measurements hang off user 1's row. User 2 also has a series 3 row but no
        // measurements, so its count is 0, as is series 4, where no row exists.
        int rowOne = seriesDao.find(1, 3).getId();
        results.insert(result(rowOne, 1, 1, 3));
        results.insert(result(rowOne, 1, 2, 3));
        results.insert(result(rowOne, 2, 1, 3));

        // Type 1 has two cycles and type 2 has one, so counting separates types as well as users
        // and series.
        assertEquals(2, results.countMeasurements(1, 3, 1));
        assertEquals(1, results.countMeasurements(1, 3, 2));
        assertEquals(0, results.countMeasurements(2, 3, 1));
        assertEquals(0, results.countMeasurements(1, 4, 1));
    }

    @Test
    public void eachUserListsStartWithTheBundledMedia() {
        FilmRepository videos = new FilmRepository(context);
        FolderDao folders = new FolderDao(context);
        // A fresh database already holds one bundled video and one bundled folder per user,
        // checked here for user 2.
        assertEquals("android.resource://com.calbetra.snor/raw/nature", videos.getVideos(2).get(0).getName());
        assertEquals("android.resource://com.calbetra.snor/raw", folders.getFolders(2).get(0).getName());

        Reading video = new Reading();
        video.setUser(1);
        video.setName("/sdcard/Movies/b.mp4");
        videos.insert(video);
        Entry folder = new Entry();
        folder.setUser(1);
        folder.setName("/sdcard/Pictures/holiday");
        folders.insert(folder);
        // Entries inserted for user 1 come at index 1, after the bundled one at index 0, and user
        // 2's list is untouched.
        assertEquals("/sdcard/Movies/b.mp4", videos.getVideos(1).get(1).getName());
        assertEquals(1, videos.getVideos(2).size());
        assertEquals("/sdcard/Pictures/holiday", folders.getFolders(1).get(1).getName());

        // Deleting by name removes only the added entries, leaving the bundled one in each list.
        videos.delete("/sdcard/Movies/b.mp4");
        folders.delete("/sdcard/Pictures/holiday");
        assertEquals(1, videos.getVideos(1).size());
        assertEquals(1, folders.getFolders(1).size());
    }
}
