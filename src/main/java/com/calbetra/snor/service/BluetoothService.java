/*
 * Runs as an Android service that keeps a link to a Bluetooth LE sensor, or to an audio recorder
 * once startAudio is called, and turns incoming samples into levels on the ConnectionManager
 * singleton. onStartCommand reads the saved device address and starts a ConnectionThread, which
 * loops while Bluetooth is on and posts connect() to the main looper. gattCallback then discovers
 * services, reads the version characteristic through checkFirmware, discovers again, and after
 * timed delays enables battery and sensor notifications and may write a calibration command.
 * Notifications pass through handleCharacteristic, which sends level, battery and version to
 * preferences, the manager and the application's UI handler as numbered messages. Screen and
 * headset broadcasts drive pause(), resumeConnection() and audio teardown. The flags paused,
 * connecting, awaitingReady and awaitingFirmware and the gatt field are shared by binder calls,
 * GATT callbacks, the connection thread and main-looper handlers.
 */
package com.calbetra.snor.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.audio.AudioRecorder;
import com.calbetra.snor.audio.DecodingRecorder;
import com.calbetra.snor.audio.LevelListener;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.GainSettings;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.utils.bluetooth.SampleParser;
import com.calbetra.snor.view.application.SnorApplication;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import static com.calbetra.snor.utils.bluetooth.GattUuids.batteryCharUuid;
import static com.calbetra.snor.utils.bluetooth.GattUuids.calibCharUuid;
import static com.calbetra.snor.utils.bluetooth.GattUuids.clientConfigDescriptor;
import static com.calbetra.snor.utils.bluetooth.GattUuids.dataServiceUuid;
import static com.calbetra.snor.utils.bluetooth.GattUuids.PAGE_SERVICE;
import static com.calbetra.snor.utils.bluetooth.GattUuids.sensorCharUuid;
import static com.calbetra.snor.utils.bluetooth.GattUuids.PAGE_STATE;
import static com.calbetra.snor.utils.bluetooth.GattUuids.versionCharacteristic;

/**
 * Implements LevelListener so the DecodingRecorder created in startAudio reports back through
 * onLevel and onValue on this same instance.
 */
public class BluetoothService extends Service implements LevelListener {

    /**
     * Static, so it is shared across instances; connect() opens a GATT link only while this is
     * true and paused is false.
     */
    public static boolean screenOn = true;
    private final IBinder binder = new LocalBinder();
    private SnorPreferences preferences;
    private GainSettings gainSettings;
    private SampleParser sampleParser;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothGatt gatt;
    /**
     * Created unstarted with the service. stop() sets it to null, several paths build a new one
     * when it is null, and the disconnect callback starts it if it is still in state NEW.
     */
    private ConnectionThread connectThread = new ConnectionThread();
    /**
     * Holds the latest helper thread from resumeConnection or resumeAfterBluetooth; each call
     * overwrites the reference.
     */
    private Thread reconnectThread;
    private Thread discoveryThread;
    private Toast toast;
    /**
     * The three handlers are built in onCreate, which runs on the main thread, so their delayed
     * runnables also run there.
     */
    private Handler serviceHandler;
    private Handler retryHandler;
    private Handler delayHandler;
    private AudioRecorder audioCapture;
    private Thread audioThread;
    /**
     * Set by connect() before connectGatt and cleared on connect, disconnect, pause, stop and
     * errors; while true, connect() does nothing and the connection thread's retry loop stops
     * retrying.
     */
    private boolean connecting = false;
    /**
     * Set by screen-off, pause() and stop(); while true, the disconnect callback skips teardown
     * and reconnection, and connect() closes any link instead of opening one.
     */
    private boolean paused = false;
    /**
     * Set by changeDevice and calibrateZero, and cleared only once a calibration write has been
     * issued; checked 3000 ms after the second service discovery.
     */
    private boolean pendingCalibration;
    private BluetoothDevice remoteDevice;
    /**
     * Counts consecutive connection-loop passes in the state tested in ConnectionThread.run; any
     * other pass resets it to 0.
     */
    private int failCount = 0;

    /**
     * When the saved cur_devise is 1 (stored by the headset receiver) the connection loop is only
     * asked to park. Otherwise any existing thread is interrupted, so its next sleep or wait
     * throws and ends its loop, and a fresh ConnectionThread takes its place.
     */
    private synchronized void connectToAddress(String address) {

        log("connectToDevice");
        remoteDevice = bluetoothAdapter.getRemoteDevice(address);
        if (preferences.getInt("cur_devise") == 1) {
            if (connectThread != null) {
                connectThread.requestPause();
            }
        } else if (connectThread == null) {
            connectThread = new ConnectionThread();
            connectThread.start();
        } else {
            // Recreate thread
            connectThread.interrupt();
            connectThread = new ConnectionThread();
            connectThread.start();
        }

    }

