/*
 * Decodes raw bytes from the piano into typed callbacks on OnDataParsedListener. Incoming data is
 * handled in 3-byte messages. parseKeyEvent copies a longer chunk into a reusable buffer, cuts it
 * into 3-byte pieces and hands each to parseData. parseData chooses the message kind from the
 * first byte and reports a key event, a mode or select switch, a modulation value, a pitch value,
 * an attribute or a battery value. Nothing is decoded until a listener is set.
 */
package com.welranix.piano;

import com.welranix.piano.util.Logger;
import com.welranix.piano.util.Utils;

class BluetoothDataDecoder {

    private String TAG = "BluetoothDataDecoder";
    private OnDataParsedListener mDataParsedListener;
    /**
     * Working copy for multi-message chunks. It starts at 1024 bytes and grows to fit a larger
     * chunk.
     */
    byte[] buffer = new byte[1024];
    /**
     * Count of bytes at the start of buffer that come before the newly copied data.
     */
    int pos = 0;
    void parseKeyEvent(byte[] data, int len) {
        Logger.d(TAG + "zxz:len data.length" + pos);
        // Chunks shorter than 3 bytes are ignored, and so is any chunk when no listener is set.
        if (len >= 3) {
            if (mDataParsedListener != null) {
                if (len == 3) {
                    parseData(data, len);
                } else {
                    // Only the first len - len % 3 bytes are copied. For example, len 7 gives
                    // remainder 1, so six bytes are copied and two messages are parsed.
                    int remainder = len % 3;
                    int size = len - remainder + pos;
                    if (size > buffer.length) {
                        // The larger array keeps the first pos bytes, then the new data is copied
                        // after them.
                        byte[] grown = new byte[size];
                        System.arraycopy(buffer, 0, grown, 0, pos);
                        buffer = grown;
                    }
                    System.arraycopy(data, 0, buffer, pos, len - remainder);
                    if (size >= 1024) {
                        Logger.d(TAG + "size" + size);
                    }
                    int i = 0;
                    for (; i < size;) {
                        byte[] message = new byte[3];
                        if (i + message.length > size) {
                            pos = 0;
                            return;
                        }
                        System.arraycopy(buffer, i, message, 0, message.length);
                        i += message.length;
                        parseData(message, message.length);
                    }
                    pos = size - i;
                }
            }
        }
    }

    void parseData(byte[] data, int len) {
        Logger.d(TAG + "data " + data + "len " + len);
        if (len >= 3) {
            if (mDataParsedListener != null) {
                String data0 = Utils.toHexString(data[0]);
                String data1 = Utils.toHexString(data[1]);
                String data2 = Utils.toHexString(data[2]);
                Logger.d(TAG + "data0:" + data[0] + " data1:" + data[1]+ " data2:" + data[2] +" data.len:" + len);
                if (len == 3) {
                    // Java bytes are signed, so values 0x80 and above are negative and fall
                    // through to the hex-string comparisons. A first byte from 1 to 127 is taken
                    // as a key number. Strength is parsed from the hex text of data[1], and any
                    // nonzero third byte means pressed.
                    if (data[0] > 0 && data[0] < 128) {
                        Logger.d(TAG + "key:" + data[0] + " strength" + data[1] + " isPress" + data[2]);
                        mDataParsedListener.onKeyeventReceived(data[0],
                                Integer.parseInt(data1, 16),
                                data[2] != 0x00);
                    } else if (data0.equalsIgnoreCase("f5")) {
                        // Sub-type 01 reports mode and 02 reports select, with on meaning a third
                        // byte of 01. Other sub-types are ignored.
                        if (data1.equalsIgnoreCase("01")) {
                            mDataParsedListener.onModeStatusChanged(data2.equalsIgnoreCase("01"));
                        } else if (data1.equalsIgnoreCase("02")) {
                            mDataParsedListener.onSelectStatusChanged(data2.equalsIgnoreCase("01"));
                        }
                    } else if (data0.equalsIgnoreCase("B0")) {
                        mDataParsedListener.onModulationWheelReceived(data[2]);
                    } else if (data0.equalsIgnoreCase("E0")) {
                        // Combines the two bytes as data[2] * 128 + data[1]. For example, data[1]
                        // = 0x00 and data[2] = 0x40 give 64 * 128 = 8192.
                        int pitchValue = data[2] * 128 + data[1];
                        Logger.d(TAG + "e0 data[1]" + data[1] + "data2]" + data[2] + "value:" + pitchValue);
                        mDataParsedListener.onPitchReceived(pitchValue);
                    } else if (data0.equalsIgnoreCase("82")) {
                        Logger.d(TAG + "e0 data[1]" + data[1] + "data2]" + data[2]);
                        // Sub-type 00 carries an attribute value and 01 a battery value. Any other
                        // sub-type is ignored.
                        if (data1.equalsIgnoreCase("00")) {
                            mDataParsedListener.onPianoAttributeReceived(data[2]);
                        } else if (data1.equalsIgnoreCase("01")) {
                            // Piano Battery value
                            mDataParsedListener.onBATTReceived(data[2]);
                        }
                    }
                }
            }
        }
    }



    void setDataDecoderListener(OnDataParsedListener listener) {
        mDataParsedListener = listener;
    }
    interface OnDataParsedListener {
        // keyevent receive listener
        void onKeyeventReceived(int key, int strength, boolean isOn);
        void onPitchReceived(int value);
        void onModulationWheelReceived(int i);
        void onModeStatusChanged(boolean isOn);
        void onSelectStatusChanged(boolean isOn);
        void onPianoAttributeReceived(int attr);
        void onBATTReceived(int battValue);
    }
}
