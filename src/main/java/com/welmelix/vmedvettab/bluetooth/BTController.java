/*
 * Wraps the default Bluetooth adapter for one listener. A broadcast receiver turns discovery and
 * link-loss broadcasts into listener calls, and connect runs a worker thread that opens the
 * socket, reports onConnected through the main-thread handler, and then passes each read to
 * onReceiveData. The worker, write and disconnect share mConnected: disconnect clears it and
 * closes the socket, which unblocks the reader so its loop ends. The receiver must be registered
 * before scanning, because scan events reach the listener only while it is registered.
 */
package com.welmelix.vmedvettab.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Finds the monitor with classic Bluetooth discovery and talks to it over an RFCOMM serial-port
 * socket. Every listener call comes on the main thread, except onReceiveData, which comes on the
 * thread that reads the socket.
 */
public class BTController {

    /**
     * Used both as the log tag and as the worker thread's name.
     */
    private final String TAG = "BTController";

    /** The Serial Port Profile, which the monitor offers. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface Listener {
        void onFoundDevice(BluetoothDevice device);

        void onStartScan();

        void onStopScan();

        void onConnected();

        void onDisconnected();

        void onReceiveData(byte[] buffer);
    }

    private final Listener mListener;
    private final BluetoothAdapter mAdapter;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by the connect worker before mConnected turns true; write and disconnect touch it only
     * while mConnected is true.
     */
    private BluetoothSocket mSocket;
    /**
     * Volatile so the reading thread sees a clear made by disconnect on another thread.
     */
    private volatile boolean mConnected = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Each ACTION_FOUND is passed on as it comes; a device reported twice reaches the
                // listener twice.
                mListener.onFoundDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                mListener.onStartScan();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                mListener.onStopScan();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) && mSocket != null
                    && intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE).equals(mSocket.getRemoteDevice())) {
                // Reached only when the dropped ACL link belongs to this socket's device, so other
                // devices disconnecting leave this link alone.
                disconnect();
            }
        }
    };

    private BTController(Listener listener) {
        mListener = listener;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static BTController getDefaultBTController(Listener listener) {
        return new BTController(listener);
    }

    public void registerBroadcastReceiver(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Registers for all four actions at once; each arriving broadcast is dispatched in
        // onReceive above.
        context.registerReceiver(mReceiver, filter);
    }

    public void unregisterBroadcastReceiver(Context context) {
        // Unregistering a receiver that was never registered with this context throws, so this
        // must pair with registerBroadcastReceiver.
        context.unregisterReceiver(mReceiver);
    }

    public void enableBtAdpter() {
        if (!mAdapter.isEnabled()) {
            // enable only begins turning the adapter on and returns before it is ready.
            mAdapter.enable();
        }
    }

    /**
     * true starts discovery afresh, false stops it.
     */
    public void startScan(boolean start) {
        if (mAdapter.isDiscovering()) {
            // Cancelling raises ACTION_DISCOVERY_FINISHED, which the receiver passes on as
            // onStopScan.
            mAdapter.cancelDiscovery();
        }
        if (start) {
            mAdapter.startDiscovery();
        }
    }

    /**
     * Opens the socket off the main thread, then keeps reading it there until the link ends.
     */
    public void connect(Context context, final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream input;
                try {
                    // On an IOException here nothing reaches the listener beyond the log;
                    // mConnected stays false, so write and disconnect do nothing.
                    mSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    mSocket.connect();
                    input = mSocket.getInputStream();
                } catch (IOException e) {
                    Log.d(TAG, "Connection failed: " + e.getMessage());
                    return;
                }
                // Set before onConnected is posted, so a write made from that callback is sent
                // rather than dropped.
                mConnected = true;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnected();
                    }
                });
                // The one buffer is reused by every read, which is why each chunk is copied before
                // it is handed on.
                byte[] buffer = new byte[1024];
                try {
                    int count;
                    // read blocks until data arrives and returns -1 at end of stream, which ends
                    // the loop; a close from disconnect makes it throw instead. If a read returns
                    // 7, the listener gets a 7-byte copy.
                    while (mConnected && (count = input.read(buffer)) > 0) {
                        // Checked again because disconnect may have run while read was blocked.
                        if (mConnected) {
                            mListener.onReceiveData(Arrays.copyOf(buffer, count));
                        }
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Link lost: " + e.getMessage());
                }
                // Ends the link after the loop; if disconnect already ran, its guard returns at
                // once, so onDisconnected is still posted only once.
                disconnect();
            }
        }, TAG).start();
    }

    /**
     * Synchronized with disconnect, so a write never overlaps the socket being closed; it runs and
     * may block on the caller's thread.
     */
    public synchronized void write(byte[] data) {
        if (!mConnected) {
            return;
        }
        try {
            mSocket.getOutputStream().write(data);
        } catch (IOException e) {
            Log.d(TAG, "Write failed: " + e.getMessage());
        }
    }

    /**
     * Ends the link; onDisconnected follows once, however often this is called.
     */
    public synchronized void disconnect() {
        if (!mConnected) {
            return;
        }
        // Cleared before the close, so the reader, woken by the close, sees that the link has
        // ended.
        mConnected = false;
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.d(TAG, "Close failed: " + e.getMessage());
        }
        // Posted so onDisconnected runs on the main thread even when disconnect is called from the
        // reader.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.onDisconnected();
            }
        });
    }

    public boolean isBTConnected() {
        return mConnected;
    }
}
