/*
 * Drives the training flow end to end: a sensor object connected through BluetoothService sends
 * pressure levels while the main looper advances in 125 ms steps. The tests cover the test with
 * its result dialog, the bars cycles with their sounds and stored averages, and the movie
 * session's media overlay and rests. They also cover reaching the results screen, switching to
 * user two in the settings, and the ending of worker threads when a session is left. Static
 * AppState fields carry over between tests in one process, so setUp and the helpers set them. The
 * method order is fixed by name for the reason given in the class comment.
 */
package com.calbetra.snor.view.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.calbetra.snor.view.activity.MainAppTest.await;
import static com.calbetra.snor.view.activity.MainAppTest.field;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbetra.snor.R;
import com.jjoe64.graphview.GraphView;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.bluetooth.device.SoundPlayer;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.model.Measurement;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.service.BluetoothService;
import com.calbetra.snor.service.StandInDevice;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.activity.MainAppActivity;
import com.calbetra.snor.view.activity.MainAppTest;
import com.calbetra.snor.view.activity.SettingsActivity;
import com.calbetra.snor.view.activity.SplashActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** By name, so the bars run before any movie session has set the overlay in this process. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land", shadows = TextToastShadow.class)
public class TrainingTest {

    /**
     * Resource ids of the good sounds; each tick reports them loaded, and a cycle must have played
     * at least one.
     */
    private static final int[] GOOD = {R.raw.good1, R.raw.good2, R.raw.good3, R.raw.good4, R.raw.good5,
            R.raw.good6, R.raw.good7, R.raw.good8, R.raw.good9};

    private StandInDevice sensor;
    private MainAppActivity main;

    @Before
    public void setUp() {
        new MainAppTest().setUp();
        // AppState is static, so a flag left by an earlier test is cleared here.
        AppState.cycleRunning = false;
        sensor = new StandInDevice();
        BluetoothService service = Robolectric.buildService(BluetoothService.class).create().get();
        // The service connects to the sensor's device, and the sensor accepts and sends level 0
        // before the training screen starts.
        service.connect(sensor.device);
        sensor.acceptConnection(1612162);
        sensor.sendLevel(0);
        main = MainAppTest.startTraining();
    }

