/*
 * Robolectric tests of the training screen that also serve as a helper base: MediaTest calls
 * setUp, screen and the other static helpers. Before each test, setUp resets the navigation and
 * connection singletons and the AppState flags, creates a BluetoothService, and registers its
 * binder. Any later bind to that service therefore reaches the same instance the test calls
 * connect on. Tests enter through the splash's Training button, connect a StandInDevice through
 * the service, and check the level bar, navigation, exit, the work done on start, and the
 * service's lifetime.
 */
package com.calbetra.snor.view.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.data.dao.FilmCleaner;
import com.calbetra.snor.data.dao.SeriesDatabase;
import com.calbetra.snor.model.Measurement;
import com.calbetra.snor.model.Settings;
import com.calbetra.snor.service.BluetoothService;
import com.calbetra.snor.service.StandInDevice;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.GainSettings;
import com.calbetra.snor.utils.GainSettingsStore;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.fragment.ManualFragment;
import com.calbetra.snor.view.fragment.StartTrainingFragment;
import com.calbetra.snor.view.fragment.TestInfoFragment;
import com.calbetra.snor.view.navigation.Navigator;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land")
public class MainAppTest {

    private BluetoothService service;
    /**
     * Static and overwritten by each startTraining, so a test can drive the lifecycle of the last
     * main screen started.
     */
    public static ActivityController<MainAppActivity> mainController;

    @Before
    public void setUp() {
        // These singletons and static flags outlive a single test, so each is reset here.
        Navigator.getInstance().clear();
        AppState.manualMode = false;
        AppState.movieMode = false;
        AppState.resultsMode = false;
        AppState.stopServiceOnStop = true;
        ConnectionManager.getInstance().setConnected(false);
        ConnectionManager.getInstance().setFirmwareUpdating(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        service = Robolectric.buildService(BluetoothService.class).create().get();
        // Binding to BluetoothService hands back this service's binder, so activities and the test
        // share one service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class), service.onBind(null));
    }

    /** The splash's Training button, as the user presses it. */
    public static MainAppActivity startTraining() {
        // setup runs create, start and resume.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_training_button).performClick();
        // The main screen is built from the intent the splash started, so its extras and flags
        // carry over.
        Intent next = shadowOf(splash).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainAppActivity.class, next).setup();
        // Runs the fragment transactions that the main screen posted.
        shadowOf(Looper.getMainLooper()).idle();
        return mainController.get();
    }

