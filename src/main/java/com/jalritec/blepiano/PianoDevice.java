/*
 * Bridges a piano and the sound engine through a connect proxy. The constructor registers this
 * object as the proxy's event listener, the light and read methods send commands through that
 * proxy, and the event callbacks store pitch, modulation and key count or play the pressed key.
 * mAlive gates only the single-key lights and the key-press playback; the all-keys lights and the
 * attribute reads still go out while it is false.
 */
package com.jalritec.blepiano;

import android.content.Context;

import com.eldetia.sound.SoundEngine;
import com.welranix.piano.BluetoothConnectProxy;
import com.welranix.piano.BluetoothListenerInterface;
import com.welranix.piano.util.LEDType;
import com.welranix.piano.util.Logger;

/**
 * A connected piano: lights its keys, reads its attributes and plays the keys pressed on it.
 */
public class PianoDevice implements BluetoothListenerInterface.OnPianoEventListener {

	/**
	 * The piano sends MIDI key numbers; 21, the lowest of 88 keys, is the engine's note 1.
	 */
	private static final int KEY_OFFSET = 20;

	public String name;

	public int keyNum;

	public int pitchValue;

	public int modValue;

	public float waterFlowTime = 0.025f;

	public PianoDeviceAttrListener attrListener;

	/**
	 * While false, single key lights and pressed keys are dropped.
	 */
	private boolean mAlive = true;

	private BluetoothConnectProxy mProxy;

	public interface PianoDeviceAttrListener {
		void onKeyNum(int keyNum);
	}

	/**
	 * Registering with the proxy here is what routes the piano's events to this object's
	 * callbacks.
	 */
	public PianoDevice(Context context, String name, String mac) {
		this.name = name;
		mProxy = BluetoothConnectProxy.getConnectProxyInstance(context);
		mProxy.setOnPianoEventListener(this);
	}

	public void setAlive(boolean alive) {
		mAlive = alive;
	}

	public void onKeyAdded(int tag) {
		if (mAlive) {
			// Lights the key at full strength 127; onKeyRemoved sends strength 0 with the off
			// flag.
			mProxy.sendKeyevent(tag, 127, true);
		}
	}

	public void onKeyRemoved(int tag) {
		if (mAlive) {
			mProxy.sendKeyevent(tag, 0, false);
		}
	}

	public void onAllKeyAdded(boolean on) {
		mProxy.sendDataToLED(on ? LEDType.ALL_ON : LEDType.ALL_OFF);
	}

	public void readKeyNum() {
		mProxy.readPianoAmountFromDevice();
	}

	public void readPitchValue() {
		mProxy.readPitchAttrsFromDevice();
	}

	public void readModValue() {
		mProxy.readModAttributesFromDevice();
	}

	@Override
	public void onKeyeventReceived(int key, int strength, boolean isOn) {
		if (mAlive && isOn) {
			// Key-off events are ignored. MIDI key 60 becomes note 40, and strength 64 gives
			// volume 64/127, about 0.5, at normal rate 1.0.
			SoundEngine.playKeyboardSound(key - KEY_OFFSET, 1.0f, strength / 127f);
		}
	}

	@Override
	public void onPitchChanged(int value) {
		pitchValue = value;
	}

	@Override
	public void onModulationWheelChanged(int value) {
		modValue = value;
	}

	@Override
	public void onModeStatusChanged(boolean isOn) {
		Logger.i("mode " + isOn);
	}

	@Override
	public void onSelectStatusChanged(boolean isOn) {
		Logger.i("select " + isOn);
	}

	@Override
	public void onPianoAmountReceived(int num) {
		// The count is stored before the listener hears it, so the listener can also read keyNum.
		keyNum = num;
		if (attrListener != null) {
			attrListener.onKeyNum(num);
		}
	}

	@Override
	public void onBATTChanged(int value) {
		Logger.i("battery " + value);
	}
}
