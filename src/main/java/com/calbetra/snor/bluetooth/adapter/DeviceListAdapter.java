package com.calbetra.snor.bluetooth.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The scanned devices, one row each with name and address; the row of the saved or connected
 * device is highlighted.
 */
public class DeviceListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private int selectedPosition = -1;

    public DeviceListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addDevice(BluetoothDevice device) {
        devices.add(device);
        notifyDataSetChanged();
    }

    public void clear() {
        devices.clear();
        notifyDataSetChanged();
    }

    public List<BluetoothDevice> getDevices() {
        return devices;
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        BluetoothDevice device = devices.get(position);
        row.setText(device.getName() + "  " + device.getAddress());
        row.setBackgroundColor(position == selectedPosition ? Color.rgb(200, 230, 255) : Color.TRANSPARENT);
        return row;
    }
}
