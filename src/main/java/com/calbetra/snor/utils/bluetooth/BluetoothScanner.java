/*
 * Looks for a Bluetooth LE device advertising the exact name "SNOR" and reports it to a
 * ScanListener. The constructor builds the scan callback that matches the API level: a
 * ScanCallback for the BluetoothLeScanner from API 21, and a legacy LeScanCallback below it.
 * initBluetooth resolves the adapter and asks the user to switch Bluetooth on when needed. On API
 * 21 and up it starts a scan only when no device_address is stored. scanDevice runs one six-second
 * scan at a time, bracketed by onScanStarted and onScanFinished.
 */
package com.calbetra.snor.utils.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.calbetra.snor.R;
import com.calbetra.snor.utils.SnorPreferences;

public class BluetoothScanner {

    private final Activity activity;
    private final ScanListener listener;
    private ScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * True from the start of a scan until the posted six-second stop runs; it blocks overlapping
     * scans.
     */
    private boolean isScanInProgress;
    private final SnorPreferences settings;
    /**
     * Last "turn on Bluetooth" toast, kept so the next one replaces it instead of queueing behind
     * it.
     */
    private Toast toast;

    /**
     * Created in the constructor, so it posts to the looper of the thread that built the scanner;
     * it runs the scan stop.
     */
    private Handler handler = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Last device returned by findDevice.
     */
    private BluetoothDevice bluetoothDevice = null;
    private BluetoothLeScanner leScanner = null;

    /**
     * Receives scan events; onDeviceFound is called for each matching result the active callback
     * receives.
     */
    public interface ScanListener {
        void onDeviceFound(BluetoothDevice device);
        void onScanStarted();
        void onScanFinished();
        void showGpsDisabledDialog();
    }

    public BluetoothScanner(Activity activity, ScanListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.settings = new SnorPreferences(activity.getApplicationContext());
        // Must exist before scanDevice, which posts the scan stop to it.
        handler = new Handler();
        initCallbacks();
    }

    private void logDebug(String message) {
        Log.i("Esfer0", getClass().getSimpleName() + " " + message);
    }

    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled("gps");
    }

    /**
     * Returns null until initBluetooth or isBluetoothEnabled has set the adapter.
     */
    public BluetoothDevice findDevice(String mac) {
        if (bluetoothAdapter != null) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
            return bluetoothDevice;
        }
        return null;
    }

    public void initCallbacks() {
        logDebug(" initBluetoothCallback ");

        // Only one of scanCallback and leScanCallback is set; scanDevice makes the same API check
        // to choose between them.
        if (Build.VERSION.SDK_INT >= 21 /*Build.VERSION_CODES.LOLLIPOP*/) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    logDebug("result.getDevice()  " + result.getDevice());
                    // Devices that advertise no name are skipped, and the name comparison is exact
                    // and case-sensitive.
                    if (result  != null && result.getDevice().getName() !=null
                            && result.getDevice().getName().equals("SNOR")) {
                        BluetoothScanner.this.listener.onDeviceFound(result.getDevice());
                    }
                }

            };
        } else {
            leScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    // The legacy callback moves to the activity's UI thread before filtering, so
                    // onDeviceFound runs there.
                    BluetoothScanner.this.activity.runOnUiThread(new Runnable() {
                        public void run() {
                            logDebug("device  " + device);
                            if (device != null && device.getName() != null
                                    && device.getName().equals("SNOR")) {
                                listener.onDeviceFound(device);
                            }
                        }
                    });
                }
            };

        }
    }

    public void initBluetooth() {
        logDebug("void initBluetooth()");
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        logDebug("bluetoothAdapter " + bluetoothAdapter);

        // With no adapter or with Bluetooth off, the system enable dialog is started with request
        // code 101. Its answer comes back to the activity's onActivityResult, and no scan is
        // started here.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBT, 101);
        } else {
            if (Build.VERSION.SDK_INT >= 21) {
                logDebug("bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner()");
                leScanner = bluetoothAdapter.getBluetoothLeScanner();
            }

            if (Build.VERSION.SDK_INT >= 21) {
                // A stored device_address skips scanning. On API 23 and up the scan also needs the
                // GPS provider on; below 23 it always runs.
                if (settings.getString("device_address") == null) {
                    if (Build.VERSION.SDK_INT >= 23 && isGpsEnabled()) {
                        scanDevice();
                    }
                    if (Build.VERSION.SDK_INT < 23) {
                        scanDevice();
                    }
                }
            }
        }

        // Shown whenever GPS is off on API 23 and up, even when Bluetooth is off as well.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!isGpsEnabled()) {
                this.listener.showGpsDisabledDialog();
            }
        }

        // Fetches the LE scanner again for any existing adapter, including in the enable-request
        // branch.
        if (Build.VERSION.SDK_INT >= 21 && this.bluetoothAdapter != null) {
            logDebug("bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner()");
            this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();
        }
    }

    public void scanDevice() {
        logDebug("scanDevice()");

        // A second call during a scan returns at once and neither restarts nor extends the running
        // timer.
        if (isScanInProgress) {
            return;
        }

        // isBluetoothEnabled also replaces bluetoothAdapter with the default adapter, which the
        // start and stop calls below use. The toast appears only when the cur_devise preference is
        // 2. Cancelling the previous toast keeps repeated calls from stacking them.
        if (!isBluetoothEnabled()) {
            if (settings.getInt("cur_devise") == 2) {
                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(activity.getApplicationContext(),
                        activity.getString(R.string.turn_on_bluetooth), Toast.LENGTH_LONG);
                toast.show();
            }
            return;
        }

        // Without GPS on API 23 and up, no scan starts and isScanInProgress stays false.
        if (Build.VERSION.SDK_INT >= 23 && !isGpsEnabled()) {
            listener.showGpsDisabledDialog();
            return;
        }

        // Scans for a period
        logDebug(" scan");
        // The stop is queued before the start. After 6000 ms it stops the scan with the same
        // callback object that started it, clears the flag and calls onScanFinished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < 21) {
                    bluetoothAdapter.stopLeScan(leScanCallback);
                } else {
                    leScanner.stopScan(scanCallback);
                }

                isScanInProgress = false;
                listener.onScanFinished();
            }
        }, 6000);

        // Starts the scan
        if (Build.VERSION.SDK_INT < 21) {
            logDebug("scanDevice() bluetoothAdapter" + bluetoothAdapter);
            logDebug("scanDevice() mLeScanCallback" + leScanCallback);
            bluetoothAdapter.startLeScan(leScanCallback);
        } else {
            logDebug("scanDevice() leScanCallback" + scanCallback);
            // Re-read from the adapter that isBluetoothEnabled just refreshed, so an older scanner
            // from initBluetooth is not reused.
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
            leScanner.startScan(scanCallback);
        }

        isScanInProgress = true;
        listener.onScanStarted();
    }

    /**
     * Returns false on a device without a Bluetooth adapter.
     */
    public boolean isBluetoothEnabled() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