    private Fragment screen() {
        return MainAppTest.screen(main);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button and checks the screen it leads to. */
    private void press(int button, Class<? extends Fragment> next) {
        main.findViewById(button).performClick();
        idle();
        // isInstance checks the screen after the click's transaction has run in idle.
        assertTrue(next.isInstance(screen()));
    }

    /** Lets the host run for the given time with the sensor holding the level. */
    private void hold(int level, int seconds) {
        // Eight 125 ms steps per second; for example, hold(300, 29) sends 232 samples over 29 s of
        // looper time.
        for (int i = 0; i < seconds * 8; i++) {
            sensor.sendLevel(level);
            shadowOf(Looper.getMainLooper()).idleFor(125, TimeUnit.MILLISECONDS);
        }
    }

    /** From the start screen through the test info to the finished test with its result dialog. */
    private TextView runTest(int level) throws InterruptedException {
        press(R.id.start_training_button_start, TestInfoFragment.class);
        press(R.id.test_info_start_button, TrainingSessionFragment.class);
        // The countdown dialog is captured first; levels only count once it has closed.
        final android.app.Dialog countdown = ShadowDialog.getLatestDialog();
        await(() -> !countdown.isShowing());
        // 29 s at the level, after which the result dialog with the average is awaited.
        hold(level, 29);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtMediumPressure) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.txtMediumPressure);
    }

    @Test
    public void testShowsTheAverageAndSavingLeadsToTheBars() throws InterruptedException {
        TextView pressure = runTest(300);
        // Holding 300 throughout gives an average shown as exactly 300 mbar.
        assertEquals(main.getString(R.string.dialog_medium_pressure) + " 300 " + main.getString(R.string.milibar),
                pressure.getText().toString());
        TextView level = ShadowDialog.getLatestDialog().findViewById(R.id.txtRecommendedsStrengthening);
        // For a 300 average the dialog recommends level 2, and saving stores 2 as the strength
        // level of user 1.
        assertEquals(main.getString(R.string.dialog_recommendeds_level) + " 2", level.getText().toString());

        ShadowDialog.getLatestDialog().findViewById(R.id.saveResultButton).performClick();
        idle();
        // Saving writes the average as the series' test pressure.
        assertEquals(300.0, new FilmCleaner(main).find(1, 1).getTestPressure(), 0);
        assertEquals(2, ConnectionManager.getInstance().getStrengthLevel(main, 1));
        // The first series goes through the bars info screen.
        assertTrue(screen() instanceof BarsInfoFragment);
        press(R.id.bars_info_start_button, BarsSessionFragment.class);
    }

    @Test
    public void exitWithoutSavingStillLetsStartGoOnToTheBars() throws InterruptedException {
        runTest(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.exitNotSaveButton).performClick();
        idle();
        // Leaving without saving stores -2 as the test pressure, yet the flow still goes on to the
        // bars info.
        assertEquals(-2.0, new FilmCleaner(main).find(1, 1).getTestPressure(), 0);
        assertTrue(screen() instanceof BarsInfoFragment);

        // Back from the bars info returns to the start screen; start then goes straight to the
        // bars session without the info screen.
        main.onBackPressed();
        idle();
        assertTrue(screen() instanceof StartTrainingFragment);
        press(R.id.start_training_button_start, BarsSessionFragment.class);
    }

    /** The averages shown over the columns done so far. */
    private static List<String> labels(ViewGroup columns) {
        // Only text views with text count, so empty placeholders for columns not yet done are
        // skipped.
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < columns.getChildCount(); i++) {
            if (columns.getChildAt(i) instanceof TextView && ((TextView) columns.getChildAt(i)).length() > 0) {
                labels.add(((TextView) columns.getChildAt(i)).getText().toString());
            }
        }
        return labels;
    }

    private float mediaAlpha() {
        return main.findViewById(R.id.alphaView).getAlpha();
    }

    @Test
    public void barsStoppedMidCycleEndTheirWorker() throws Exception {
        startBars();
        hold(400, 3);
        // Mid-cycle exactly one bars worker thread is alive; threadsRunning counts them.
        assertEquals(1, MainAppTest.threadsRunning(BarsSessionFragment.TestRunnable.class));
        main.findViewById(R.id.left_menu_stop_button).performClick();
        idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The worker must end after the stop, not only the screen change.
        await(() -> MainAppTest.threadsRunning(BarsSessionFragment.TestRunnable.class) == 0);
    }

    @Test
    public void testLeftMidwayEndsItsThread() throws Exception {
        press(R.id.start_training_button_start, TestInfoFragment.class);
        press(R.id.test_info_start_button, TrainingSessionFragment.class);
        final android.app.Dialog countdown = ShadowDialog.getLatestDialog();
        await(() -> !countdown.isShowing());
        hold(300, 5);
        assertEquals(1, MainAppTest.threadsRunning(TrainingSessionFragment.TestRunnable.class));
        // Back in the middle of the test returns to the test info, and the test's thread must end
        // too.
        main.onBackPressed();
        idle();
        assertTrue(screen() instanceof TestInfoFragment);
        await(() -> MainAppTest.threadsRunning(TrainingSessionFragment.TestRunnable.class) == 0);
    }

    @Test
    public void repeatAfterTheAppCameBackTakesTheWholeTest() throws Exception {
        runTest(300);
        // The app is paused and resumed while the result dialog is open, before repeat is pressed.
        MainAppTest.mainController.pause().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.repeatTestButton).performClick();
        final android.app.Dialog countdown = ShadowDialog.getLatestDialog();
        await(() -> !countdown.isShowing());
        // After 20 s there is still no result dialog, so the repeat does not resume a remainder; 9
        // more seconds make the full 29.
        hold(300, 20);
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.txtMediumPressure));
        hold(300, 9);
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtMediumPressure) != null);
    }

    /**
     * A series whose test and bars were done in this run of the app, with the given number of
     * movie cycles stored; from the start screen through the movie info to the movie session.
     */
    private SeriesDatabase startMovieSession(int movieCycles) {
        FilmCleaner seriesDao = new FilmCleaner(main);
        Settings tested = new Settings();
        tested.setUser(1);
        tested.setSeries(1);
        tested.setTestPressure(300);
        seriesDao.saveSession(tested);
        SeriesDatabase results = new SeriesDatabase(main);
        // Stores three bars rows (type 1, cycles 1 to 3) and then the movie rows (type 2); for
        // example, with movieCycles 1, loop pass 4 becomes movie cycle 1.
        for (int cycle = 1; cycle <= 3 + movieCycles; cycle++) {
            Measurement stored = new Measurement();
            stored.setSeriesRow(seriesDao.find(1, 1).getId());
            stored.setType(cycle <= 3 ? 1 : 2);
            stored.setAverage(400);
            stored.setCycle(cycle <= 3 ? cycle : cycle - 3);
            stored.setSeries(1);
            results.insert(stored);
        }
        ConnectionManager.getInstance().configure(2, 1, main);
        // Sets the graph_resolution preference to 6 before the movie screen is shown.
        new SnorPreferences(main).setInt("graph_resolution", 6);
        // Marks the bars as done and no timer running, state the start screen reads from the
        // static AppState.
        AppState.isBarsEnd = true;
        AppState.isTimerRunning = false;
        // With all three movie cycles stored, the caller is left on the start screen so that start
        // leads to the results.
        if (movieCycles == 3) {
            return results;
        }

        press(R.id.start_training_button_start, MovieInfoFragment.class);
        press(R.id.startSessionButton, MovieSessionFragment.class);
        return results;
    }

    @Test
    public void movieSessionDrivesTheMediaAndEndsWithTheResults() throws Exception {
        SeriesDatabase results = startMovieSession(0);
        // The movie session draws its live graph as a GraphView in the container.
        assertTrue(((ViewGroup) main.findViewById(R.id.graphContainer)).getChildAt(0) instanceof GraphView);

        // The threshold is 5 tenths of gain_limit_2 (340): 170. The first good sample opens the
        // media, shown fully while the level stays above it.
        hold(300, 1);
        // After 1 s at the level the cycle is started from the left menu.
        main.findViewById(R.id.left_menu_start_button).performClick();
        hold(300, 2);
        assertTrue(screen() instanceof ShowMovieFragment);
        // An overlay alpha of 0 means the media is fully visible.
        assertEquals(0f, mediaAlpha(), 0);

        // After a cycle's 60 s the rest break begins, and the cycle's average is stored.
        hold(300, 59);
        // The level was held for 61 s after the start in all, past the 60 s cycle.
        await(() -> main.findViewById(R.id.restLineFrameLayout).getVisibility() == View.VISIBLE);
        await(() -> results.countMeasurements(1, 1, 2) == 1);
        assertEquals(300, results.getMeasurements(1, 1, 2).get(0).getAverage());
        // 23 s into the rest, the session screen is still shown.
        hold(300, 23);
        assertTrue(screen() instanceof MovieSessionFragment);

        // Below the threshold the media fades out.
        press(R.id.goToMovieButton, ShowMovieFragment.class);
        hold(100, 3);
        // 100 is below the 170 threshold, so the overlay reaches full alpha and the worse_text
        // toast is shown.
        assertEquals(1f, mediaAlpha(), 0);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.worse_text)));

        // 140 s covers the remaining cycles, after which the results screen opens with three movie
        // rows.
        hold(300, 140);
        await(() -> screen() instanceof ResultsFragment);
        assertEquals(3, results.countMeasurements(1, 1, 2));
    }

    @Test
    public void startWithTheSeriesDoneShowsItsResults() {
        startMovieSession(3);
        press(R.id.start_training_button_start, ResultsFragment.class);
    }

    @Test
    public void movieSessionRestsOnlyBetweenTheCyclesLeft() throws Exception {
        // One movie cycle is already stored, so two remain.
        SeriesDatabase results = startMovieSession(1);
        hold(300, 1);
        main.findViewById(R.id.left_menu_start_button).performClick();
        // Two cycles are left: one rest after the first, none at the end.
        hold(300, 61);
        // One stored row plus the cycle just run.
        await(() -> results.countMeasurements(1, 1, 2) == 2);
        // The second cycle ends the session without a rest before the results.
        hold(300, 83);
        await(() -> screen() instanceof ResultsFragment);
        assertEquals(3, results.countMeasurements(1, 1, 2));
    }

    @Test
    public void settingsSwitchTheNextSeriesToUserTwo() throws InterruptedException {
        // Reaches the settings through the intent the splash screen's settings button starts, and
        // chooses user two.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_settings_button).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.settings_user_two).performClick();

        // Training is started again so that it picks up the switched user.
        main = MainAppTest.startTraining();
        runTest(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.saveResultButton).performClick();
        idle();
        assertEquals(300.0, new FilmCleaner(main).find(2, 1).getTestPressure(), 0);
        // The result went to series 1 of user 2, and nothing was stored for user 1.
        assertNull(new FilmCleaner(main).find(1, 1));
    }

    /** A tested series, from the start screen to its bars, and the first cycle started. */
    private void startBars() {
        Settings tested = new Settings();
        tested.setUser(1);
        tested.setSeries(1);
        tested.setTestPressure(300);
        // A series with a test pressure already saved lets start lead straight to the bars
        // session.
        new FilmCleaner(main).saveSession(tested);
        ConnectionManager.getInstance().configure(2, 1, main);
        press(R.id.start_training_button_start, BarsSessionFragment.class);
        // Starts the first bars cycle.
        main.findViewById(R.id.left_menu_start_button).performClick();
    }

    @Test
    public void barsCyclesStoreTheirAveragesAndLeadToTheMovieInfo() throws Exception {
        startBars();

        SeriesDatabase results = new SeriesDatabase(main);
        // One level per bars cycle; each cycle runs 430 ticks, 53.75 s of looper time.
        int[] levels = {400, 500, 450};
        for (int cycle = 1; cycle <= levels.length; cycle++) {
            Fragment bars = screen();
            // The sound pool is reached by reflection through the fragment's soundPlayer field.
            SoundPool sounds = (SoundPool) field(field(bars, "soundPlayer"), "soundPool");
            // The sensor answers the cycle, and the sound pool reports each sample loaded.
            List<String> columns = null;
            for (int tick = 0; tick < 430; tick++) {
                if (tick == 200) {
                    // By now the first two columns are done.
                    columns = labels((ViewGroup) main.findViewById(R.id.graph_test));
                }
                sensor.sendLevel(levels[cycle - 1]);
                shadowOf(Looper.getMainLooper()).idleFor(125, TimeUnit.MILLISECONDS);
                for (int good : GOOD) {
                    // Every tick reports each good sound loaded, so whichever one the player asked
                    // for can play.
                    try {
                        shadowOf(sounds).notifyResourceLoaded(good, true);
                    } catch (IllegalArgumentException notLoaded) {
                        // This good sound was not asked for.
                    }
                }
            }
            // At tick 200, 25 s in, the two finished columns each show the cycle's level as their
            // average.
            assertEquals(Arrays.asList(String.valueOf(levels[cycle - 1]), String.valueOf(levels[cycle - 1])), columns);
            boolean good = false;
            for (int id : GOOD) {
                // At least one of the good sounds must have been played during the cycle.
                good |= shadowOf(sounds).wasResourcePlayed(id);
            }
            assertTrue(good);

            // A final copy of the cycle number for the lambda.
            final int stored = cycle;
            await(() -> results.countMeasurements(1, 1, 1) == stored);
            // Between cycles the relax media screen follows; after the last cycle the movie info
            // screen follows.
            if (cycle < levels.length) {
                assertTrue(screen() instanceof ShowMovieFragment);
                hold(levels[cycle - 1], 1);
                // The relax media is shown, not covered by the overlay.
                assertEquals(0f, mediaAlpha(), 0);
                // Cancel leaves the relax media and returns to the next bars cycle.
                main.findViewById(R.id.canselButton).performClick();
                idle();
                assertTrue(screen() instanceof BarsSessionFragment);
            }
        }
        assertTrue(screen() instanceof MovieInfoFragment);
        assertTrue(AppState.isBarsEnd);
        // A raw query checks that the stored bars averages, in cycle order, are 400, 500 and 450.
        Cursor averages = results.getReadableDatabase().rawQuery(
                "SELECT average FROM results WHERE type = 1 ORDER BY cycle", null);
        for (int level : levels) {
            averages.moveToNext();
            assertEquals(level, averages.getInt(0));
        }
        averages.close();
    }
}
