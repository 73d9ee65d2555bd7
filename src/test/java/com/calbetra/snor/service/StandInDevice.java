package com.calbetra.snor.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.calbetra.snor.utils.bluetooth.GattUuids;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a SNOR sensor on Robolectric's Bluetooth shadows. It advertises under the name
 * SNOR, publishes the app's GATT table on each connection, and sends levels, battery and its
 * firmware version the way the device does.
 */
public class StandInDevice {

    /**
     * getRemoteDevice returns the device for this fixed address, which StandInBootloader's
     * interceptor also attaches to.
     */
    public static final String ADDRESS = "00:11:22:33:44:55";

    public final BluetoothDevice device;
    /**
     * Reassigned on each acceptConnection, so sends always go to the newest link.
     */
    public BluetoothGatt gatt;
    /**
     * The same characteristic objects go into the table of every connection, so values set on one
     * link stay on the next.
     */
    private final BluetoothGattCharacteristic level = notifying(GattUuids.sensorCharUuid);
    private final BluetoothGattCharacteristic battery = notifying(GattUuids.batteryCharUuid);
    private final BluetoothGattCharacteristic version = characteristic(GattUuids.versionCharacteristic,
            BluetoothGattCharacteristic.PROPERTY_READ);
    /**
     * Public so tests can inspect what the app wrote to it.
     */
    public final BluetoothGattCharacteristic calibration = characteristic(GattUuids.calibCharUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE);

    public StandInDevice() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Powered on before getRemoteDevice so the app finds Bluetooth on.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.RECORD_AUDIO);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("SNOR");
    }

    /**
     * Every characteristic gets both read and write permission; only the properties differ.
     */
    static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        return new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ
                | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /**
     * Adds the client configuration descriptor, which the app writes to enable notifications. Also
     * marked writable.
     */
    static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic characteristic = characteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientConfigDescriptor,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        return characteristic;
    }

    /**
     * A primary service holding the characteristics in the order given.
     */
    static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Advertises to every scan that is running. */
    public void advertise() {
        // Signal strength -50, no scan record, timestamp 0. Only callbacks registered at this
        // moment receive it; a scan started later sees nothing.
        ScanResult result = new ScanResult(device, null, -50, 0);
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Answers the app's latest connection attempt: publishes the GATT table, reports the link and
     * the firmware version, and lets the app enable its notifications.
     */
    public void acceptConnection(int firmwareVersion) {
        // Attempts are listed in order, so the last one is the newest. If the app has made no
        // attempt, get(-1) throws.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).addDiscoverableService(service(GattUuids.dataServiceUuid, level, battery, calibration));
        // The version characteristic is published under the page service, not the data service.
        shadowOf(gatt).addDiscoverableService(service(GattUuids.PAGE_SERVICE, version));
        // Notifications are allowed only for level and battery, the two characteristics the app
        // subscribes to.
        shadowOf(gatt).allowCharacteristicNotification(level);
        shadowOf(gatt).allowCharacteristicNotification(battery);
        // Calls the app's callback directly, as the radio would report the link.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        // "SNOR_", the version as a little-endian int at bytes 5..8, then the hardware name.
        version.setValue(ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN)
                .put("SNOR_".getBytes()).putInt(firmwareVersion).put("SNOR_104".getBytes()).array());
        // Hands the version value to the app through the shadow.
        shadowOf(gatt).readIncomingCharacteristic(version);
        // 2.6 s of virtual main-looper time lets the app's posted steps after connecting run
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(2600, TimeUnit.MILLISECONDS);
    }

    public void sendLevel(int value) {
        // Two bytes, low byte first. For example, 340 = 0x154 is sent as {0x54, 0x01}; values
        // above 65535 lose their high bits.
        level.setValue(new byte[]{(byte) value, (byte) (value >> 8)});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, level);
    }

    public void sendBattery(int percent) {
        // One byte, so a value above 255 wraps.
        battery.setValue(new byte[]{(byte) percent});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, battery);
    }
}
