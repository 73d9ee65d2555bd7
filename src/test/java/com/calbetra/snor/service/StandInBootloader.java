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
 * service, accepts every page, and records the page indexes and data written to it.
 */
public class StandInBootloader {

    public final List<Integer> pageIndexes = new ArrayList<>();
    public final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public StandInBootloader(StandInDevice sensor) {
        shadowOf(sensor.device).setGattConnectionInterceptor(gatt -> {
            final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
            if (!app.getClass().getName().startsWith(FirmwareUpdater.class.getName())) {
                return;
            }
            final BluetoothGattCharacteristic state = StandInDevice.notifying(GattUuids.PAGE_STATE);
            final BluetoothGattCharacteristic index = StandInDevice.characteristic(GattUuids.PAGE_INDEX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE);
            index.setValue(new byte[]{0});
            final BluetoothGattCharacteristic page = StandInDevice.characteristic(GattUuids.DATA,
                    BluetoothGattCharacteristic.PROPERTY_WRITE);
            shadowOf(gatt).addDiscoverableService(StandInDevice.service(GattUuids.PAGE_SERVICE, state, index, page));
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
                        pageIndexes.add(c.getValue()[0] & 0xFF);
                    } else {
                        data.write(c.getValue(), 0, c.getValue().length);
                    }
                    app.onCharacteristicWrite(g, c, status);
                    if (c == page) {
                        // Page accepted.
                        state.setValue(new byte[]{0, 1});
                        app.onCharacteristicChanged(g, state);
                    }
                }
            });
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        });
    }
}
