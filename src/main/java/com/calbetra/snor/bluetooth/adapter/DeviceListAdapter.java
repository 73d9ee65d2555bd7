/*
 * Lists scanned Bluetooth devices in single-choice text rows built by TextListAdapter and shows
 * each as its name and address. A caller appends devices as they are found and marks one position,
 * whose row gets a light blue background while every other row is drawn transparent.
 */
package com.calbetra.snor.bluetooth.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbetra.snor.core.adapter.TextListAdapter;

import java.util.List;

/**
 * The scanned devices, one row each with name and address; the row of the saved or connected
 * device is highlighted.
 */
public class DeviceListAdapter extends TextListAdapter<BluetoothDevice> {

    /**
     * -1 matches no row, because positions start at 0, so nothing is highlighted until a position
     * is set.
     */
    private int selectedPosition = -1;

    public DeviceListAdapter(Context context) {
        super(LayoutInflater.from(context));
    }

    @Override
    protected String text(BluetoothDevice device) {
        return device.getName() + "  " + device.getAddress();
    }

    public void addDevice(BluetoothDevice device) {
        // There is no duplicate check, so a device that is added twice gets two rows.
        items.add(device);
        notifyDataSetChanged();
    }

    public List<BluetoothDevice> getDevices() {
        return items;
    }

    public BluetoothDevice getDevice(int position) {
        return items.get(position);
    }

    /**
     * Every row is redrawn, so the previously highlighted row loses its color.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        // Both colors are set explicitly because a recycled row may still carry the highlight it
        // had at another position.
        row.setBackgroundColor(position == selectedPosition ? Color.rgb(200, 230, 255) : Color.TRANSPARENT);
        return row;
    }
}
