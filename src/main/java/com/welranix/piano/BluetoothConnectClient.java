/*
 * Runs one piano connection at a time: connectDevice opens the socket on a background thread, then
 * starts a reader that feeds the decoder and a writer that drains the command queue, while the
 * send and read methods only queue byte commands. The object's lock, mSocket and mGeneration
 * together decide which thread owns a socket: a newer connect or a disconnect bumps the generation
 * and clears mSocket, and each thread checks them before it reports. Results reach the listener as
 * Handler messages on the main looper.
 */
package com.welranix.piano;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.welranix.piano.util.Constants;
import com.welranix.piano.util.Logger;
import com.welranix.piano.util.ReadWriterBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Talks to a piano over a classic Bluetooth serial (RFCOMM) socket. A reader thread hands what
 * the piano sends to a BluetoothDataDecoder, a writer thread flushes the queued commands every
 * Constants.INTERVEL_TIME ms, and every callback reaches the listener on the main thread.
 */
public class BluetoothConnectClient {

    private String TAG = "BluetoothConnectClient";
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Connection messages carry the {name, address} array in obj; key, mode and select messages
     * carry a Boolean in obj; the rest carry their value in arg1.
     */
    private static final int MESSAGE_CONNECTING = 1;
    private static final int MESSAGE_CONNECTED = 2;
    private static final int MESSAGE_CONNECT_LOST = 3;
    private static final int MESSAGE_CONNECT_FAILED = 4;
    private static final int MESSAGE_KEY = 5;
    private static final int MESSAGE_PITCH = 6;
    private static final int MESSAGE_MODULATION = 7;
    private static final int MESSAGE_MODE = 8;
    private static final int MESSAGE_SELECT = 9;
    private static final int MESSAGE_AMOUNT = 10;
    private static final int MESSAGE_BATT = 11;

    private BluetoothAdapter mAdapter;
    private BluetoothConnectClientListener mListener;
    private BluetoothDataDecoder mDecoder = new BluetoothDataDecoder();
    private ReadWriterBuffer mWriteBuffer = new ReadWriterBuffer();
    /**
     * The open socket; null while not connected.
     */
    private volatile BluetoothSocket mSocket;
    /**
     * Counts connects and disconnects, so a connect that a later call overtook is dropped.
     */
    private int mGeneration;

    public interface BluetoothConnectClientListener {
        void onDeviceConnecting(String deviceName, String deviceAddress);
        void onDeviceConnected(String deviceName, String deviceAddress);
        void onDeviceConnectLost(String deviceName, String deviceAddress);
        void onDeviceConnectFailed(String deviceName, String deviceAddress);
        void onKeyeventReceived(int key, int strength, boolean isOn);
        void onPitchReceived(int value);
        void onModulationWheelReceived(int value);
        void onModeStatusChanged(boolean isOn);
        void onSelectStatusChanged(boolean isOn);
        void onPianoAmountReceived(int amount);
        void onBATTReceived(int value);
    }

