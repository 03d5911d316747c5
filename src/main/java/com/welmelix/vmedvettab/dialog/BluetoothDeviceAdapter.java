/*
 * Feeds the search dialog's list with discovered devices. It fills rows from the platform's
 * two-line layout and reuses recycled rows where it can.
 */
package com.welmelix.vmedvettab.dialog;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row a device: its name over its address.
 */
public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice> {

    public BluetoothDeviceAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        // The text1 view given here is for the base class; getView below fills both lines itself.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused as is; a new one is inflated only when none is offered.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // A device with no known name gives null, which leaves the first line blank while the
        // address still shows.
        BluetoothDevice device = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(device.getAddress());
        return row;
    }
}