    /** The next activity started of the given class, past permission requests and the like. */
    public static Intent started(Activity activity, Class<?> started) {
        // Skipped intents are consumed. Intents without a component, such as permission requests,
        // are passed over. If no matching intent is queued, next becomes null and the loop throws
        // NullPointerException.
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next.getComponent() == null || !next.getComponent().getClassName().equals(started.getName()));
        return next;
    }

    /** Waits, in real time, until a worker thread has done its part. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so
        // work the thread posted there runs. The closing assert fails the test on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** How many threads are running the given worker. */
    public static long threadsRunning(Class<?> worker) {
        // A thread counts only while its current stack holds a frame of that class.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(worker.getName()))).count();
    }

    /** A private field of the app's code, where no view shows it. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // Looks only at fields declared by the runtime class itself; a field from a superclass
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static Fragment screen(MainAppActivity main) {
        // Idling first commits pending fragment transactions, so the lookup sees the current
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_app_fragment_container);
    }

    /** The stand-in sensor connects and holds the level for two seconds. */
    private StandInDevice connectSensor(int level) {
        StandInDevice sensor = new StandInDevice();
        service.connect(sensor.device);
        sensor.acceptConnection(1612162);
        sensor.sendLevel(level);
        // Two seconds of virtual time let the level reach the bar.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        return sensor;
    }

    @Test
    public void startWithoutATestLeadsToTheTestInfo() {
        MainAppActivity main = startTraining();
        assertTrue(screen(main) instanceof StartTrainingFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_app_left_menu_layout).getVisibility());

        main.findViewById(R.id.start_training_button_start).performClick();
        assertTrue(screen(main) instanceof TestInfoFragment);
        main.findViewById(R.id.test_info_start_button).performClick();
        // Without a connected sensor, starting the test shows the disconnect toast.
        assertEquals(main.getString(R.string.snorDisconnect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manualOpensGoesBackAndOpensAgain() {
        MainAppActivity main = startTraining();
        main.findViewById(R.id.left_menu_manual_button).performClick();
        assertTrue(screen(main) instanceof ManualFragment);
        // The manual view names its document in its content description.
        assertEquals("help.pdf", main.findViewById(R.id.manual_web_view).getContentDescription());

        // Going back returns to the start screen, and the manual opens again from there.
        main.onBackPressed();
        assertTrue(screen(main) instanceof StartTrainingFragment);
        main.findViewById(R.id.left_menu_manual_button).performClick();
        assertTrue(screen(main) instanceof ManualFragment);
    }

    @Test
    public void levelBarFollowsTheSensor() throws Exception {
        MainAppActivity main = startTraining();
        StandInDevice sensor = connectSensor(340);

        // Both views are looked up once, before the reconnect, so the same instances are checked
        // afterwards.
        View block = main.findViewById(R.id.statusBlockTestBollards);
        View bar = main.findViewById(R.id.statusLine);
        // 340 is half of gain_limit_1 (680), the bar's full scale.
        assertEquals(block.getHeight() / 2, bar.getLayoutParams().height, 1);
        sensor.sendLevel(680);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // A level of 680 leaves the bar at 640/680 of the block; for example, a 340 px block gives
        // a 320 px bar. The delta of 1 px absorbs rounding.
        assertEquals(block.getHeight() * 640 / 680, bar.getLayoutParams().height, 1);

        // The link drops and the service's connection thread connects again by itself.
        int attempts = shadowOf(sensor.device).getBluetoothGatts().size();
        // Delivered straight to the app's callback, as the radio would report a lost link.
        shadowOf(sensor.gatt).getGattCallback().onConnectionStateChange(sensor.gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_DISCONNECTED);
        // Waits in real time because the reconnection comes from the service's own thread, not the
        // main looper.
        await(() -> shadowOf(sensor.device).getBluetoothGatts().size() != attempts);
        // Exactly one new attempt, not several.
        assertEquals(attempts + 1, shadowOf(sensor.device).getBluetoothGatts().size());
        // Answers the new attempt, the last one in the device's list.
        sensor.acceptConnection(1612162);
        sensor.sendLevel(340);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(block.getHeight() / 2, bar.getLayoutParams().height, 1);
        // A reconnection sends no zero calibration that nobody asked for.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(sensor.gatt).getLatestWrittenBytes());

        // Connected, the connection thread parks; stopping the service ends it.
        Thread connecting = (Thread) field(service, "connectThread");
        // WAITING means the thread is parked rather than polling.
        await(() -> connecting.getState() == Thread.State.WAITING);
        service.stop();
        // The thread must end once the service stops.
        await(() -> !connecting.isAlive());
    }

    @Test
    public void exitAsksAndReturnsToTheSplash() {
        MainAppActivity main = startTraining();
        main.findViewById(R.id.left_menu_exit_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The exit button shows a confirmation dialog; its positive button confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Skips any other intents the exit queued and finds the splash.
        Intent next = started(main, SplashActivity.class);
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(main.isFinishing());

        // Android destroys the finished screen; a sensor that connects later leaves the launcher shown.
        mainController.pause().stop().destroy();
        // No assertion: the test fails only if connecting after destroy throws.
        connectSensor(340);
    }

    @Test
    public void startFinishesThePreviousSeriesAndLoadsTheGainFile() throws Exception {
        SnorPreferences preferences = new SnorPreferences(RuntimeEnvironment.getApplication());
        // Set to 0 so this start runs the first-start steps, including loading the gain file.
        preferences.setInt("start_one_app", 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GainSettings gains = new GainSettings(RuntimeEnvironment.getApplication());
        gains.setInt("gain_limit_1", 600);
        GainSettingsStore.saveToFile(gains, RuntimeEnvironment.getApplication());
        gains.setInt("gain_limit_1", 680);
        FilmCleaner seriesDao = new FilmCleaner(RuntimeEnvironment.getApplication());
        Settings series = new Settings();
        series.setUser(1);
        series.setSeries(1);
        // Series 1 of user 1, holding one measurement of type 1 in cycle 1.
        seriesDao.saveSession(series);
        Measurement first = new Measurement();
        first.setSeriesRow(seriesDao.find(1, 1).getId());
        first.setType(1);
        first.setCycle(1);
        first.setSeries(1);
        new SeriesDatabase(RuntimeEnvironment.getApplication()).insert(first);

        MainAppActivity main = startTraining();
        // With a full scale of 600, a level of 300 is half, as the assert below checks.
        connectSensor(300);
        // The bar's full scale is the file's gain_limit_1 (600) on the start that loads it.
        assertEquals(main.findViewById(R.id.statusBlockTestBollards).getHeight() / 2,
                main.findViewById(R.id.statusLine).getLayoutParams().height, 1);
        SeriesDatabase results = new SeriesDatabase(RuntimeEnvironment.getApplication());
        // The stored counts of types 1 and 2 must equal the cycle counts the connection manager
        // reports.
        assertEquals(ConnectionManager.getInstance().getBarsCycleCount(1), results.countMeasurements(1, 1, 1));
        assertEquals(ConnectionManager.getInstance().getMovieCycleCount(1), results.countMeasurements(1, 1, 2));
        // The current series moves on from 1 to 2.
        assertEquals(2, preferences.getInt("cur_series_one"));
        assertEquals(600, gains.getInt("gain_limit_1"));
    }

    @Test
    public void splashSettingsHoldTheServiceUntilTheyAreLeft() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_settings_button).performClick();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings screen holds exactly one binding to the service.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        settings.pause().stop();
        // Leaving settings makes the service stop itself and unbinds the one connection.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void splashManualShowsTheManual() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_manual_button).performClick();
        ManualActivity manual = Robolectric.buildActivity(ManualActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        // The manual opened from the splash shows the same document as the manual inside the main
        // screen.
        assertEquals("help.pdf", manual.findViewById(R.id.manual_web_view).getContentDescription());
    }
}
