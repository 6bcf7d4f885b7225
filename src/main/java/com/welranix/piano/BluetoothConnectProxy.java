/*
 * Wraps a BluetoothConnectClient in one shared instance. It forwards the client's connection
 * callbacks to a BluetoothConnectListener, its piano data callbacks to an OnPianoEventListener,
 * and caller send/read requests back to the client. When the client reports a connection, init
 * starts a main-thread message loop that sends a zeroed key event every mTime milliseconds. After
 * that, activatePiano runs a one-time HTTPS activation for the device address on a background
 * thread. A successful activation is recorded in default SharedPreferences, so later connections
 * skip the request. reset stops the repeating send, and disconnect only forwards to the client.
 */
package com.welranix.piano;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.welranix.piano.util.LEDType;
import com.welranix.piano.util.Logger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothConnectProxy {

    /**
     * The tag is joined straight onto each log message with no separator.
     */
    private String TAG = "BluetoothConnectProxy";
    private BluetoothConnectClient mConnectClient;
    private Context mContext;
    private static BluetoothConnectProxy sProxy;
    private BluetoothListenerInterface.BluetoothConnectListener mConnectListener;
    private BluetoothListenerInterface.OnPianoEventListener mPianoEventListener;
    private static final int MESSAGE_SEND_KEY = 0x1234;
    /**
     * Delay in milliseconds between repeated sends, so 2000 gives one send every two seconds.
     */
    private int mTime = 2000;

    /**
     * Bound to the main looper, so handleMessage runs on the main thread whichever thread calls
     * init. Each handled message posts itself again, so the chain runs until init or stop removes
     * the pending message.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_SEND_KEY:
                    sendKeyevent(0,0,false);
                    sendEmptyMessageDelayed(MESSAGE_SEND_KEY, mTime);
            }
        }
    };

    /**
     * The Context from the first call is kept for the life of the instance, and ctx is ignored on
     * every later call.
     */
    public static BluetoothConnectProxy getConnectProxyInstance(Context ctx) {
        if (sProxy == null) {
            sProxy = new BluetoothConnectProxy(ctx);
        }
        return sProxy;
    }

    /**
     * Registers one client listener for the whole instance. Each callback checks its target for
     * null, so events that arrive before setConnectListener or setOnPianoEventListener are
     * dropped.
     */
    private BluetoothConnectProxy(Context ctx) {
        mContext = ctx;
        mConnectClient = new BluetoothConnectClient();
        mConnectClient.setConnectListener(new BluetoothConnectClient.BluetoothConnectClientListener() {
            @Override
            public void onDeviceConnecting(String deviceName, String deviceAddress) {
                if (mConnectListener != null) {
                    mConnectListener.onDeviceConnecting(deviceName, deviceAddress);
                }
            }

            @Override
            public void onDeviceConnected(String deviceName, String deviceAddress) {
                // The repeating send is restarted first, then activation starts with the device
                // address as the piano ID and no model, and only then is the caller's listener
                // notified.
                init();
                activatePiano(mContext, deviceAddress, null);
                if (mConnectListener != null) {
                    mConnectListener.onDeviceConnected(deviceName, deviceAddress);
                }
            }

            @Override
            public void onDeviceConnectLost(String deviceName, String deviceAddress) {
                if (mConnectListener != null) {
                    mConnectListener.onDeviceConnectLost(deviceName, deviceAddress);
                }
            }

            @Override
            public void onDeviceConnectFailed(String deviceName, String deviceAddress) {
                if (mConnectListener != null) {
                    mConnectListener.onDeviceConnectFailed(deviceName, deviceAddress);
                }
            }

            @Override
            public void onKeyeventReceived(int key, int strength, boolean isOn) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onKeyeventReceived(key, strength, isOn);
                }
            }

            @Override
            public void onPitchReceived(int value) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onPitchChanged(value);
                }
            }

            @Override
            public void onModulationWheelReceived(int value) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onModulationWheelChanged(value);
                }
            }

            @Override
            public void onModeStatusChanged(boolean isOn) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onModeStatusChanged(isOn);
                }
            }

            @Override
            public void onSelectStatusChanged(boolean isOn) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onSelectStatusChanged(isOn);
                }
            }

            @Override
            public void onPianoAmountReceived(int amount) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onPianoAmountReceived(amount);
                }
            }

            @Override
            public void onBATTReceived(int value) {
                if (mPianoEventListener != null) {
                    mPianoEventListener.onBATTChanged(value);
                }
            }
        });
    }

    private void init() {
        // Pending messages are removed before posting, so a second connection does not leave two
        // self-rescheduling chains running at once.
        if (mHandler.hasMessages(MESSAGE_SEND_KEY)) {
            mHandler.removeMessages(MESSAGE_SEND_KEY);
        }
        mHandler.sendEmptyMessage(MESSAGE_SEND_KEY);
    }

    public void reset() {
        // The client is reset only when a connect listener has been set, but the repeating send is
        // stopped in every case.
        if (mConnectListener != null) {
            mConnectClient.reset();
        }
        stop();
    }

    private void stop() {
        mHandler.removeMessages(MESSAGE_SEND_KEY);
    }

    public void setConnectListener(BluetoothListenerInterface.BluetoothConnectListener listener) {
        mConnectListener = listener;
    }

    public void setOnPianoEventListener(BluetoothListenerInterface.OnPianoEventListener listener) {
        mPianoEventListener = listener;
    }

    public void connectDevice(String deviceAddress) {
        mConnectClient.connectDevice(deviceAddress);
    }

    public void disconnect() {
        mConnectClient.disconnect();
    }

    public void sendKeyevent(int key, int strength, boolean isOn) {
        mConnectClient.sendKeyevent(key, strength, isOn);
    }

    public void sendDataToLED(LEDType type) {
        mConnectClient.sendDataToLED(type.getValue());
    }

    /**
     * Pads or cuts the text to exactly 12 characters before sending. For example, "HELLO" gives
     * more = 5 - 12 = -7 and becomes "HELLO0000000", while a 15-character string keeps its first
     * 12. Null or empty data sends nothing.
     */
    public void sendGeneralDataToLED(int lyricsLineNumber, String data) {
        if (!TextUtils.isEmpty(data)) {
            int more = data.length() - 12;
            if (more > 0) {
                data = data.substring(0, 12);
            } else if (more < 0) {
                more = Math.abs(more);
                StringBuffer stringBuffer = new StringBuffer(data);
                for (int i = 0; i < more; i++) {
                    stringBuffer.append("0");
                }
                data = stringBuffer.toString();
            }
            mConnectClient.sendGeneralDataToLED(lyricsLineNumber, data);
        }
    }

    private void readBATTDataFromDevice() {
        mConnectClient.readBattData();
    }

    public void readPitchAttrsFromDevice() {
        mConnectClient.readAudioAttributes();
    }

    public void readModAttributesFromDevice() {
        mConnectClient.readModAttributes();
    }

    public void readPianoAmountFromDevice() {
        mConnectClient.readPianoAmount();
    }

    /**
     * Returns at once when the preference flag keyed by pianoID is already true. Otherwise it
     * reads the app key, description and endpoint from manifest meta-data, checks their lengths
     * and posts them as JSON.
     */
    private void activatePiano(Context context, final String pianoID, String pianoModel) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.getBoolean(pianoID, false)) {
            Logger.d(TAG + pianoID + " has activated yet!!!");
            return;
        }
        // The default endpoint is used when the manifest has no meta-data or no URL entry.
        String appID = null, description = null, activateUrl = "https://activation.example/sdk/activate";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                appID = info.metaData.getString("INNOMUSIC_APPKEY");
                description = info.metaData.getString("INNOMUSIC_APPDESC");
                // The activation server's address; a run on this machine points it at its own.
                activateUrl = info.metaData.getString("INNOMUSIC_ACTIVATE_URL", activateUrl);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // isEmpty is checked before length, so a null appID or pianoID returns here instead of
        // throwing. appID may have at most 32 characters and pianoID at most 128. Any failing
        // check ends the attempt silently with no request.
        if (TextUtils.isEmpty(appID)
                || TextUtils.isEmpty(pianoID)
                || appID.length() > 32
                || pianoID.length() > 128) {
            return;
        }
        // The model and description are optional, but when present each is limited to 128
        // characters.
        if (!TextUtils.isEmpty(pianoModel) && pianoModel.length() > 128) {
            return;
        }
        if (!TextUtils.isEmpty(description) && description.length() > 128) {
            return;
        }
        final String url = activateUrl;
        // In the org.json API, put with a null value leaves the key out. So piano_model, which is
        // always null from onDeviceConnected, is left out of the body, and so is a missing
        // description.
        final JSONObject parameters = new JSONObject();
        try {
            parameters.put("app_id", appID);
            parameters.put("piano_id", pianoID);
            parameters.put("piano_model", pianoModel);
            parameters.put("description", description);
            Logger.d(TAG + "request params: " + parameters.toString());
        } catch (JSONException e) {
            Logger.e(TAG + "request params: " + parameters.toString(), e);
        }

        // Android rejects network I/O on the main thread, so the request runs on a new thread.
        // context and pianoID are captured from the enclosing call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL urlObj = new URL(url);

                    HttpsURLConnection con = (HttpsURLConnection) urlObj.openConnection();
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    con.setRequestProperty("Content-Type", "application/json");
                    DataOutputStream wr = new DataOutputStream(con.getOutputStream());
                    wr.writeBytes(parameters.toString());
                    wr.flush();
                    wr.close();
                    // For error statuses (400 and above), getInputStream throws IOException, so
                    // those responses end in the IOException catch rather than at the 200 check.
                    BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                    StringBuffer strb = new StringBuffer();
                    String line;
                    int code = con.getResponseCode();
                    if (200 == code) {
                        while ((line = in.readLine()) != null){
                            strb.append(line);
                        }
                        String ss = strb.toString();
                        Logger.d(TAG + "response string: " + ss);
                        JSONObject jsonObj = new JSONObject(ss);
                        // getInt throws JSONException when statusCode is absent. Only a value of 0
                        // stores the flag.
                        int statusCode = jsonObj.getInt("statusCode");
                        if (statusCode == 0) {
                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                            // apply writes asynchronously. Because the flag is set only here,
                            // every failure path leaves it unset and activation is tried again on
                            // the next connection.
                            sp.edit().putBoolean(pianoID, true).apply();
                        }
                    }
                    in.close();
                    con.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
