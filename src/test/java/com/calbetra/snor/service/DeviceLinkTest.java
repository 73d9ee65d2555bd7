/*
 * Drives the Bluetooth link end to end under Robolectric. The splash leads to the device settings,
 * where a scan finds the advertising sensor and Save stores it. The sensor then sends levels and
 * battery, an outdated firmware is uploaded page by page to the bootloader, with drop and refusal
 * cases, and an FSK audio signal is decoded into levels. setUp creates one BluetoothService and
 * answers every bind to that service with its binder, so the activities and the test act on the
 * same instance.
 */
package com.calbetra.snor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.view.activity.BluetoothSettingsActivity;
import com.calbetra.snor.view.activity.MainAppActivity;
import com.calbetra.snor.view.activity.MainAppTest;
import com.calbetra.snor.view.activity.SplashActivity;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {

    private StandInDevice sensor;
    private BluetoothService service;
    private BluetoothSettingsActivity settings;

    @Before
    public void setUp() {
        // AppState and the ConnectionManager singleton are static, so they are reset here in case
        // an earlier test left them connected, updating or in audio mode.
        AppState.isAudio = false;
        ConnectionManager.getInstance().setConnected(false);
        ConnectionManager.getInstance().setFirmwareUpdating(false);
        sensor = new StandInDevice();
        service = Robolectric.buildService(BluetoothService.class).create().get();
        // Any bindService call for BluetoothService gets this service's binder instead of a new
        // instance.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class), service.onBind(null));
    }

    /** From the splash: Device, a scan that finds the sensor, and Save. */
    private void chooseSensor() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.splash_device_button).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        settings = Robolectric.buildActivity(BluetoothSettingsActivity.class, next).setup().get();
        sensor.advertise();
        // After the sensor advertises, the main looper moves six seconds ahead so the scan's
        // delayed work runs and its result reaches the list.
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        ListView list = settings.findViewById(R.id.bluetooth_setting_list_view);
        // Item 0 is chosen; the scan test checks that the list holds exactly one entry.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        settings.findViewById(R.id.bluetooth_setting_save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanListsAndSavesTheSensor() {
        chooseSensor();
        ListView list = settings.findViewById(R.id.bluetooth_setting_list_view);
        assertEquals(1, list.getCount());
        // Save stores the chosen sensor's address under device_address and opens MainAppActivity.
        assertEquals(StandInDevice.ADDRESS, new SnorPreferences(settings).getString("device_address"));
        assertEquals(MainAppActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveAndUpdateGoOnBeforeTheServiceIsBound() throws Exception {
        // Binding to the service is made impossible here, to show that saving and the firmware
        // update both go on without a bound service.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), BluetoothService.class));
        chooseSensor();
        assertEquals(MainAppActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        SnorPreferences preferences = new SnorPreferences(settings);
        // The stored firmware 1612000 is the old version; the test ends once the stored value
        // reaches 1612162, the value the other tests also wait for after a good upload.
        preferences.setInt("device_firmware", 1612000);
        preferences.setInt("is_equalse_version", 1);
        new StandInBootloader(sensor);
        settings.findViewById(R.id.bluetooth_setting_update_button).performClick();
        MainAppTest.await(() -> firmware() == 1612162);
    }

    @Test
    public void levelsAndBatteryComeInAfterConnecting() {
        chooseSensor();
        sensor.acceptConnection(1612162);
        // Accepting the connection is not enough: the manager reports connected only once the
        // first level arrives, even a level of 0.
        assertFalse(ConnectionManager.getInstance().isConnected());
        sensor.sendLevel(0);
        assertEquals(0, ConnectionManager.getInstance().getLevel());
        assertTrue(ConnectionManager.getInstance().isConnected());
        sensor.sendLevel(300);
        assertEquals(300, ConnectionManager.getInstance().getLevel());
        // The gain caps the level 40 below gain_limit_1 (680).
        sensor.sendLevel(1023);
        assertEquals(640, ConnectionManager.getInstance().getLevel());

        // Three seconds after discovery the service sends the zero calibration.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertArrayEquals(new byte[]{0, 0, 1, 0, 0, 0, 0, 0, 0}, shadowOf(sensor.gatt).getLatestWrittenBytes());

        sensor.sendBattery(80);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.batteryview).getVisibility());
        assertEquals(80, new SnorPreferences(settings).getInt("battery_state"));

        // Saving another sensor closes the link to this one.
        service.changeDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66"), true);
        assertTrue(shadowOf(sensor.gatt).isClosed());
    }

    /** The chosen sensor reports an outdated firmware, and the update starts on its bootloader. */
    private StandInBootloader startUpdate(boolean normalMode, int dropPage, int refusedPage) {
        // dropPage and refusedPage give the page at which the bootloader drops the link or refuses
        // data, with 0 in the tests that expect neither; normalMode is passed to the bootloader as
        // given.
        chooseSensor();
        // The update flag is set and the firmware-checked flag cleared before the sensor connects
        // with the old version 1612000, because that connection is what starts the update.
        new SnorPreferences(settings).setInt("is_fw_update", 1);
        AppState.firmwareChecked = false;
        StandInBootloader bootloader = new StandInBootloader(sensor, normalMode);
        bootloader.dropPage = dropPage;
        bootloader.refusedPage = refusedPage;
        sensor.acceptConnection(1612000);
        return bootloader;
    }

    private int firmware() {
        return new SnorPreferences(settings).getInt("device_firmware");
    }

    @Test
    public void outdatedFirmwareIsUpdatedPageByPage() throws Exception {
        StandInBootloader bootloader = startUpdate(false, 0, 0);
        ProgressBar pages = ShadowDialog.getLatestDialog().findViewById(android.R.id.progress);
        MainAppTest.await(() -> firmware() == 1612162);

        // The 1300-byte image in pages of 516 bytes gives two full pages and 268 bytes, so pages
        // 1, 2 and 3 are sent, index 255 is recorded last, and the progress bar ends at 3 of 3.
        assertEquals(Arrays.asList(1, 2, 3, 255), bootloader.pageIndexes);
        byte[] image = new byte[1300];
        settings.getAssets().open("firmware1.mp3").read(image);
        byte[] written = bootloader.data.toByteArray();
        // 29 parts of 18 bytes for each full page, 15 for the last 268 bytes.
        assertEquals(73 * 18, written.length);
        // Each full page takes 29 parts, or 522 written bytes, for its 516 image bytes, so the
        // third page starts at 2 × 522 = 1044 = 29 × 36 and its 268 bytes fill 15 parts, 73 parts
        // in all.
        assertArrayEquals(Arrays.copyOfRange(image, 0, 516), Arrays.copyOfRange(written, 0, 516));
        assertArrayEquals(Arrays.copyOfRange(image, 1032, 1300), Arrays.copyOfRange(written, 29 * 36, 29 * 36 + 268));
        assertEquals(3, pages.getMax());
        assertEquals(3, pages.getProgress());
    }

    @Test
    public void aDropInTheBootloaderStartsTheUploadAgain() throws Exception {
        StandInBootloader bootloader = startUpdate(true, 2, 0);
        MainAppTest.await(() -> firmware() == 1612162);
        // The drop at page 2 makes the upload restart from page 1, and it then completes.
        assertEquals(Arrays.asList(1, 2, 1, 2, 3, 255), bootloader.pageIndexes);
    }

    /** The update ends as failed: the dialog's page bar gives way, and the old version stays. */
    private void assertUpdateFails(StandInBootloader bootloader, Integer... pageIndexes) throws Exception {
        View pages = ShadowDialog.getLatestDialog().findViewById(android.R.id.progress);
        MainAppTest.await(() -> pages.getVisibility() == View.GONE);
        // Pages reached before the failure are still recorded, and the stored firmware keeps the
        // old 1612000.
        assertEquals(Arrays.asList(pageIndexes), bootloader.pageIndexes);
        assertEquals(1612000, firmware());
    }

    @Test
    public void aRefusedPageInTheBootloaderFailsTheUpdate() throws Exception {
        // A refused page 3 ends the update without a retry, so the recorded pages stop at 3.
        assertUpdateFails(startUpdate(true, 0, 3), 1, 2, 3);
    }

    @Test
    public void aDropWhileTheLastPageWaitsFailsTheUpdate() throws Exception {
        // With normalMode false, a drop at the last page ends the update as failed instead of
        // restarting it, as the drop at page 2 did.
        assertUpdateFails(startUpdate(false, 3, 0), 1, 2, 3);
    }

    @Test
    public void audioSignalComesOutAsLevels() {
        // FskSignal holds half a second of idle mark tone, then each level as two framed bytes
        // followed by idle; 0x0123 comes first, so waiting for 0x0234 shows that the whole signal
        // was decoded.
        ShadowAudioRecord.setSource(new FskSignal(0x0123, 0x0234));
        service.startAudio();
        try {
            int level = -1;
            // Up to 300 polls 10 ms apart, about three seconds; an IllegalStateException from
            // getLevel counts as no level yet.
            for (int i = 0; i < 300 && level != 0x0234; i++) {
                try {
                    Thread.sleep(10);
                    level = ConnectionManager.getInstance().getLevel();
                } catch (IllegalStateException | InterruptedException e) {
                    level = -1;
                }
            }
            assertEquals(0x0234, level);
            assertTrue(AppState.isAudio);
        } finally {
            // The service stops and the static audio flag is reset even when an assertion fails,
            // so later tests do not start in audio mode.
            service.stop();
            AppState.isAudio = false;
        }
    }
}
