/*
 * Lets the user pick a Bluetooth device from a scan, save its address and run a firmware update on
 * it, while a bound BluetoothService keeps the link alive across screen changes. onCreate wires
 * the views and starts a BluetoothScanner, whose callbacks (onScanStarted, onDeviceFound and
 * onScanFinished) fill a DeviceListAdapter. onStart starts or binds the service, and
 * onServiceConnected asks it to resume its connection. Messages reaching handleMessage, keyed by
 * the codes 22 to 26, drive the connection, battery, firmware-version and permission updates.
 * State is shared through the ConnectionManager flags, static AppState flags and SnorPreferences
 * keys such as device_address and device_firmware; a firmware update stops and unbinds the service
 * first, and cancelFirmwareUpdate starts and binds it again.
 */
package com.calbetra.snor.view.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calbetra.snor.R;
import com.calbetra.snor.bluetooth.ConnectionManager;
import com.calbetra.snor.bluetooth.adapter.DeviceListAdapter;
import com.calbetra.snor.bluetooth.firmware.FirmwareUpdater;
import com.calbetra.snor.service.BluetoothService;
import com.calbetra.snor.utils.AppState;
import com.calbetra.snor.utils.SnorPreferences;
import com.calbetra.snor.utils.log.Logger;
import com.calbetra.snor.utils.bluetooth.BluetoothScanner;
import com.calbetra.snor.view.Items.BatteryView;
import com.calbetra.snor.view.base.BaseActivity;
import com.calbetra.snor.view.application.SnorApplication;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class BluetoothSettingsActivity extends BaseActivity implements Handler.Callback, FirmwareUpdater.FirmwareListener, BluetoothScanner.ScanListener {
    /**
     * Device last chosen by the save or update button, or restored from the saved address;
     * onScanStarted puts it back into the cleared list so it stays visible during a new scan.
     */
    private BluetoothDevice selectedDevice = null;
    private Button scanButton = null;
    private Button updateButton = null;
    private Button saveButton = null;
    private ListView deviceList;
    private DeviceListAdapter deviceAdapter = null;
    /**
     * Spinner shown while a scan runs; it is built once in setupScanDialog and is not cancelable,
     * so only the dismiss in onScanFinished closes it.
     */
    private ProgressDialog scanDialog = null;
    private BatteryView batteryView;
    private SnorPreferences preferences;
    private Handler handler;
    /**
     * Counts firmware update failures since the last success for this activity instance; a success
     * resets it to 0, and the second failure sets AppState.firmwareChecked.
     */
    private int errorCount = 0;
    private AlertDialog firmwareDialog;
    /**
     * Page progress of the running update; its max is the page count given to onTotalPages.
     */
    private ProgressBar progressBar;
    /**
     * Shown in place of progressBar once the update has completed, during the wait before the
     * dialog closes.
     */
    private ProgressBar secondaryProgressBar;
    /**
     * Updater started by startFirmwareUpdate; cancelFirmwareUpdate cancels and clears it, so
     * non-null means an update was started and not yet torn down.
     */
    private FirmwareUpdater firmwareTask;
    private Switch autoUpdateSwitch;
    private BluetoothService bluetoothService;
    /**
     * Created by startScan; a non-null value tells the scan button and the message handler that
     * startScan already ran, so later scans reuse it through scanDevice.
     */
    private BluetoothScanner scanner;
    /**
     * Set only in onServiceConnected and cleared on disconnect or unbind; it guards both
     * unbindService calls so a connection that never completed is not unbound.
     */
    private boolean serviceBound = false;

    /**
     * Binding callback used by onStart and cancelFirmwareUpdate.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            logMessage("Service is connected");
            serviceBound = true;

            // The cast expects the binder to be BluetoothService's LocalBinder, as handed out for
            // a bind within the same process.
            BluetoothService.LocalBinder binder = (BluetoothService.LocalBinder) service;

            bluetoothService = binder.getService();

            // In debug mode the connection is resumed with no checks; otherwise only when the link
            // is down and no firmware update is running, so a bind that completes during an update
            // leaves the updater alone.
            if (AppState.isDebug) {
                if (bluetoothService != null) {
                    bluetoothService.resumeConnection();
                }
            } else if (bluetoothService != null && !getConnectionManager().isConnected() && !getConnectionManager().isFirmwareUpdating()) {
                bluetoothService.resumeConnection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            logMessage("Service is disconnected");

            // Clearing the reference makes each later use of the service in this activity skip it
            // through its null check.
            serviceBound = false;
            bluetoothService = null;
        }
    };

    private void logMessage(String message) {
        Log.i("Esfer0", this.getClass().getSimpleName() + " " + message);
    }

    /**
     * Scans the running services for one whose class name matches; Integer.MAX_VALUE asks for the
     * whole list. Callers use the answer to decide whether startService must run before
     * bindService.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes only the enabled state; unlike enableButtons and disableButtons it leaves the button
     * backgrounds as they are.
     */
    private void setButtonsEnabled(boolean enable) {
        scanButton.setEnabled(enable);
        updateButton.setEnabled(enable);
        saveButton.setEnabled(enable);
    }

    /**
     * The scanner is created and its callbacks registered before any permission check, so the code
     * 100 reply in onRequestPermissionsResult can call initBluetooth on it. On API 23 and later
     * without coarse location, Bluetooth starts only once that permission is granted.
     */
    private void startScan() {
        scanner = new BluetoothScanner(BluetoothSettingsActivity.this, BluetoothSettingsActivity.this);
        scanner.initCallbacks();
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(BluetoothSettingsActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // From API 23 Bluetooth scans need location access; the answer comes back to
                // onRequestPermissionsResult with request code 100.
                ActivityCompat.requestPermissions(
                        BluetoothSettingsActivity.this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        100);
            } else {
                scanner.initBluetooth();
            }
        } else {
            scanner.initBluetooth();
        }

    }

    private void setupScanDialog() {
        scanDialog = new ProgressDialog(BluetoothSettingsActivity.this);
        scanDialog.setTitle(getString(R.string.scanning_title));
        scanDialog.setMessage(getString(R.string.scanning_message));
        scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        scanDialog.setCancelable(false);
    }

    private void setupListeners() {
        // In debug mode the button does nothing; otherwise the first press runs startScan and
        // later presses rescan with the existing scanner.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppState.isDebug) {
                    if (scanner != null) {
                        scanner.scanDevice();
                    } else {
                        startScan();
                    }
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked row must be valid and inside the adapter before getDevice is called;
                // for example, with 3 devices, positions 0 to 2 pass and INVALID_POSITION (-1) or
                // 3 fall through to the toast.
                int position = deviceList.getCheckedItemPosition();
                if (deviceAdapter != null && position != ListView.INVALID_POSITION && deviceAdapter.getCount() != 0 && deviceAdapter.getCount() > position) {
                    if (deviceAdapter.getDevice(position) != null) {
                        selectedDevice = deviceAdapter.getDevice(position);
                        // The click already runs on the UI thread, so runOnUiThread executes the
                        // block at once.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // SAVE SELECTED DEVICE
                                if (selectedDevice != null) {
                                    // Only a different address is stored; that also resets
                                    // battery_state to 0 and tells the service to switch devices.
                                    // Saving the same device again skips straight to the connect
                                    // check.
                                    if (!selectedDevice.getAddress().equals(preferences.getString("device_address"))) {
                                        preferences.setString("device_address", selectedDevice.getAddress());
                                        preferences.setInt("battery_state", 0);
                                        logMessage("saveButton mServer.changeDevice");

                                        if (bluetoothService != null) {
                                            bluetoothService.changeDevice(selectedDevice, true);
                                        }
                                    }
                                }
                                // The connect happens whenever the manager reports no link,
                                // whether or not the device changed.
                                if (!getConnectionManager().isConnected() && bluetoothService != null) {
                                    logMessage("saveButton mServer.connectToDevice");
                                    bluetoothService.connect(selectedDevice);
                                }
                                AppState.stopServiceOnStop = false;
                                startActivity(new Intent(BluetoothSettingsActivity.this, MainAppActivity.class));
                            }
                        });
                    } else {
                        Toast.makeText(BluetoothSettingsActivity.this, getString(R.string.choose_device_text_view), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(BluetoothSettingsActivity.this, getString(R.string.choose_device_text_view), Toast.LENGTH_LONG).show();
                }
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An update starts only when the stored firmware differs from the target,
                // is_equalse_version is 1 and debug mode is off; e.g. a stored 1612160 with the
                // flag at 1 starts one, while a stored 1612162 does nothing.
                int fwVersion = preferences.getInt("device_firmware");
                boolean isVersion = (preferences.getInt("is_equalse_version") == 1);
                // 1612162 is the firmware version installed by the update
                if (fwVersion != 1612162 && isVersion && !AppState.isDebug) {
                    AppState.firmwareChecked = false;
                    startFirmwareUpdate();
                }
            }
        });
    }

    /**
     * Applies the same row bounds check as the save button, then builds the updater and a dialog
     * from the firmware_update layout. prepareFirmwareUpdate runs before execute, so the service
     * is stopped and unbound before the task starts; with no valid selection nothing happens.
     */
    private void startFirmwareUpdate() {
        int position = deviceList.getCheckedItemPosition();
        if (deviceAdapter != null && position != ListView.INVALID_POSITION && deviceAdapter.getCount() != 0 && deviceAdapter.getCount() > position) {
            if (deviceAdapter.getDevice(position) != null) {
                logMessage("SERVER " + (bluetoothService != null));
                selectedDevice = deviceAdapter.getDevice(position);
                firmwareTask = new FirmwareUpdater(selectedDevice, this, BluetoothSettingsActivity.this);
                View updateView = getLayoutInflater().inflate(R.layout.firmware_update, null, false);
                firmwareDialog = new AlertDialog.Builder(BluetoothSettingsActivity.this)
                        .setTitle(R.string.firmwareUpdateTitle).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                cancelFirmwareUpdate();
                            }
                        })
                        .setView(updateView)
                        .create();
                // Both bars come from the inflated dialog view; the secondary one stays hidden
                // until onComplete shows it.
                progressBar = (ProgressBar) updateView.findViewById(android.R.id.progress);
                secondaryProgressBar = (ProgressBar) updateView.findViewById(android.R.id.secondaryProgress);
                secondaryProgressBar.setVisibility(View.GONE);
                prepareFirmwareUpdate();
                // Not cancelable, so back presses and outside taps do not close the dialog; it
                // closes through the delayed dismiss scheduled in onComplete.
                firmwareDialog.setCancelable(false);
                firmwareDialog.show();
                firmwareTask.execute();
            }
        }
    }

    /**
     * Stops the service and unbinds before the updater takes the device. The connection state is
     * marked disconnected and updating, so onStart, onResume and onServiceConnected do not resume
     * the link while the update runs. Before the binding has connected there is no service to
     * stop yet.
     */
    private void prepareFirmwareUpdate() {
        setButtonsEnabled(false);
        if (bluetoothService != null) bluetoothService.stop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        progressBar.setVisibility(View.VISIBLE);
        getConnectionManager().setConnected(false);
        getConnectionManager().setFirmwareUpdating(true);
    }

    /**
     * Undoes prepareFirmwareUpdate: cancels the task, clears the updating flag, re-enables the
     * buttons and brings the service back. The connected flag is left false, so onServiceConnected
     * sees no link and calls resumeConnection.
     */
    private void cancelFirmwareUpdate() {
        logMessage("cancelUpdateFirmware");
        hideSystemUi();
        if (firmwareTask != null) {
            firmwareTask.cancel(true);
            firmwareTask = null;
        }
        // This must come before the bind: onServiceConnected resumes the link only while the
        // updating flag is false.
        getConnectionManager().setFirmwareUpdating(false);
        setButtonsEnabled(true);
        // A running service is just bound; otherwise it is started first, so it keeps running
        // after the unbind in onStop.
        if (isServiceRunning(BluetoothService.class)) {
            Intent serviceIntent = new Intent(BluetoothSettingsActivity.this, BluetoothService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            Intent serviceIntent = new Intent(BluetoothSettingsActivity.this, BluetoothService.class);
            startService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Immersive full screen; re-applied whenever the system bars come back
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        final View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                }
            }
        });
    }

    /**
     * Checks the GPS provider alone; location from the network provider only still counts as off.
     */
    private boolean isGpsEnabled() {
        LocationManager mLocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return mLocManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Clears the list for the new scan but re-adds selectedDevice, so the chosen device stays
     * listed even if the scan does not report it again.
     */
    @Override
    public void onScanStarted() {
        disableButtons();
        deviceAdapter.clear();

        if (selectedDevice != null) {
            deviceAdapter.addDevice(selectedDevice);
        }

        scanDialog.show();
        scanButton.setEnabled(false);
        scanButton.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
    }

    /**
     * The bar updates are posted to handler, which onCreate created on the main thread. The page
     * count becomes the max that onProgress counts toward.
     */
    @Override
    public void onTotalPages(final int pages) {
        logMessage("setNumberOfPages " + pages);
        handler.post(new Runnable() {
            @Override
            public void run() {
                secondaryProgressBar.setVisibility(View.GONE);
                progressBar.setMax(pages);
                progressBar.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Duplicates are detected by address, so each device is listed once however often the scan
     * reports it. The null check builds an adapter if none exists, as after onDestroy.
     */
    @Override
    public void onDeviceFound(BluetoothDevice device) {
        if (deviceAdapter == null) {
            deviceAdapter = new DeviceListAdapter(getApplicationContext());
        }

        boolean add = true;

        List<BluetoothDevice> devices = deviceAdapter.getDevices();

        if (devices.size() > 0) {
            for (int i = 0; i < devices.size(); i++) {
                if (device.getAddress().equals(devices.get(i).getAddress())) {
                    add = false;
                    break;
                }
            }
        }

        if (add) {
            deviceAdapter.addDevice(device);
        }
    }

    /**
     * page is the absolute progress against the max from onTotalPages; e.g. page 5 of 20 fills a
     * quarter of the bar.
     */
    @Override
    public void onProgress(int page) {
        logMessage("onPageDone " + page);
        progressBar.setProgress(page);
    }


    /**
     * Not cancelable, so the user must choose: Enable opens the location settings with request
     * code 102, handled in onActivityResult, and Close shows a toast and finishes the activity.
     */
    @Override
    public void showGpsDisabledDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(getString(R.string.gps_disable_message))
                .setPositiveButton(getString(R.string.button_enable), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent callGPSSettingIntent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(callGPSSettingIntent, 102);
                    }
                })
                .setNegativeButton(getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(BluetoothSettingsActivity.this, getString(R.string.turn_gps_message), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }).create()
                .show();
    }

    /**
     * Restores the buttons and the system UI, then tries to show the device saved under
     * device_address in the list.
     */
    @Override
    public void onScanFinished() {

        scanDialog.dismiss();
        scanButton.setEnabled(true);
        enableButtons();

        scanButton.setBackground(getResources().getDrawable(R.drawable.button_background));
        hideSystemUi();
        if (preferences != null) {
            String savedAddress = preferences.getString("device_address");
            if (savedAddress != null && scanner != null) {

                // A found device is selected at its existing index or appended and selected at the
                // end, but only while device_firmware is not -1; e.g. with two devices listed and
                // the saved one at index 1, position 1 is selected, and if it is absent it becomes
                // index 2.
                selectedDevice = scanner.findDevice(savedAddress);
                if (selectedDevice != null) {
                    boolean add = true;

                    List<BluetoothDevice> devices = deviceAdapter.getDevices();

                    if (devices.size() > 0) {
                        for (int i = 0; i < devices.size(); i++) {
                            if (selectedDevice.getAddress().equals(devices.get(i).getAddress())) {
                                add = false;
                                if (preferences.getInt("device_firmware") != -1) {
                                    deviceAdapter.setSelectedPosition(i);
                                }
                                break;
                            }
                        }
                    }

                    if (add) {
                        deviceAdapter.addDevice(selectedDevice);
                        if (preferences.getInt("device_firmware") != -1) {
                            deviceAdapter.setSelectedPosition(deviceAdapter.getDevices().size() - 1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for every code, so a Handler using this callback still runs its own
     * handleMessage afterwards.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 24: {
                // firmware update requested
                Log.i("Esfer0", "UPDATE_FIRMWARE: ");
                startFirmwareUpdate();
                break;
            }
            case 22: {
                // connection state changed: 4 = connected, 2 = disconnected
                if (msg.arg1 == 4) {
                    if (!AppState.isDebug) {
                        if (scanner == null) {
                            startScan();
                        }
                        batteryView.setVisibility(View.VISIBLE);
                        enableButtons();
                    } else {
                        batteryView.setVisibility(View.GONE);
                        disableButtons();
                    }
                }
                // On disconnect the scan and buttons come back only when no wired headset is
                // plugged in; the battery is hidden and the list selection cleared with -1 in
                // either case.
                if (msg.arg1 == 2) {
                    AudioManager audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                    if (!audioManager.isWiredHeadsetOn()) {
                        if (scanner == null) {
                            startScan();
                        }
                        enableButtons();
                    }
                    batteryView.setVisibility(View.GONE);
                    deviceAdapter.setSelectedPosition(-1);
                }
                break;
            }
            case 23: {
                // battery level changed
                logMessage("MESSAGE_STATE_CHANGE_BATTERY" + msg.arg1);
                // A level of 0 hides the battery view instead of showing an empty one.
                if (msg.arg1 != 0) {
                    batteryView.setVisibility(View.VISIBLE);
                    batteryView.setmLevel(msg.arg1);
                } else {
                    batteryView.setVisibility(View.GONE);
                }
                break;
            }
            case 25: {
                // audio permission requested
                Log.i("Esfer0", "MESSAGE_REQUEST_PERMISSION: ");
                requestAudioPermission();
                break;
            }

            case 26: {
                // firmware version received
                logMessage("MESSAGE_FW_VERSION " + msg.arg1);
                // Re-selects the checked row under the same bounds check as the buttons, then
                // shows or hides the update button by the same version rule as onCreate, without
                // the debug check.
                int position = deviceList.getCheckedItemPosition();
                if (deviceAdapter != null && position != ListView.INVALID_POSITION && deviceAdapter.getCount() != 0 && deviceAdapter.getCount() > position) {
                    deviceAdapter.setSelectedPosition(position);
                }
                int fwVersion = preferences.getInt("device_firmware");
                boolean isVersion = (preferences.getInt("is_equalse_version") == 1);
                if (fwVersion != 1612162 && isVersion) {
                    updateButton.setVisibility(View.VISIBLE);
                } else {
                    updateButton.setVisibility(View.GONE);
                }
                break;
            }

        }


        return false;
    }

    /**
     * All work goes through runOnUiThread, so the views and handler are touched on the UI thread
     * whatever thread the updater reports on. On success the target version is stored and the
     * update button hidden; on failure the error is counted. Either way the progress bar gives way
     * to the secondary one, and after the delay a toast is shown, the dialog dismissed and
     * cancelFirmwareUpdate brings the service back.
     */
    @Override
    public void onComplete(final boolean ok) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.log("FW_UPDATE ", "onReady " + ok, this.getClass().getSimpleName());
                int message;
                int delay;
                if (ok) {
                    message = R.string.firmwareUpdateDone;
                    AppState.firmwareOk = true;
                    errorCount = 0;
                    AppState.firmwareChecked = false;
                    // The dialog stays up, non-cancelable, for this long: 70000 ms (70 s) after a
                    // success, 40000 ms (40 s) after a failure.
                    delay = 70000;
                    preferences.setInt("device_firmware", 1612162);
                    updateButton.setVisibility(View.GONE);
                } else {
                    message = R.string.firmwareUpdateError;
                    errorCount++;
                    AppState.firmwareOk = false;
                    Logger.log("FW_UPDATE ", "numberErrorUpdate " + errorCount, this.getClass().getSimpleName());
                    // The equality test fires on the second failure only; with failures 1, 2 and 3
                    // in a row the flag is set on the second and left unchanged on the third.
                    if (errorCount == 2) {
                        AppState.firmwareChecked = true;
                    }
                    delay = 40000;
                }
                secondaryProgressBar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                final int finalMessage = message;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(BluetoothSettingsActivity.this, finalMessage, Toast.LENGTH_LONG).show();
                        firmwareDialog.dismiss();
                        cancelFirmwareUpdate();
                    }
                }, delay);
            }
        });

    }

    /**
     * Request code 102 is the return from the location settings opened by showGpsDisabledDialog.
     * For both codes the scan starts by itself only when no device address is saved, and on API 23
     * and later only if GPS is on.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean gpsEnabled;
        switch (requestCode) {
            case 101:
                // A cancelled result shows the turn-on-Bluetooth toast and closes the activity.
                if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(BluetoothSettingsActivity.this, getString(R.string.turn_on_bluetooth), Toast.LENGTH_SHORT).show();
                    finish();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && preferences.getString("device_address") == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isGpsEnabled()) {
                        scanButton.callOnClick();
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        scanButton.callOnClick();
                    }
                }
                hideSystemUi();
                break;
            case 102:
                // Unlike code 101 there is no API 21 floor here, so API 22 or lower also starts
                // the scan at once.
                if (preferences.getString("device_address") == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        gpsEnabled = isGpsEnabled();
                        if (gpsEnabled)
                            scanButton.callOnClick();
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        scanButton.callOnClick();
                    }
                }
                hideSystemUi();
                break;

        }

    }

    /**
     * super is not called, so back does not finish this activity; it opens SplashActivity instead
     * with stopServiceOnStop cleared.
     */
    @Override
    public void onBackPressed() {
        AppState.stopServiceOnStop = false;
        Intent intent = new Intent(BluetoothSettingsActivity.this, SplashActivity.class);
        startActivity(intent);
    }

    /**
     * Order matters: preferences and views must exist before setupListeners and the update button
     * rule, and the adapter and scan dialog before startScan, because onScanStarted and
     * onScanFinished use both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_settings);
        Fabric.with(this, new Crashlytics());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler = new Handler();
        preferences = new SnorPreferences(getApplicationContext());
        batteryView = (BatteryView) findViewById(R.id.batteryview);
        scanButton = (Button) findViewById(R.id.bluetooth_setting_scan_button);
        updateButton = (Button) findViewById(R.id.bluetooth_setting_update_button);
        saveButton = (Button) findViewById(R.id.bluetooth_setting_save_button);
        autoUpdateSwitch = (Switch) findViewById(R.id.automaticUpdateFwSwitch);

        deviceList = (ListView) findViewById(R.id.bluetooth_setting_list_view);
        setupListeners();

        int fwVersion = preferences.getInt("device_firmware");
        boolean isVersion = (preferences.getInt("is_equalse_version") == 1);
        if (fwVersion != 1612162 && isVersion) {
            updateButton.setVisibility(View.VISIBLE);
        } else {
            updateButton.setVisibility(View.GONE);
        }
        ((SnorApplication) getApplication()).setCallback(this);
        deviceAdapter = new DeviceListAdapter(BluetoothSettingsActivity.this);
        deviceAdapter.notifyDataSetChanged();
        deviceList.setAdapter(deviceAdapter);
        deviceList.setItemChecked(0, true);
        setupListeners();
        setupScanDialog();
        if (!AppState.isDebug) {
            startScan();
            enableButtons();
        } else {
            disableButtons();
        }

        // The saved device is restored only if startScan already created the scanner, which debug
        // mode skips; it is appended and selected only while device_firmware is not -1.
        if (preferences != null) {
            String savedAddress = preferences.getString("device_address");
            if (savedAddress != null && scanner != null) {

                selectedDevice = scanner.findDevice(savedAddress);
                if (selectedDevice != null) {
                    deviceAdapter.addDevice(selectedDevice);
                    logMessage("preferencesUtils.get(PreferencesUtils.DEVICE_FIRMWARE) != -1 " + (preferences.getInt("device_firmware") != -1) + " size " + (deviceAdapter.getDevices().size() - 1));
                    if (preferences.getInt("device_firmware") != -1) {
                        deviceAdapter.setSelectedPosition(deviceAdapter.getDevices().size() - 1);
                    }
                }
            }
        }


        // Any non-zero stored is_fw_update counts as on; the switch writes back only 1 or 0.
        boolean isAutoUpdate = preferences.getInt("is_fw_update") != 0;
        autoUpdateSwitch.setChecked(isAutoUpdate);
        autoUpdateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    preferences.setInt("is_fw_update", 1);
                } else {
                    preferences.setInt("is_fw_update", 0);
                }
            }
        });

    }

    /**
     * Besides enabling, it swaps the background back to the button drawable; disableButtons below
     * does the reverse with the grey color, so disabled buttons look different.
     */
    private void enableButtons() {
        scanButton.setEnabled(true);
        scanButton.setBackground(getResources().getDrawable(R.drawable.button_background));

        updateButton.setEnabled(true);
        updateButton.setBackground(getResources().getDrawable(R.drawable.button_background));


        saveButton.setEnabled(true);
        saveButton.setBackground(getResources().getDrawable(R.drawable.button_background));
    }

    private void disableButtons() {
        scanButton.setEnabled(false);
        scanButton.setBackgroundColor(getResources().getColor(R.color.transparent_grey));

        updateButton.setEnabled(false);
        updateButton.setBackgroundColor(getResources().getColor(R.color.transparent_grey));

        saveButton.setEnabled(false);
        saveButton.setBackgroundColor(getResources().getColor(R.color.transparent_grey));
    }


    /**
     * Clears the list and drops the adapter; onDeviceFound builds a new one if a scan still
     * reports afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        deviceAdapter.clear();
        deviceAdapter = null;
    }

    /**
     * isActivityResumed is true only between onResume and onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppState.isActivityResumed = false;
    }

    /**
     * Code 100 comes from startScan: a grant outside debug mode starts Bluetooth on the scanner
     * made there, while a denial, an empty result or debug mode closes the activity. Code 104
     * comes from requestAudioPermission and starts audio only on a grant; a denial is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 100) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && !AppState.isDebug) {
                if (scanner != null) {
                    scanner.initBluetooth();
                }
            } else {
                finish();
            }
        }
        if (requestCode == 104) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                if (bluetoothService != null) {
                    bluetoothService.startAudio();
                }
            }
        }
    }

    /**
     * On API 21 and below no permission request is made and audio starts at once; above that it
     * waits for the code 104 grant.
     */
    private void requestAudioPermission() {
        if (Build.VERSION.SDK_INT <= 21) {
            if (bluetoothService != null) {
                bluetoothService.startAudio();
            }
        } else {
            ActivityCompat.requestPermissions(BluetoothSettingsActivity.this,
                    new String[]{android.Manifest.permission.RECORD_AUDIO},
                    104);
        }
    }

    /**
     * Every read and write of the connected and updating flags in this activity goes through this
     * accessor.
     */
    private ConnectionManager getConnectionManager() {
        return ConnectionManager.getInstance();
    }

    /**
     * Resumes the link under the same rule as onServiceConnected outside debug mode; before the
     * first bind completes bluetoothService is null, and onServiceConnected covers that case.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppState.isActivityResumed = true;

        if (bluetoothService != null && !getConnectionManager().isConnected() && !getConnectionManager().isFirmwareUpdating()) {
            bluetoothService.resumeConnection();
        }

        // The battery level shown comes from the stored battery_state, which the save button
        // resets to 0 when the device changes.
        if (getConnectionManager().hasBatteryLevel() && !AppState.isDebug) {
            batteryView.setVisibility(View.VISIBLE);
            batteryView.setmLevel(preferences.getInt("battery_state"));
        } else {
            batteryView.setVisibility(View.GONE);
        }
    }

    /**
     * Binding is skipped while an update runs, since prepareFirmwareUpdate unbound the service for
     * it; cancelFirmwareUpdate binds again once the update ends.
     */
    @Override
    protected void onStart() {
        super.onStart();
        hideSystemUi();

        if (!getConnectionManager().isFirmwareUpdating()) {
            logMessage("bindService" + isServiceRunning(BluetoothService.class));
            if (isServiceRunning(BluetoothService.class)) {

                Intent serviceIntent = new Intent(BluetoothSettingsActivity.this, BluetoothService.class);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Intent serviceIntent = new Intent(BluetoothSettingsActivity.this, BluetoothService.class);
                startService(serviceIntent);
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppState.isActivityStarted = false;
        // The service is stopped only when the activity leaves on its own. The save button and
        // back press clear AppState.stopServiceOnStop before starting the next activity, so the service
        // keeps running across that hand-off.
        if (bluetoothService != null && AppState.stopServiceOnStop) {
            bluetoothService.stop();
        }
        // Reset after each stop, so the next onStop stops the service unless a hand-off clears the
        // flag again first.
        AppState.stopServiceOnStop = true;
        // serviceBound guards the unbind, so a bind that has not connected yet, or an update that
        // already unbound, is not unbound again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }
}
