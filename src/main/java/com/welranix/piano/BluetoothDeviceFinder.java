/*
 * Runs Bluetooth discovery on the default adapter and reports progress through a
 * DeviceFinderListener: start, each device found, devices whose name changed, and finish. The
 * broadcast receiver is registered only while discovery is wanted. startDiscovery cancels any
 * running scan, registers and starts, and stopDiscovery cancels and unregisters.
 * mReceiverRegistered keeps registration and unregistration paired.
 */
package com.welranix.piano;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welranix.piano.util.Logger;

public class BluetoothDeviceFinder {
    private String TAG = "BluetoothDeviceFinder";
    private BluetoothAdapter mBtAdapter;
    private Context mContext;
    private BluetoothListenerInterface.DeviceFinderListener mFindListener;
    private boolean mReceiverRegistered = false;
    private static BluetoothDeviceFinder bd;

    private BluetoothDeviceFinder(Context context) {
        mContext = context;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Builds a new finder on every call and overwrites bd, so each call returns a separate object
     * with its own receiver and listener.
     */
    public static BluetoothDeviceFinder getInstance(Context ctx) {
    	bd = new BluetoothDeviceFinder(ctx);
        return bd;
    }

    /**
     * False on a device with no Bluetooth adapter. The other public methods call mBtAdapter
     * directly, so callers check this first.
     */
    public boolean isBluetoothAvailable() {
        return mBtAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return mBtAdapter.isEnabled();
    }

    public void setDeviceFindListener(BluetoothListenerInterface.DeviceFinderListener l) {
        mFindListener = l;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // When discovery finds a device
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                if (mFindListener != null) {
                    mFindListener.onNewDeviceFound(deviceName, deviceAddress);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                if (mFindListener != null) {
                    mFindListener.onDeviceFindFinished();
                }
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceName = device.getName();
                String deviceAddress = device.getAddress();
                // bluetooth name change to correct one
                Logger.d(TAG + "wsd name changed bluetooth: " + deviceName);
                if (mFindListener != null) {
                    mFindListener.onNewDeviceFound(deviceName, deviceAddress);
                }
            }
        }
    };

    public void startDiscovery() {
        // Stopping first cancels an earlier scan, reporting finished, and unregisters. A restart
        // therefore gives the listener finished and then started.
        stopDiscovery();
        registerReceiver();
        mBtAdapter.startDiscovery();
        if (mFindListener != null) {
            mFindListener.onDeviceFindStarted();
        }
    }

    public void stopDiscovery() {
        // onDeviceFindFinished is sent from here only when a scan was actually running. A scan
        // that ends on its own is reported by the receiver instead.
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
            if (mFindListener != null) {
                mFindListener.onDeviceFindFinished();
            }
        }
        unregisterReceiver();
    }

    private void registerReceiver() {
        if (!mReceiverRegistered) {
            // With a null context, registration is skipped silently and the flag stays false, so
            // unregisterReceiver does nothing later.
            if (mContext != null) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
                mContext.registerReceiver(mReceiver, filter);
                mReceiverRegistered = true;
            }
        }
    }

    private void unregisterReceiver() {
        if (mReceiverRegistered) {
            if (mContext != null) {
                mContext.unregisterReceiver(mReceiver);
                mReceiverRegistered = false;
            }
        }
    }
}
