/*
 * Stands in for the sensor's firmware bootloader by hooking the device shadow's GATT connection
 * interceptor, so it answers each connectGatt call on that device. Only callbacks whose class name
 * starts with FirmwareUpdater's name are served. In normal mode the link offers the command
 * characteristic alone, and the first write to it schedules a drop. Otherwise the link publishes
 * the page service: index writes go into pageIndexes and every other write is appended to data.
 * The dropPage and refusedPage fields must be set before the update connects.
 */
package com.calbetra.snor.service;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import com.calbetra.snor.bluetooth.firmware.FirmwareUpdater;
import com.calbetra.snor.utils.bluetooth.GattUuids;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: the sensor's bootloader. It answers FirmwareUpdater's connection with the page
 * service, accepts every page, and records the page indexes and data written to it. Started in
 * normal mode, the sensor first answers with its command characteristic only and enters the
 * bootloader on command 3. It can drop the link once while one page is written, and refuse the
 * index of another.
 */
public class StandInBootloader {

    /**
     * First byte of each index write, read as unsigned and kept in write order; a repeated index
     * is recorded again.
     */
    public final List<Integer> pageIndexes = new ArrayList<>();
    /**
     * Every write that is not to the index characteristic is appended here in order; nothing is
     * removed when the link drops.
     */
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();
    /**
     * Compared with the raw signed byte written to the index, so only values from -128 to 127 can
     * match; reset to 0 once the drop is scheduled, so it fires once.
     */
    public int dropPage;
    /**
     * Checked only when the index does not match dropPage; unlike dropPage it stays set, so every
     * write of that index fails.
     */
    public int refusedPage;
    /**
     * Cleared by the first command write, so the next connection gets the bootloader's page table
     * instead.
     */
    private boolean normalMode;
    /**
     * Set when a drop is scheduled and cleared on each new connection; while set, data writes get
     * no page-state notification, so the app waits until the disconnect arrives.
     */
    private boolean dropping;

    public StandInBootloader(StandInDevice sensor) {
        this(sensor, false);
    }

    public StandInBootloader(StandInDevice sensor, boolean normalMode) {
        this.normalMode = normalMode;
        // Runs for every connection attempt to this device, so a reconnection after a drop is
        // answered the same way.
        shadowOf(sensor.device).setGattConnectionInterceptor(gatt -> {
            final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            // Nested and anonymous classes of FirmwareUpdater also match, because their names
            // begin with the outer name. Other connections are left untouched for
            // StandInDevice.acceptConnection to answer.
            if (!app.getClass().getName().startsWith(FirmwareUpdater.class.getName())) {
                return;
            }
            // A fresh link clears a drop left over from the last one, so a page resent after
            // reconnecting gets its notification again.
            dropping = false;
            if (this.normalMode) {
                shadowOf(gatt).addDiscoverableService(StandInDevice.service(GattUuids.dataServiceUuid,
                        StandInDevice.characteristic(GattUuids.commandCharUuid, BluetoothGattCharacteristic.PROPERTY_WRITE)));
                // The wrapper replaces the app's callback on the shadow, so discovery and write
                // results pass through it before reaching the app.
                shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                    @Override
                    public void onServicesDiscovered(BluetoothGatt g, int status) {
                        app.onServicesDiscovered(g, status);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                        app.onCharacteristicWrite(g, c, status);
                        // Any value written ends normal mode; the value is not checked.
                        StandInBootloader.this.normalMode = false;
                        dropLater(app, g);
                    }
                });
                // Reported synchronously, still inside connectGatt, so the app sees the link
                // before that call returns.
                app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
                return;
            }
            final BluetoothGattCharacteristic state = StandInDevice.notifying(GattUuids.PAGE_STATE);
            final BluetoothGattCharacteristic index = StandInDevice.characteristic(GattUuids.PAGE_INDEX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE);
            // The index starts at 0 before the app writes anything.
            index.setValue(new byte[]{0});
            final BluetoothGattCharacteristic page = StandInDevice.characteristic(GattUuids.DATA,
                    BluetoothGattCharacteristic.PROPERTY_WRITE);
            shadowOf(gatt).addDiscoverableService(StandInDevice.service(GattUuids.PAGE_SERVICE, state, index, page));
            // Lets the shadow accept the app's request to enable notifications on the state
            // characteristic.
            shadowOf(gatt).allowCharacteristicNotification(state);
            shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    app.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    if (c == index) {
                        // Masking records a byte of 200 as 200 rather than -56.
                        pageIndexes.add(c.getValue()[0] & 0xFF);
                        if (c.getValue()[0] == dropPage) {
                            dropPage = 0;
                            dropping = true;
                            dropLater(app, g);
                        } else if (c.getValue()[0] == refusedPage) {
                            // Overwriting the status here makes the app see a failed write for
                            // this index only.
                            status = BluetoothGatt.GATT_FAILURE;
                        }
                    } else {
                        data.write(c.getValue(), 0, c.getValue().length);
                    }
                    // Forwarded after recording, and after any drop is scheduled. The drop thread
                    // waits 300 ms, so this write result reaches the app first.
                    app.onCharacteristicWrite(g, c, status);
                    // Only data writes are answered with the state notification, and none is sent
                    // while a drop is pending.
                    if (c == page && !dropping) {
                        // Page accepted.
                        state.setValue(new byte[]{0, 1});
                        app.onCharacteristicChanged(g, state);
                    }
                }
            });
            // Reported synchronously, as in normal mode.
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }

    /** The link drops a moment later, from the radio's thread, while the app waits for an answer. */
    private void dropLater(BluetoothGattCallback app, BluetoothGatt gatt) {
        // The drop runs on a new thread after a 300 ms wait, so it reaches the app concurrently
        // with the main looper rather than in line with the write callback.
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupted wait cancels the drop.
                return;
            }
            // Delivered straight to the app's callback with GATT_SUCCESS as the status, without
            // going through the shadow.
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }).start();
    }
}