    /**
     * Bound to the main looper, so every listener call runs on the main thread whichever thread
     * posted it; with no listener set, messages are dropped.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (mListener == null) {
                return;
            }
            String[] device = msg.obj instanceof String[] ? (String[]) msg.obj : null;
            switch (msg.what) {
                case MESSAGE_CONNECTING:
                    mListener.onDeviceConnecting(device[0], device[1]);
                    break;
                case MESSAGE_CONNECTED:
                    mListener.onDeviceConnected(device[0], device[1]);
                    break;
                case MESSAGE_CONNECT_LOST:
                    mListener.onDeviceConnectLost(device[0], device[1]);
                    break;
                case MESSAGE_CONNECT_FAILED:
                    mListener.onDeviceConnectFailed(device[0], device[1]);
                    break;
                case MESSAGE_KEY:
                    // arg1 is the key and arg2 the strength, as packed by the decoder listener in
                    // the constructor.
                    mListener.onKeyeventReceived(msg.arg1, msg.arg2, (Boolean) msg.obj);
                    break;
                case MESSAGE_PITCH:
                    mListener.onPitchReceived(msg.arg1);
                    break;
                case MESSAGE_MODULATION:
                    mListener.onModulationWheelReceived(msg.arg1);
                    break;
                case MESSAGE_MODE:
                    mListener.onModeStatusChanged((Boolean) msg.obj);
                    break;
                case MESSAGE_SELECT:
                    mListener.onSelectStatusChanged((Boolean) msg.obj);
                    break;
                case MESSAGE_AMOUNT:
                    mListener.onPianoAmountReceived(msg.arg1);
                    break;
                case MESSAGE_BATT:
                    mListener.onBATTReceived(msg.arg1);
                    break;
            }
        }
    };

    public BluetoothConnectClient() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        // These callbacks run on the reader thread, which calls parseKeyEvent; each one only posts
        // a message, so the listener is never called from that thread.
        mDecoder.setDataDecoderListener(new BluetoothDataDecoder.OnDataParsedListener() {
            @Override
            public void onKeyeventReceived(int key, int strength, boolean isOn) {
                mHandler.obtainMessage(MESSAGE_KEY, key, strength, isOn).sendToTarget();
            }

            @Override
            public void onPitchReceived(int value) {
                mHandler.obtainMessage(MESSAGE_PITCH, value, 0).sendToTarget();
            }

            @Override
            public void onModulationWheelReceived(int value) {
                mHandler.obtainMessage(MESSAGE_MODULATION, value, 0).sendToTarget();
            }

            @Override
            public void onModeStatusChanged(boolean isOn) {
                mHandler.obtainMessage(MESSAGE_MODE, isOn).sendToTarget();
            }

            @Override
            public void onSelectStatusChanged(boolean isOn) {
                mHandler.obtainMessage(MESSAGE_SELECT, isOn).sendToTarget();
            }

            @Override
            public void onPianoAttributeReceived(int attr) {
                // The piano's attribute reply is its key count.
                mHandler.obtainMessage(MESSAGE_AMOUNT, attr, 0).sendToTarget();
            }

            @Override
            public void onBATTReceived(int battValue) {
                mHandler.obtainMessage(MESSAGE_BATT, battValue, 0).sendToTarget();
            }
        });
    }

    public void setConnectListener(BluetoothConnectClientListener listener) {
        mListener = listener;
    }

    /**
     * Closes any connection first. The connect itself runs on its own thread, with discovery
     * cancelled, and is tried again Constants.RECONNECT_COUNT times before it is reported failed.
     */
    public synchronized void connectDevice(final String deviceAddress) {
        // Closing and capturing the generation inside this lock means any later connect or
        // disconnect moves the generation past the captured value.
        disconnect();
        final int generation = mGeneration;
        final BluetoothDevice device = mAdapter.getRemoteDevice(deviceAddress);
        final String[] names = {device.getName(), deviceAddress};
        // Posted before the thread starts, so the listener hears connecting ahead of connected or
        // failed.
        mHandler.obtainMessage(MESSAGE_CONNECTING, names).sendToTarget();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Discovery is cancelled because a running scan slows or breaks an RFCOMM connect.
                mAdapter.cancelDiscovery();
                BluetoothSocket socket = null;
                // The loop stops at the first successful connect; with RECONNECT_COUNT at 2, a
                // device that never answers is tried three times, i from 0 to 2.
                for (int i = 0; i <= Constants.RECONNECT_COUNT && socket == null; i++) {
                    try {
                        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                        socket.connect();
                    } catch (IOException e) {
                        Logger.e(TAG + " connect " + deviceAddress + " try " + i, e);
                        close(socket);
                        socket = null;
                    }
                }
                synchronized (BluetoothConnectClient.this) {
                    // A newer call ran meanwhile: connect A captures generation 1, connect B bumps
                    // it to 2, so A's late socket is closed here and nothing is reported for A.
                    if (generation != mGeneration) {
                        close(socket);
                        return;
                    }
                    if (socket == null) {
                        mHandler.obtainMessage(MESSAGE_CONNECT_FAILED, names).sendToTarget();
                        return;
                    }
                    // Under the lock, so a disconnect comes either before this or after the
                    // connection is reported.
                    mSocket = socket;
                    // Both threads start before the connected message, so the writer is already
                    // draining the queue when the listener hears of the connection.
                    startReader(socket, names);
                    startWriter(socket);
                    mHandler.obtainMessage(MESSAGE_CONNECTED, names).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Closes the socket, which stops the reader and the writer, and reports no loss.
     */
    public synchronized void disconnect() {
        // Bumped under the lock, so a connect thread still dialling finds its generation stale and
        // discards its socket.
        mGeneration++;
        BluetoothSocket socket = mSocket;
        // Cleared before closing, so the reader, woken by the close, finds its socket no longer
        // current and posts no loss.
        mSocket = null;
        close(socket);
    }

    public void reset() {
        disconnect();
    }

    private void startReader(final BluetoothSocket socket, final String[] names) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The socket closing makes read return -1 or throw; each read passes up to 1024
                // bytes to the decoder with their count.
                byte[] buffer = new byte[1024];
                try {
                    InputStream in = socket.getInputStream();
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        mDecoder.parseKeyEvent(buffer, len);
                    }
                } catch (IOException e) {
                    Logger.d(TAG + " read ended: " + e);
                }
                // Only a link that dropped by itself is still current here; that path clears
                // mSocket, closes the socket and posts connect-lost.
                synchronized (BluetoothConnectClient.this) {
                    if (mSocket != socket) {
                        return;
                    }
                    mSocket = null;
                }
                close(socket);
                mHandler.obtainMessage(MESSAGE_CONNECT_LOST, names).sendToTarget();
            }
        }).start();
    }

    private void startWriter(final BluetoothSocket socket) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = socket.getOutputStream();
                    // The loop ends after its current sleep once mSocket is cleared or replaced; a
                    // write error ends it at once.
                    while (mSocket == socket) {
                        mWriteBuffer.write(out);
                        Thread.sleep(Constants.INTERVEL_TIME);
                    }
                } catch (IOException e) {
                    Logger.e(TAG + " write", e);
                } catch (InterruptedException e) {
                    Logger.e(TAG + " write", e);
                }
            }
        }).start();
    }

    private void close(BluetoothSocket socket) {
        // Accepts null, so callers can pass a socket that was never created; close errors are only
        // logged.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.e(TAG + " close", e);
            }
        }
    }

    /**
     * Queues a command for the writer; nothing is queued while not connected.
     */
    private synchronized void write(byte[] data) {
        // Checked under the same lock that disconnect takes, so the check cannot interleave with
        // clearing mSocket.
        if (mSocket != null) {
            mWriteBuffer.read(data, data.length);
        }
    }

    public void sendKeyevent(int key, int strength, boolean isOn) {
        // Three bytes: key, strength, and 1 or 0 for on; the casts keep the low 8 bits, so 127
        // stays 127 but 200 would go out as -56.
        write(new byte[]{(byte) key, (byte) strength, (byte) (isOn ? 1 : 0)});
    }

    public void sendDataToLED(int value) {
        write(new byte[]{(byte) 0x83, (byte) value, 0x00});
    }

    public void sendGeneralDataToLED(int lyricsLineNumber, String data) {
        // The text uses the platform default charset; the command is 0x84, the line number, then
        // the text, so "ab" gives four bytes.
        byte[] text = data.getBytes();
        byte[] command = new byte[text.length + 2];
        command[0] = (byte) 0x84;
        command[1] = (byte) lyricsLineNumber;
        System.arraycopy(text, 0, command, 2, text.length);
        write(command);
    }

    public void readBattData() {
        write(new byte[]{(byte) 0x82, 0x01, 0x00});
    }

    public void readAudioAttributes() {
        write(new byte[]{(byte) 0xE0, 0x00, 0x00});
    }

    public void readModAttributes() {
        write(new byte[]{(byte) 0xB0, 0x00, 0x00});
    }

    public void readPianoAmount() {
        write(new byte[]{(byte) 0x82, 0x00, 0x00});
    }
}