    // Clears the cached GATT services through the hidden refresh() method
    private void refreshGatt(BluetoothGatt gatt) {
        try {
            // Reflection is used because refresh is not part of the public BluetoothGatt API; any
            // failure, including a missing method or a result that is not a Boolean, is only
            // logged.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                boolean result = ((Boolean) localMethod.invoke(gatt))
                        .booleanValue();
                log("Refreshing result: " + result);
            }
        } catch (Exception e) {
            log("An exception occurred while refreshing device " + e);
        }
    }

    /**
     * Returns null when there is no gatt, when the service was not discovered, or when the service
     * lacks the characteristic; handleCharacteristic uses it to probe for PAGE_STATE.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid,
                                                           UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = null;
        if (gatt != null) {
            BluetoothGattService mTxRxService = findService(serviceUuid);
            if (mTxRxService != null)
                characteristic = mTxRxService.getCharacteristic(characteristicUuid);
        }
        return characteristic;
    }

    private BluetoothGattService findService(UUID uuid) {
        if (gatt == null)
            return null;
        return gatt.getService(uuid);
    }

    private void log(String text) {
        Log.i("Esfer0", getClass().getSimpleName() + " " + text);
    }

    /**
     * Set on GATT connect. The first sensor notification after that marks the manager connected,
     * repeats state 4 and shows the connect toast once.
     */
    private boolean awaitingReady = false;

    /**
     * Screen off parks everything through pause(), which also closes the GATT link. Screen on
     * resumes unconditionally in audio mode, where resumeConnection only notifies the UI;
     * otherwise it resumes only when a connection thread exists and the manager reports no
     * connection.
     */
    BroadcastReceiver screenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Esfer0", "android.intent.action.SCREEN_OFF");
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                screenOn = false;
                paused = true;

                pause();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d("Esfer0", "android.intent.action.SCREEN_ON");
                paused = false;
                screenOn = true;
                if (AppState.isAudio) {
                    resumeConnection();
                } else {
                    if ((connectThread != null) && !getConnectionManager().isConnected()) {
                        resumeConnection();
                    }
                }
            }
        }
    };

    /**
     * Ignored while a firmware update runs. A plug event without a microphone headset leaves audio
     * mode, stops the recorder and restarts Bluetooth reconnection. A headset with a microphone
     * only records cur_devise 1 and sends message 25; recording itself starts only through
     * startAudio.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        public int headsetState, headsetStatus, handled = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("RECEIVER AUDIO", "onReceive");
            if (!getConnectionManager().isFirmwareUpdating()) {
                handled = 1;
                if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                    Bundle myBundle = intent.getExtras();
                    headsetState = myBundle.getInt("state");
                    // state + microphone == 2 means a headset with a microphone is plugged in
                    headsetStatus = headsetState
                            + myBundle.getInt("microphone");
                    if (headsetStatus != 2) {
                        AppState.isAudio = false;
                        setState(2);
                        showMessage(R.string.snorDisconnect);

                        stopAudioThread();
                        AppState.isAudio = false;

                        // connectThread is null after stop(), so a new loop is built before
                        // resumeConnection tries to wake it.
                        if (connectThread == null) {

                            connectThread = new ConnectionThread();
                            connectThread.start();
                        }
                        resumeConnection();

                    } else if (headsetStatus == 2) {
                        preferences.setInt("cur_devise", 1);
                        notifyHeadsetConnected();
                    }
                }
            }
        }
    };

    /**
     * Asks the recorder to stop, then hands its thread to AppState.joinThread before clearing
     * audioCapture; startAudio creates a recorder only while audioCapture is null.
     */
    private void stopAudioThread() {
        if (audioCapture != null) {
            audioCapture.stop();
            AppState.joinThread(audioThread);
            audioCapture = null;

        }

    }

    /**
     * Reassigns the shared adapter field on each call, so later uses such as stop() and
     * connectToAddress see the adapter last fetched here.
     */
    private synchronized boolean isBluetoothEnabled() {

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter.isEnabled();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Preferences and gain settings must exist before onStartCommand and the receivers read
        // them, so they are built first.
        preferences = new SnorPreferences(getApplicationContext());
        gainSettings = new GainSettings(getApplicationContext());
        sampleParser = new SampleParser();
        retryHandler = new Handler();
        delayHandler = new Handler();
        serviceHandler = new Handler();
        // uiHandler is static and comes from the application; all notify methods drop their
        // messages while it is null.
        uiHandler = ((SnorApplication) getApplication()).getHandler();

        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering here delivers the current plug
        // state at once and the headset receiver runs right away.
        this.registerReceiver(headsetReceiver, receiverFilter);

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(screenReceiver, filter);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop() runs before the receivers are unregistered; in audio mode it only stops the
        // recorder.
        stop();
        this.unregisterReceiver(screenReceiver);
        this.unregisterReceiver(headsetReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // Without a saved address there is nothing to connect to, so the service stops itself.
        String deviceAddress = preferences.getString("device_address");
        if (deviceAddress != null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                connectToAddress(deviceAddress);
            }

            // START_STICKY asks the system to recreate the service after it is killed; the intent
            // is not read, so a null intent on restart takes the same path. A missing adapter
            // skips the connect but keeps the sticky result.
            return START_STICKY;
        } else {
            log("onStartCommand stop1");
            stopSelf();
            return START_STICKY_COMPATIBILITY;
        }

    }

    /**
     * True at start and reset by every connect(). While true, service discovery leads to the
     * version read; checkFirmware clears it after issuing that read and discovers again, so the
     * second onServicesDiscovered schedules notifications instead.
     */
    private boolean awaitingFirmware = true;

    /**
     * GATT callbacks arrive on a Binder thread, not the main thread, so they race with the
     * connection thread and binder calls over the shared fields.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt,
                                            int status, int newState) {
            log("onConnectionStateChange");
            super.onConnectionStateChange(bluetoothGatt, status, newState);

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    if (gatt != null) {
                        // Reads from the gatt field set by connect(), not from the callback
                        // argument, and saves the address so onStartCommand can reconnect after a
                        // restart.
                        remoteDevice = gatt.getDevice();
                        preferences.setString("device_address", gatt.getDevice()
                                .getAddress());
                    }
                    preferences.setInt("cur_devise", 2);
                    log("BluetoothProfile.STATE_CONNECT");

                    // State 4 is sent before any data arrives; the manager is marked connected
                    // only by the first sensor notification, guarded by awaitingReady.
                    setState(4);
                    awaitingReady = true;

                    log("Attempting to start service discovery:" + bluetoothGatt.discoverServices());
                    // Parks the connection loop at the end of its current pass so it stops
                    // retrying while this link is up.
                    if (connectThread != null)
                        connectThread.requestPause();
                    connecting = false;

                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    log("Disconnected from GATT server.");
                    awaitingReady = false;
                    // Clears the battery flag so the next link reports battery again.
                    getConnectionManager().setBatteryReported(false);

                    setState(2);
                    if (AppState.disconnectNotify) {
                        if (isBluetoothEnabled()) {
                            showMessage(R.string.snorDisconnect);
                        } else {
                            showMessage(R.string.turn_on_bluetooth);
                        }
                    }
                    // When paused, pause() or stop() already closed the link and reconnection is
                    // not wanted, so teardown and wake-up are skipped.
                    if (!paused) {
                        if (gatt != null) {
                            gatt.disconnect();
                            refreshGatt(gatt);
                            gatt.close();
                            gatt = null;

                        }
                        connecting = false;
                        AppState.disconnectNotify = true;

                        log("BluetoothProfile.STATE_DISCONNECTED client().setDeviceConnected(false)");
                        if (!AppState.isAudio)
                            getConnectionManager().setConnected(false);
                        // Resets the stored version values so the next link reads them afresh.
                        preferences.setInt("is_equalse_version", 0);
                        preferences.setInt("device_firmware", -1);
                        if (connectThread != null && !getConnectionManager().isConnected()
                                && !AppState.isAudio) {

                            // WAITING means the loop is parked in mPauseLock.wait and can be
                            // woken; NEW means it was never started. A thread in TIMED_WAITING
                            // sleep will see the disconnect on its next pass, and a terminated
                            // thread is not restarted.
                            if (connectThread.getState() == Thread.State.WAITING) {
                                connectThread.wakeUp();

                            } else if (connectThread.getState() == Thread.State.NEW) {
                                connectThread.start();
                            }
                        }
                    }

                    break;
                default:
                    Log.e("gattCallback", "STATE_OTHER");
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // First discovery reads the firmware version; the second, triggered from
            // checkFirmware, takes the else branch. Android's GATT client handles one operation at
            // a time and writeDescriptor returns false while another is pending, so the sensor
            // (2000 ms), battery (2500 ms) and calibration (3000 ms) steps are spaced apart.
            AppState.isAudio = false;
            if (awaitingFirmware) {
                checkFirmware();
            } else {
                retryHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The field is checked so a link closed during the delay is skipped; the
                        // work itself uses the callback's own gatt argument.
                        if (BluetoothService.this.gatt != null
                                && BluetoothService.this.gatt.getService(dataServiceUuid) != null) {
                            BluetoothGattCharacteristic characteristic = gatt
                                    .getService(dataServiceUuid).getCharacteristic(
                                            batteryCharUuid);
                            gatt.setCharacteristicNotification(characteristic,
                                    true);

                            BluetoothGattDescriptor descriptor = characteristic
                                    .getDescriptor(clientConfigDescriptor);
                            log("Descriptor State is " + descriptor);
                            descriptor
                                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean result = gatt.writeDescriptor(descriptor);
                            log("Descriptor write: " + result);
                        }
                    }
                }, 2500);

                delayHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (BluetoothService.this.gatt != null
                                && BluetoothService.this.gatt.getService(dataServiceUuid) != null) {
                            BluetoothGattCharacteristic characteristic = gatt
                                    .getService(dataServiceUuid).getCharacteristic(
                                            sensorCharUuid);
                            gatt.setCharacteristicNotification(characteristic,
                                    true);
                            BluetoothGattDescriptor descriptor = characteristic
                                    .getDescriptor(clientConfigDescriptor);
                            log("Descriptor is " + descriptor);
                            descriptor
                                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            boolean result = gatt.writeDescriptor(descriptor);
                            log("Descriptor write: " + result);
                        }
                    }
                }, 2000);

                serviceHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Calibration runs only once the manager is connected, which happens on
                        // the first sensor notification after the 2000 ms step.
                        if (getConnectionManager().isConnected() && pendingCalibration) {
                            calibrateZero(remoteDevice);
                        }
                    }
                }, 3000);
            }

        }

        // The only read this code issues is the version read. On failure the link is closed and
        // connecting cleared so the connection loop may retry, but the manager's connected flag
        // and the UI state are left as they were.
        @Override
        public void onCharacteristicRead(BluetoothGatt bluetoothGatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            log("Characteristic read : " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristic(characteristic);
                return;
            } else {
                log("Characteristic read error: " + status);
                if (gatt != null) {
                    gatt.disconnect();
                    refreshGatt(gatt);
                    gatt.close();
                    gatt = null;
                    connecting = false;
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            log("onCharacteristicWrite ");
        }

        // Carries sensor and battery notifications after the descriptor writes in
        // onServicesDiscovered.
        @Override
        public void onCharacteristicChanged(BluetoothGatt bluetoothGatt,
                                            BluetoothGattCharacteristic characteristic) {
            handleCharacteristic(characteristic);
        }

        // Descriptor write results are ignored; ordering relies on the fixed delays instead.
        @Override
        public void onDescriptorWrite(BluetoothGatt bluetoothGatt,
                                      BluetoothGattDescriptor descriptor, int status) {
        }
    };

    /**
     * Synchronized on the service, so it is serialized with the other synchronized methods called
     * from binder, receiver and loop threads. Values are little-endian.
     */
    private synchronized void handleCharacteristic(
            BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            ByteBuffer b = ByteBuffer.wrap(data);
            b.order(ByteOrder.LITTLE_ENDIAN);

            if (characteristic.getUuid().equals(sensorCharUuid)) {
                if (awaitingReady) {
                    getConnectionManager().setConnected(true);
                    setState(4);
                    showMessage(R.string.snorConnect);
                    awaitingReady = false;
                }
                // Reads the first two bytes as a signed little-endian short: bytes 0x10 0x02 give
                // 0x0210 = 528, which is filtered and then scaled and clamped with gain_limit_1
                // before reaching the manager.
                int value = sampleParser.filter(b.getShort());
                int gainLimit = gainSettings.getInt("gain_limit_1");
                value = AppState.scaleAndClamp(value, gainLimit);
                getConnectionManager().setLevel(value);
            } else if (characteristic.getUuid().equals(batteryCharUuid)) {
                // Reads the first byte as a signed value, so 0x55 gives 85 while a byte above 0x7F
                // turns negative before filtering.
                int battery = sampleParser.filter(b.get());
                log("PARAMETER_BATTERY " + battery);
                getConnectionManager().setBatteryReported(true);
                preferences.setInt("battery_state", battery);
                notifyBattery(battery);
            } else if (characteristic.getUuid().equals(versionCharacteristic)) {
                // The raw bytes are decoded with the platform default charset only to search for
                // the SNOR_104 marker.
                String string = new String(data);
                log("hardwareVersion = " + string + " " + string.contains("SNOR_104"));

                BluetoothGattCharacteristic pageStateCharacteristic = findCharacteristic(PAGE_SERVICE, PAGE_STATE);
                log("pageStateCharacteristic1 "+pageStateCharacteristic);
                boolean hardwareVersion = false;
                if (string.contains("SNOR_104")) {
                    preferences.setInt("is_equalse_version", 1);
                    hardwareVersion = true;
                } else
                    preferences.setInt("is_equalse_version", 0);
                // Either the SNOR_104 marker or the presence of a PAGE_STATE characteristic
                // enables the version parse; with neither, nothing is stored or sent.
                if (hardwareVersion | pageStateCharacteristic != null) {
                    // The version is the little-endian int at byte offsets 5 through 8, so the
                    // value must be at least 9 bytes long; for example bytes 01 00 00 00 there
                    // give 1.
                    b.position(5);

                    int value = b.getInt();
                    boolean fwUpdate = preferences.getInt("is_fw_update") != 0;
                    // The update prompt needs a SNOR_104 device, no update running, a non-zero
                    // is_fw_update setting, no earlier check this run, and a version other than
                    // the constant. Any other case sets firmwareChecked, so later reads skip the
                    // prompt while that flag stays set.
                    if (!getConnectionManager().isFirmwareUpdating()
                            && (value != 1612162) && (fwUpdate)
                            && !AppState.firmwareChecked && (hardwareVersion))
                        notifyFirmwareUpdate();
                    else
                        AppState.firmwareChecked = true;


                    preferences.setInt("device_firmware", value);
                    notifyVersion(value);
                    log("PARAMETER_VERSION " + value);
                }

            } else {
                // Unknown characteristics are only logged, as space-separated hex pairs such as
                // "0A FF ".
                final StringBuilder stringBuilder = new StringBuilder(
                        data.length);
                for (byte byteChar : data)
                    stringBuilder.append(String.format("%02X ", byteChar));
                log("Data is: " + stringBuilder.toString());
            }
        }
    }

    /**
     * disconnectGatt closes the link only when the manager reports connected, and it clears
     * paused. No connect is started here: the connection loop picks up the new remoteDevice on a
     * later pass, and a requested calibration runs 3000 ms after the following discovery.
     */
    public void changeDevice(BluetoothDevice device, boolean calibrate) {

        log("changeDevice device old = " + remoteDevice + " device new "
                + device);

        disconnectGatt();

        pendingCalibration = calibrate;
        remoteDevice = device;

    }


    @Override
    public void onLevel(int level) {
        // The level is passed to showMessage, which uses it as a string resource id.
        showMessage(level);

    }

    /**
     * Background loop that keeps trying to connect to remoteDevice while Bluetooth is on.
     * requestPause() parks it at the end of the current pass, wakeUp() releases it, and an
     * interrupt ends it.
     */
    class ConnectionThread extends Thread {
        /**
         * Guards mPause and mFinished for requestPause and wakeUp; wait and notifyAll need this
         * same lock.
         */
        private final Object mPauseLock = new Object();
        private boolean mPause = false;
        private boolean mFinished = false;

        /**
         * Does not interrupt; the loop finishes its current pass, including any 6 s retry sleeps,
         * before it parks.
         */
        public void requestPause() {
            synchronized (mPauseLock) {
                mPause = true;
            }
        }

        /**
         * Also clears mFinished, but a thread whose run has returned stays terminated; this only
         * releases a thread waiting on mPauseLock.
         */
        public void wakeUp() {

            synchronized (mPauseLock) {
                log("synchronized (mPauseLock)");
                mFinished = false;
                mPause = false;
                mPauseLock.notifyAll();
            }

        }

        @Override
        public void run() {

            log("!mFinished" + (!mFinished));

            while (!mFinished) {
                try {
                    boolean bluetoothOn = isBluetoothEnabled();
                    if (bluetoothOn) {
                        log("client().getDeviceConnected() " + getConnectionManager().isConnected());
                        log(" bluetoothDevice " + remoteDevice);
                        log(" isConecting " + connecting);
                        log(" isPause " + paused);
                        // The non-short-circuit & evaluates all four terms. Only a pass where the
                        // manager says connected while remoteDevice is null, connecting and paused
                        // all hold increments failCount; on the fourth such pass in a row, outside
                        // audio mode, the manager is marked disconnected.
                        if (getConnectionManager().isConnected() & (remoteDevice == null) & connecting & paused) {
                            failCount++;
                            if (failCount > 3 && !AppState.isAudio)
                                getConnectionManager().setConnected(false);
                        } else {
                            failCount = 0;
                        }


                        // Retries every 6000 ms while nothing is connected, a device is known, no
                        // attempt is in flight and nothing is paused. connect() runs later on the
                        // main looper and sets connecting, so the loop usually exits on its next
                        // check.
                        while (!getConnectionManager().isConnected()
                                & (remoteDevice != null) & !connecting & !paused) {
                            // A non-null gatt means an attempt already exists, so no new toast or
                            // connect is posted during that sleep.
                            if (gatt == null) {
                                showMessage(R.string.bluetooth_device_connected_msg);

                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        connect(remoteDevice);
                                    }
                                });
                            }
                            TimeUnit.MILLISECONDS.sleep(6000);

                        }

                    } else {
                        log(" checkBluetooth");
                        // With Bluetooth off and a GATT device as the last link (cur_devise 2),
                        // resumeAfterBluetooth pauses and waits for Bluetooth on a helper thread.
                        int device = preferences.getInt("cur_devise");
                        if (device == 2) {
                            resumeAfterBluetooth();
                        }
                    }

                    // wait releases mPauseLock, so requestPause and wakeUp can run while the loop
                    // is parked; the while re-checks mPause after spurious wake-ups.
                    synchronized (mPauseLock) {
                        while (mPause) {
                            try {
                                mPauseLock.wait();
                            } catch (InterruptedException e) {
                                log(e.getMessage());
                                // An interrupt while parked ends the thread, as it does outside.
                                throw e;
                            }
                        }
                    }
                    // One second between passes; an interrupt here or in the 6 s sleep also ends
                    // the loop.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    mFinished = true;
                    log(" mFinished = true;");
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Static, so every instance sends to the handler the application hands over in onCreate.
     */
    private static Handler uiHandler = null;

    /**
     * States used here are 1 from pause, 2 after disconnect, 3 while connect() starts an attempt,
     * 4 when connected or recording, and 5 from stop. Only state 3 sets the manager's connecting
     * flag; the UI gets message 22 with the state in arg1.
     */
    private void setState(int state) {
        connectionState = state;
        getConnectionManager().setConnecting(state == 3);
        if (uiHandler != null)
            uiHandler.obtainMessage(22,
                    state, -1).sendToTarget();
    }

    /**
     * Sends message 23 with the filtered battery value in arg1.
     */
    private void notifyBattery(int value) {
        if (uiHandler != null)
            uiHandler.obtainMessage(23, value,
                    -1).sendToTarget();
    }

    /**
     * Sends message 26 with the parsed firmware version in arg1.
     */
    private void notifyVersion(int value) {
        if (uiHandler != null)
            uiHandler
                    .obtainMessage(26, value, -1)
                    .sendToTarget();
    }

    /**
     * Sends message 24 with no arguments to prompt for a firmware update.
     */
    private void notifyFirmwareUpdate() {
        if (uiHandler != null)
            uiHandler.obtainMessage(24, -1, -1)
                    .sendToTarget();
    }

    /**
     * Sends message 25 with no arguments when a microphone headset is plugged, or when resuming in
     * audio mode.
     */
    private void notifyHeadsetConnected() {
        if (uiHandler != null)
            uiHandler.obtainMessage(25, -1, -1)
                    .sendToTarget();
    }

    /**
     * Static and read by showMessage to silence toasts after stop().
     */
    private static int connectionState = 0;

    /**
     * Toasts are built and shown on the main looper, and any previous toast is cancelled first so
     * only one is visible. In state 5 only bluetooth_device_connected_msg is shown; for example
     * snorDisconnect after stop() is dropped.
     */
    private synchronized void showMessage(final int resId) {
        Handler handler = new Handler(getApplicationContext().getMainLooper());

        log("R.string.bluetooth_device_connected_msg"
                + (connectionState != 5));
        if (connectionState != 5) {
            handler.post(new Runnable() {
                public void run() {
                    if (toast != null)
                        toast.cancel();

                    toast = Toast.makeText(getApplicationContext(),
                            getString(resId), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        } else if (resId == R.string.bluetooth_device_connected_msg) {
            handler.post(new Runnable() {
                public void run() {
                    if (toast != null)
                        toast.cancel();

                    toast = Toast.makeText(getApplicationContext(),
                            getString(resId), Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }

    }

    /**
     * In audio mode only the recorder stops and the service keeps running. Otherwise state 5
     * silences most toasts, paused makes the disconnect callback skip reconnection, requestPause
     * plus interrupt ends the loop, the link is closed, and the service stops itself.
     */
    public synchronized void stop() {

        if (AppState.isAudio) {
            stopAudioThread();
        } else {

            log("stop");
            setState(5);
            paused = true;
            if (connectThread != null) {
                connectThread.requestPause();
                connectThread.interrupt();
                connectThread = null;
            }
            if (bluetoothAdapter != null)
                bluetoothAdapter.cancelDiscovery();

            if (discoveryThread != null) {
                discoveryThread.interrupt();
                discoveryThread = null;
            }
            if (gatt != null) {
                gatt.disconnect();

                refreshGatt(gatt);
                gatt.close();
                gatt = null;
            }
            connecting = false;
            if (!AppState.isAudio)
                getConnectionManager().setConnected(false);
            stopSelf();
        }
    }

    private ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    /**
     * Bound clients in the same process call getService to reach the public methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    /**
     * Closes the link only when the manager reports connected, and clears paused so the connection
     * loop may reconnect to whatever remoteDevice is set next.
     */
    public void disconnectGatt() {
        log("cdisconect()  bluetoothGatt != null " + (gatt != null));
        if (gatt != null && getConnectionManager().isConnected()) {
            gatt.disconnect();
            gatt.close();
            gatt = null;

            connecting = false;
        }
        paused = false;

        if (!AppState.isAudio)
            getConnectionManager().setConnected(false);


    }

    /**
     * With a link, writes the calibration command and returns true once the write has been issued,
     * not acknowledged. A missing data service throws inside the try and tears the link down.
     * Without a link, it stores the device and connects, returns false, and leaves
     * pendingCalibration set so the write happens 3000 ms after discovery.
     */
    public boolean calibrateZero(BluetoothDevice device) {

        log("calibrateZero() " + (gatt != null));
        boolean result = false;
        pendingCalibration = true;

        if (gatt != null) {

            try {
                BluetoothGattCharacteristic calibrateCharacteristic = gatt
                        .getService(dataServiceUuid).getCharacteristic(
                                calibCharUuid);

                if (calibrateCharacteristic != null) {

                    // Writes a fixed nine-byte command value to the calibration characteristic.
                    calibrateCharacteristic.setValue(new byte[]{
                            0x0,
                            0,
                            0x1,
                            0, 0, 0, 0, 0, 0
                    });
                    log(" calibrateZero " + gatt.writeCharacteristic(
                            calibrateCharacteristic));
                    pendingCalibration = false;
                    result = true;
                }

            } catch (Exception e) {

                try {
                    log("calibrateZero() error");

                    if (gatt != null) {
                        if (getConnectionManager().isConnected()) {
                            gatt.disconnect();
                            refreshGatt(gatt);
                            gatt.close();
                            gatt = null;


                            connecting = false;
                        }
                    }

                } catch (Exception e2) {
                    log(e2.getMessage());
                }
                paused = false;
                if (!AppState.isAudio)
                    getConnectionManager().setConnected(false);
            }
        } else {
            remoteDevice = device;
            connect(remoteDevice);
        }
        return result;
    }

    /**
     * Issues the version read, whose result arrives in onCharacteristicRead, then clears
     * awaitingFirmware and discovers services again so the next onServicesDiscovered schedules
     * notifications. A missing page service throws and tears the link down; a missing
     * characteristic leaves awaitingFirmware set and returns false.
     */
    public boolean checkFirmware() {

        awaitingFirmware = true;
        boolean result = false;

        log("chekFirmware() " + (gatt != null));
        if (gatt != null) {

            try {

                BluetoothGattCharacteristic firmwareCharacteristic = gatt.getService(PAGE_SERVICE)
                        .getCharacteristic(versionCharacteristic);

                if (firmwareCharacteristic != null) {
                    log("chekFirmware " + gatt.readCharacteristic(firmwareCharacteristic));
                    awaitingFirmware = false;
                    gatt.discoverServices();
                    result = true;
                }

            } catch (Exception e) {

                try {
                    log("chekFirmware error");
                    if (gatt != null) {
                        gatt.disconnect();
                        refreshGatt(gatt);
                        gatt.close();
                        gatt = null;
                        connecting = false;
                    }

                } catch (Exception e2) {
                    log(e2.getMessage());
                }
                paused = false;
                if (!AppState.isAudio)
                    getConnectionManager().setConnected(false);
            }
        }
        return result;
    }

    public synchronized void resumeConnection() {

        log("Util.isAudio" + AppState.isAudio);
        // In audio mode nothing reconnects; the UI is only told a headset is in use.
        if (AppState.isAudio) {
            notifyHeadsetConnected();
        } else {
            connecting = false;
            if (!AppState.isAudio)
                getConnectionManager().setConnected(false);
            // Reconnection waits on a separate thread until AppState.isActivityResumed is set, polling
            // every 500 ms, so the caller is not blocked.
            reconnectThread = new Thread(new Runnable() {

                public void run() {
                    try {

                        while (!AppState.isActivityResumed) {
                            TimeUnit.MILLISECONDS.sleep(500);

                        }
                        log( "resume");
                        paused = false;

                        log("mConnectThread " + connectThread);

                        // An existing loop is woken, but only outside audio mode; a null loop is
                        // replaced by a fresh started one.
                        if (connectThread != null) {
                            if (!AppState.isAudio) {
                                connectThread.wakeUp();

                            }
                        } else {

                            connectThread = new ConnectionThread();
                            connectThread.start();

                        }

                        reconnectThread.interrupt();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
            reconnectThread.start();
        }
    }

    /**
     * Only outside audio mode and with no wired headset does it pause, show the turn-on-Bluetooth
     * toast and wait on a helper thread polling every 500 ms; otherwise it just parks the
     * connection loop. It is also called from the connection thread itself.
     */
    public synchronized void resumeAfterBluetooth() {
        final AudioManager myAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (!AppState.isAudio && !myAudioManager.isWiredHeadsetOn()) {

            pause();
            log( "turn_on_bluetooth 1");
            showMessage(R.string.turn_on_bluetooth);

            reconnectThread = new Thread(new Runnable() {

                public void run() {
                    try {
                        while (!isBluetoothEnabled()) {
                            TimeUnit.MILLISECONDS.sleep(500);

                        }
                        log("resume");

                        paused = false;
                        // Wakes the loop only if one exists and audio mode was not entered while
                        // waiting.
                        if (connectThread != null & !AppState.isAudio) {
                            connectThread.wakeUp();

                        }

                        reconnectThread.interrupt();

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            });
            reconnectThread.start();
        } else {
            if (connectThread != null)
                connectThread.requestPause();
        }
    }

    /**
     * In audio mode only the recorder stops. Otherwise state 1 is sent, the manager is marked
     * disconnected, the loop is parked, and the link is closed so paused keeps the disconnect
     * callback from reconnecting.
     */
    public synchronized void pause() {
        if (AppState.isAudio) {
            stopAudioThread();
        } else {
            log("pause");
            setState(1);
            paused = true;
            connecting = false;

            if (!AppState.isAudio)
                getConnectionManager().setConnected(false);

            if (connectThread != null) {
                connectThread.requestPause();
            }

            if (gatt != null) {
                gatt.disconnect();
                refreshGatt(gatt);
                gatt.close();
                gatt = null;
                connecting = false;
            }

        }

    }

    /**
     * autoConnect false asks for a direct connection attempt, and the device is looked up again by
     * address through the system BluetoothManager's adapter. When paused or the screen is off, any
     * existing link is closed and connecting is cleared instead.
     */
    public void connect(BluetoothDevice device) {
        synchronized (this) {
            // Resetting the firmware pass is done for every call, even when a connect is already
            // in progress. Calibration stays as changeDevice or calibrateZero asked for it.
            awaitingFirmware = true;

              if (!connecting) {
                  setState(3);
                  connecting = true;
                  log("!Util.isAudio " + !AppState.isAudio);
                  if (!AppState.isAudio) {
                      log("!isPause && wasScreenOn " + (!paused && screenOn) );

                      if (!paused && screenOn) {
                          BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                          BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

                          gatt = mBluetoothAdapter.getRemoteDevice(device.getAddress()).connectGatt(this, false, gattCallback);
                      } else {
                          if (gatt != null) {

                              gatt.disconnect();
                              refreshGatt(gatt);
                              gatt.close();
                              gatt = null;
                          }
                          if (!AppState.isAudio)
                              getConnectionManager().setConnected(false);
                          connecting = false;
                      }
                  }
              }
        }
    }

    public void startAudio() {
        // Without RECORD_AUDIO the call does nothing, and with a recorder already running it does
        // nothing either.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {

            if (audioCapture == null) {
                AppState.sampleRate = 44100;
                AppState.mode = 0;
                // pause() runs while isAudio is still false, so it tears down the Bluetooth link
                // rather than stopping audio; setting isAudio first would skip that teardown.
                pause();

                AppState.isAudio = true;
                audioCapture = new DecodingRecorder();
                audioCapture.setOutputFile(getExternalFilesDir(null));
                audioCapture.setLevelListener(this);
                // The recorder runs on its own thread and reports through onLevel and onValue;
                // stopAudioThread waits on this thread.
                audioThread = new Thread(audioCapture, "Device read");
                audioThread.start();
                setState(4);
                getConnectionManager().setConnected(true);
                showMessage(R.string.snorConnect);

            }
        }
    }

    @Override
    public void onValue(int value) {

        // The same argument is printed twice, in decimal and as four hex digits: 255 logs "255,
        // 00FF".
        log(String.format(".number " + "Received number: %1$d, %1$04X", value));

        // Applies the same filter and gain scaling as sensor notifications, so both sources yield
        // comparable levels.
        value = sampleParser.filter(value);
        value = AppState.scaleAndClamp(value, gainSettings.getInt("gain_limit_1"));
        getConnectionManager().setLevel(value);
    }
}
