/*
 * Checks two utilities: the conversion of minutes and hours to seconds, and MediaCounter's count
 * of media files in a folder, with -1 for a path that is a file or does not exist.
 */
package com.calbetra.snor.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void minutesAndHoursAddUpToSeconds() {
        // Thirty minutes and zero hours: 30 × 60 = 1800.
        assertEquals(1800, AppState.toSeconds(30, 0));
        // Two minutes and three hours: 2 × 60 + 3 × 3600 = 120 + 10800 = 10920.
        assertEquals(10920, AppState.toSeconds(2, 3));
    }

    @Test
    public void onlyAReadableFolderHasMediaToCount() throws Exception {
        File folder = Files.createTempDirectory("pictures").toFile();
        new File(folder, "a.jpg").createNewFile();
        new File(folder, "b.txt").createNewFile();
        // Only a.jpg counts; b.txt is not media.
        assertEquals(1, MediaCounter.countMediaFiles(folder.getPath()));
        assertEquals(-1, MediaCounter.countMediaFiles(new File(folder, "a.jpg").getPath()));
        assertEquals(-1, MediaCounter.countMediaFiles(new File(folder, "none").getPath()));
    }
}
