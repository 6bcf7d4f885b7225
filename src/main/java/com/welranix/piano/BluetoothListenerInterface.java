package com.welranix.piano;

/**
 * Holds the callback interfaces used by BluetoothDeviceFinder and BluetoothConnectProxy.
 */
public class BluetoothListenerInterface {

    public interface DeviceFinderListener {
        // called when begin to find new devices
        void onDeviceFindStarted();

        // called when a new device is found
        void onNewDeviceFound(String deviceName, String deviceAddress);

        // called when to find devices is finished
        void onDeviceFindFinished();
    }

    /**
     * Connection state callbacks that BluetoothConnectProxy passes on from its connection client.
     */
    public interface BluetoothConnectListener {
        // called when device connects begin to connect a device
        void onDeviceConnecting(String deviceName, String deviceAddress);

        // called when device connects a device successfully
        void onDeviceConnected(String deviceName, String deviceAddress);

        // called when the connection is lost unexpectedly
        void onDeviceConnectLost(String deviceName, String deviceAddress);

        // called when failed to connect a device
        void onDeviceConnectFailed(String deviceName, String deviceAddress);
    }

    /**
     * Piano input and status events that BluetoothConnectProxy passes on when this listener is
     * set.
     */
    public interface OnPianoEventListener {
        // keyevent receive listener
        void onKeyeventReceived(int key, int strength, boolean isOn);
        void onPitchChanged(int value);
        void onModulationWheelChanged(int value);
        void onModeStatusChanged(boolean isOn);
        void onSelectStatusChanged(boolean isOn);
        void onPianoAmountReceived(int num);
        void onBATTChanged(int value);
    }
}
