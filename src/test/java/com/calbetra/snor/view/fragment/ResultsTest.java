/*
 * Tests the results screen for one stored series. setUp resets the app through MainAppTest, starts
 * training, and saves series 1 of user 1 with a test pressure of 250. It then stores four
 * measurement rows linked to that series and clicks the left-menu results button. The tests read
 * the charts' content descriptions and inspect the test chart's renderer through the reflection
 * helper. They also check the exported HTML report and the intents that share the report and a
 * picture. The last test registers a media-store provider whose insert gives back no Uri, and
 * checks that nothing is shared and a toast appears.
 */
package com.calbetra.snor.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.calbetra.snor.R;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.model.Measurement;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.view.activity.MainAppActivity;
import com.calbetra.snor.view.activity.MainAppTest;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.achartengine.renderer.XYMultipleSeriesRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class ResultsTest {

    private MainAppActivity main;

    /**
     * Builds one measurement of series 1 under the given series row; the assertions show type 1
     * rows on the bars chart and type 2 rows on the movie chart.
     */
    private static void result(SeriesDatabase results, int row, int type, int cycle, int average, int percent) {
        Measurement m = new Measurement();
        m.setSeriesRow(row);
        m.setType(type);
        m.setAverage(average);
        m.setPercent(percent);
        m.setCycle(cycle);
        m.setSeries(1);
        results.insert(m);
    }

    /**
     * The first series of user 1, stored by the screens after the start: a test at 250, two bars
     * cycles and a missed one, and a movie cycle.
     */
    @Before
    public void setUp() {
        // Reuses MainAppTest's reset so that startTraining below begins from that state.
        new MainAppTest().setUp();
        main = MainAppTest.startTraining();
        FilmCleaner seriesDao = new FilmCleaner(RuntimeEnvironment.getApplication());
        Settings series = new Settings();
        series.setUser(1);
        series.setSeries(1);
        series.setTestPressure(250);
        seriesDao.saveSession(series);
        // The database id of the series just saved, looked up by user 1 and series 1, so each
        // measurement row links to it.
        int row = seriesDao.find(1, 1).getId();
        SeriesDatabase results = new SeriesDatabase(RuntimeEnvironment.getApplication());
        result(results, row, 1, 1, 400, 80);
        result(results, row, 1, 2, 500, 90);
        // The missed cycle stores an average of -2 and a percent of -1; the chart shows it as 0
        // and the report as "0% / 0mb".
        result(results, row, 1, 3, -2, -1);
        result(results, row, 2, 1, 300, 70);
        main.findViewById(R.id.left_menu_results_button).performClick();
        // Draining the main looper lets the click's screen change run before the screen is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainAppTest.screen(main) instanceof ResultsFragment);
    }

    private String chart(int id) {
        // The chart view is the first child of its container, and its content description is its
        // data as text, which the tests match on.
        return ((android.view.ViewGroup) main.findViewById(id)).getChildAt(0).getContentDescription().toString();
    }

    @Test
    public void chartsShowTheStoredResults() {
        String bars = chart(R.id.results_bars_chart);
        assertTrue(bars, bars.startsWith("avPressure: 400 500 0;"));
        // These are running means of the first two cycles: 400, then (400 + 500) / 2 = 450.
        assertTrue(bars, bars.contains("efficiency: 400 450;"));
        assertTrue(bars, bars.endsWith("miss: 0"));
        assertTrue(chart(R.id.results_movie_chart).startsWith("avPressure: 300;"));
        assertTrue(chart(R.id.results_test_chart).startsWith("testResult: 250;"));
    }

    @Test
    public void testChartShowsItsLineAt700() throws Exception {
        View chart = ((ViewGroup) main.findViewById(R.id.results_test_chart)).getChildAt(0);
        // The renderer is read by reflection; a y maximum above 700 keeps a line drawn at 700
        // inside the plot.
        assertTrue(((XYMultipleSeriesRenderer) MainAppTest.field(chart, "renderer")).yMax > 700);
    }

    @Test
    public void exportWritesTheReportAndSharesIt() throws Exception {
        main.findViewById(R.id.results_export_button).performClick();
        // The report name is built from today's date, user 1, session 1 and the "(Full)" suffix.
        String name = "SF_" + new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + ".1_Sess_1_(Full).html";
        File report = new File(Environment.getExternalStorageDirectory(), "SnorFiles/Results/" + name);
        // The file is read straight after the click, so the export must have written it during
        // performClick.
        String html = new String(Files.readAllBytes(report.toPath()));
        assertTrue(html, html.contains("Results User 1,"));
        // One "percent / average" cell per bars cycle in cycle order, with the missed cycle as
        // zeros.
        assertTrue(html, html.contains("<td>80% / 400mb</td><td>90% / 500mb</td><td>0% / 0mb</td>"));
        assertTrue(html, html.contains("<td>70% / 300mb</td>"));

        // The first activity started after the export is the send intent, whose stream is the
        // report file's Uri.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(report), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void pictureIsSavedAndShared() {
        main.findViewById(R.id.results_picture_button).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        // The picture is shared as a JPEG, with some stream Uri attached.
        assertEquals("image/jpeg", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** A media store that stores nothing, as on a full disk. */
    public static class FullMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Giving back no Uri is the case where the picture counts as not stored.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    @Test
    public void aPictureThatCannotBeStoredIsNotShared() {
        // Registered under the media store's authority, so the app's inserts reach this provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new FullMediaStore());
        main.findViewById(R.id.results_picture_button).performClick();
        // Drains every started activity; none may be a send.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_SEND, next.getAction());
        }
        // The app reports the failure with the image_not_saved_msg toast instead.
        assertEquals(main.getString(R.string.image_not_saved_msg), ShadowToast.getTextOfLatestToast());
    }
}
